/*
 * Shows the saved history records as a selectable list and lets the user delete them or open one
 * for viewing or export. The field list is the same object handed to the adapter, so loadData
 * empties and refills it in place and then notifies the adapter. The adapter is created in
 * initData, and loadData calls it, so loadData needs initData to have run first. The Edit label
 * also holds the mode: tapping it shows or hides the delete and select-all controls and switches
 * the adapter's selection mode.
 */
package com.valbenia.ibst1.view.home;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valbenia.ibst1.R;
import com.valbenia.ibst1.base.BaseFragment;
import com.valbenia.ibst1.bean.HistoryBean;
import com.valbenia.ibst1.lib.SimpleDB;
import com.valbenia.ibst1.view.adapter.HomeHistoryAdapter;
import com.valbenia.ibst1.view.history.HistoryActivity;
import com.valbenia.ibst1.view.history.HistoryExportActivity;

import java.util.ArrayList;
import java.util.List;

public class ExportFilesFragment extends BaseFragment implements HomeHistoryAdapter.HomeHistoryCallBack {
    private TextView editText;
    private TextView deleteText;
    private TextView allText;
    private RecyclerView lv_filesList;
    private HomeHistoryAdapter adapter;
    /**
     * Backing list shared with the adapter; it is only changed in place, never replaced, so the
     * adapter keeps seeing it.
     */
    private List<HistoryBean> list=new ArrayList<>();


    @Override
    protected int getLayoutID() {
        return R.layout.fragment_export_files;
    }


    @Override
    protected void loadData() {
        // Clears both the rows and the adapter's selection before reloading, so no checked record
        // survives a refresh or a delete.
        list.clear();
        adapter.checkClear();
        ArrayList<String> allHistoryTime=SimpleDB.getAllHistoryTime();
        // Builds one record per stored time key, in the order getAllHistoryTime returns them.
        for (int i = 0; i <allHistoryTime.size() ; i++) {
            list.add(SimpleDB.getHistory(allHistoryTime.get(i)));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Passes true to the base class's prepareFetchData each time this page becomes visible.
        if (isVisibleToUser){
            prepareFetchData(true);
        }
    }

    @Override
    protected void initView(View view) {
        editText=view.findViewById(R.id.tv_history_edit);
        deleteText=view.findViewById(R.id.tv_history_delete);
        allText=view.findViewById(R.id.tv_history_all);

        lv_filesList=view.findViewById(R.id.fragment_files_historyList);
        // A layout manager is set here, before initData attaches the adapter.
        lv_filesList.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    @Override
    protected void initData() {
        adapter=new HomeHistoryAdapter(getActivity(),this,list);
        lv_filesList.setAdapter(adapter);
    }



    @Override
    protected void setListener() {

        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The label text is the mode flag: if it still reads the edit string, the list
                // enters edit mode; otherwise it leaves it.
                if(editText.getText().toString().equals(getString(R.string.normal_edit))){
                    editText.setText(getString(R.string.normal_done));
                    deleteText.setVisibility(View.VISIBLE);
                    allText.setVisibility(View.VISIBLE);
                    adapter.setEdit(true);
                }else{
                    editText.setText(getString(R.string.normal_edit));
                    deleteText.setVisibility(View.GONE);
                    allText.setVisibility(View.GONE);
                    adapter.setEdit(false);
                    // Leaving edit mode also drops every checked record, so the next edit session
                    // starts with nothing selected.
                    adapter.checkClear();
                }
                adapter.notifyDataSetChanged();
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With nothing selected the tap does nothing and no dialog opens.
                if(adapter.getCheckList().size()>0) {
                    showDeleteHistoryDialog(adapter.getCheckList());
                }
            }
        });

        allText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                adapter.setAll();
                adapter.notifyDataSetChanged();
            }
        });
    }


    @Override
    public void itemClick(String macaddr, long endTime, long beginTime, ArrayList<Integer> datalist) {
        Bundle bundle = new Bundle();
        bundle.putString("macAddr", macaddr);
        // The end time goes under the key "time", while the begin time has its own key.
        bundle.putLong("time",endTime);
        bundle.putLong("beginTime",beginTime);
        bundle.putIntegerArrayList("historyList",datalist);
        startActivity(HistoryActivity.class, bundle);
    }

    @Override
    public void exportClick(String macaddr, long endTime, long beginTime, ArrayList<Integer> datalist) {
        Bundle bundle = new Bundle();
        bundle.putString("macAddr", macaddr);
        bundle.putLong("time",endTime);
        bundle.putLong("beginTime",beginTime);
        bundle.putIntegerArrayList("historyList",datalist);
        startActivity(HistoryExportActivity.class, bundle);
    }

    /**
     * Shows a bottom-anchored, full-width confirmation sheet; nothing is deleted unless the
     * confirm row is tapped.
     */
    private void showDeleteHistoryDialog(List<HistoryBean> checkList) {
        Dialog dialog = new Dialog(getActivity(), R.style.NormalDialog);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View dialogView = inflater.inflate(R.layout.dialog_delete_history, null);
        dialog.setContentView(dialogView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        dialogWindow.setWindowAnimations(R.style.BottomDialogStyle);
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.show();


        dialog.findViewById(R.id.delete_history_confirm_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                for (int i = 0; i <checkList.size() ; i++) {
                    // Records are stored under their time as a decimal string, so a time of 42 is
                    // deleted with the key "42".
                    SimpleDB.deleteHistory(""+checkList.get(i).getTime());
                }
                // The reload runs after every deletion has been done, and its checkClear then
                // resets the adapter's selection.
                loadData();
            }
        });

        dialog.findViewById(R.id.delete_history_cancel_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
