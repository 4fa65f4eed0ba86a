/*
 * Static helpers over history lists whose entries are maps with a Long "dateline" in seconds and a
 * "value". filterHistoryDataWithInterval snaps each dateline down to a multiple of the interval
 * and keeps the first entry per slot. MergeArrayTempAndArrayHum runs both its lists through that
 * bucketing. It then pairs the results slot by slot into maps keyed "temp" and "hum", against one
 * grid aligned to the earliest and latest times of both lists. formatChartData summarises a list
 * into max, min and running mean. No state is shared between calls.
 */
package com.valbenia.inkbirdchart2019.lib;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HistoryTool {


    /**
     * Keeps entries whose "dateline" lies in [fromtime, totime), the end excluded, in input
     * order; a null datalist gives an empty list. Every entry must hold a Long "dateline".
     */
    public static ArrayList<Map<String,Object>> getSubDatalistWithTimeRange(ArrayList<Map<String,Object>> datalist,long fromtime,long totime){

        ArrayList<Map<String,Object>> fitlist = new ArrayList<>();

        if(datalist != null){
            for (Map<String,Object> one : datalist){
                long dateline = (Long)one.get("dateline");
                if(dateline >= fromtime && dateline < totime){
                    fitlist.add(one);
                }
            }
        }


        return fitlist;
    }

    /*
    把list转换成根据time intervals，返回每个数据集合
        interval 秒
     */
    public static ArrayList<Map<String,Object>> filterHistoryDataWithInterval(ArrayList<Map<String, Object>> manystacks, long interval){
        // An empty input is returned as the same list instance, not as a new one.
        if(manystacks.size() == 0){
            return manystacks;
        }
        // The first and last entries are taken as the earliest and latest times, so the list is
        // expected in ascending dateline order.
        Map<String,Object> last = manystacks.get(manystacks.size() -1);
        Map<String,Object> first = manystacks.get(0);
        long endtime = (Long)last.get("dateline");
        long fromtime = (Long)first.get("dateline");
        // Example with interval 600, first 1000 and last 2500: fromtime becomes 600, endtime
        // becomes 3000, and count is (3000-600)/600+1 = 5 slots. The trailing slots that stay
        // empty are pruned below.
        fromtime = fromtime - fromtime%interval;
        endtime = endtime - endtime%interval + interval;
        long count = (endtime - fromtime ) / interval + 1;

        ArrayList<Map<String,Object>> filterlist = new ArrayList<Map<String, Object>>();
        for(int i=0;i<count;i++){
            Map<String,Object> map = new HashMap<>();
            filterlist.add(map);
        }

        for(Map<String,Object> one : manystacks){
            long dateline = (Long)one.get("dateline");
            // Entry 2500 snaps to 2400 and lands in index (2400-600)/600 = 3.
            dateline = dateline - dateline%interval;
            long index = (dateline - fromtime) / interval;
            Map<String,Object> oneUnitStack = filterlist.get((int)(index));
            // Only the first entry reaching a slot is kept, so later entries in the same interval
            // are dropped. The stored dateline is the slot start, not the entry's own time.
            if(oneUnitStack.containsKey("dateline") == false){
                oneUnitStack.put("dateline",dateline);
                oneUnitStack.put("value",one.get("value"));
            }
        }

        // Walks from the end so each removal by position leaves the indices still to be visited
        // unchanged. The int cast picks remove(int index) rather than remove(Object).
        for(int i=0;i<count;i++){
            Map<String,Object> oneUnitStack = filterlist.get((int)(count-1-i));

            if(oneUnitStack.containsKey("dateline") == true){
                continue;
            }else{
                filterlist.remove((int)(count-1-i));
            }
        }

        return filterlist;
    }

    /**
     * Returns max, min, running avg and the list itself. Every "value" must be a Float. With an
     * empty list max stays 0, min stays the sentinel and avg 0.
     */
    public static Map<String,Object> formatChartData(ArrayList<Map<String,Object>> datalist){
        Map<String,Object> map = new HashMap<>();
        float max = datalist.isEmpty() ? 0.0f : -9999999.0f;
        float min = 9999999.0f;
        float average = 0.0f;
        for (int i=0;i<datalist.size();i++) {
            float value = (float) datalist.get(i).get("value");
            if(value < min){
                min = value;
            }
            if (value > max){
                max = value;
            }
            if(i == 0){
                average = value;
            }else{
                // Incremental mean: for values 2, 4, 9 the average goes 2, then 2-1+2=3, then
                // 3-1+3=5.
                average = average - average/(i+1) + value/(i+1);
            }
        }
        map.put("max",max);
        map.put("min",min);
        map.put("avg",average);
        map.put("list",datalist);

        return map;
    }

    /**
     * Builds 144 entries spaced 600 s apart, which spans 86400 s. Each value is an integer
     * strictly between MIN and MAX.
     */
    public static ArrayList<Map<String, Object>> getTestData(int MAX,int MIN){
        ArrayList<Map<String,Object>> datalist = new ArrayList<>();

        for (int i=0;i<144;i++){
            long s = 1546272000 + i*60*10;
            int randomnumber;
            do {
                // Draws integers from 1 to 200 and retries until one lies strictly between MIN and
                // MAX, so that range must contain at least one such integer.
                randomnumber = (int) (Math.random()*200+1);
            }while(randomnumber >= MAX || randomnumber <= MIN);
            Map<String,Object> map = new HashMap<>();
            // s is a long and boxes to Long, matching the (Long) casts used when reading dateline.
            map.put("dateline",s);
            map.put("value",Float.valueOf(randomnumber));
            datalist.add(map);
        }

        return datalist;
    }


    /*合并温湿度数据集合，返回数据集合
    history1 温度集合 history2 湿度集合
     */
    public static ArrayList<Map<String,Object>> MergeArrayTempAndArrayHum(ArrayList<Map<String,Object>> history1,ArrayList<Map<String,Object>> history2,int interval){
        boolean hasTemp = false;
        boolean hasHum = false;
        if(history1 != null && history1.size() > 0){
            hasTemp = true;
        }

        if(history2 != null && history2.size() > 0){
            hasHum = true;
        }
        ArrayList<Map<String, Object>> totalHistory = new ArrayList<>();
        // With both lists null or empty the result is an empty list.
        if(hasTemp == false && hasHum == false){
            return totalHistory;
        }

        // The begin time is seeded with the current epoch second and the end with 0. The first and
        // last entries of each list then widen the range.
        long day_begin_time = System.currentTimeMillis()/1000;
        long day_end_time = 0;
        /* 找到最早和最晚的时间*/
        if(hasTemp == true) {
            Map<String, Object> firstOne = history1.get(0);
            if((Long)firstOne.get("dateline") < day_begin_time){
                day_begin_time = (Long)firstOne.get("dateline");
            }
            if((Long)firstOne.get("dateline") > day_end_time){
                day_end_time = (Long)firstOne.get("dateline");
            }

            Map<String, Object> lastOne = history1.get(history1.size()-1);
            if((Long)lastOne.get("dateline") < day_begin_time){
                day_begin_time = (Long)lastOne.get("dateline");
            }
            if((Long)lastOne.get("dateline") > day_end_time){
                day_end_time = (Long)lastOne.get("dateline");
            }
        }

        if(hasHum == true){
            Map<String, Object> firstOne = history2.get(0);
            if((Long)firstOne.get("dateline") < day_begin_time){
                day_begin_time = (Long)firstOne.get("dateline");
            }
            if((Long)firstOne.get("dateline") > day_end_time){
                day_end_time = (Long)firstOne.get("dateline");
            }


            Map<String, Object> lastOne = history2.get(history2.size()-1);
            if((Long)lastOne.get("dateline") < day_begin_time){
                day_begin_time = (Long)lastOne.get("dateline");
            }
            if((Long)lastOne.get("dateline") > day_end_time){
                day_end_time = (Long)lastOne.get("dateline");
            }

        }
        /* 处理时间 */
        long day_begin_time_tag = day_begin_time - day_begin_time%interval;
        long day_end_time_tag = day_end_time - day_end_time%interval + interval;
        long totalCount = (day_end_time_tag - day_begin_time_tag)/interval+1;
        /* 初始化返回值 初始化长度 */
        for (long i = 0;i< totalCount; i++){
            Map<String,Object> mergedata = new HashMap();
            totalHistory.add(mergedata);
        }

        if(hasTemp == true){
            // Bucketing first guarantees at most one temperature entry per slot. Its index is
            // recomputed against the merged start, because this list's own grid may begin later.
            ArrayList<Map<String,Object>> tempHistory = filterHistoryDataWithInterval(history1,interval);
            for(Map<String,Object> one : tempHistory){
                long currentTime = (long)one.get("dateline");
                currentTime = currentTime - currentTime%interval;
                long currentIndex = (currentTime - day_begin_time_tag)/interval;
                // The stored value is the bucketed map, which holds the slot-start dateline and
                // the first value seen in that slot.
                totalHistory.get((int)currentIndex).put("temp",one);
            }
        }

        if (hasHum == true){
            ArrayList<Map<String,Object>> humHistory = filterHistoryDataWithInterval(history2,interval);
            for (Map<String,Object> one : humHistory){
                long currentTime = (long)one.get("dateline");
                currentTime = currentTime - currentTime%interval;
                long currentIndex = (currentTime - day_begin_time_tag)/interval;
                totalHistory.get((int)currentIndex).put("hum",one);
            }
        }

        // Removes from the back slots that hold neither a "temp" nor a "hum" entry, keeping
        // positions stable for the indices not yet visited.
        for (long i=0;i<totalCount;i++){
            Map<String,Object> one = totalHistory.get((int)(totalCount-1-i));
            if(one.containsKey("hum") || one.containsKey("temp")) {
                continue;
            }else{
                totalHistory.remove((int)(totalCount-1-i));
            }
        }

        return totalHistory;
    }
}
