/*
 * Holds one data point of a smoothed Bézier curve together with its two control points, and builds
 * that list from raw points in their given order. Each handle reaches a quarter of the horizontal
 * gap toward the neighbouring point. Interior points share one slope for both handles, so the
 * incoming and outgoing handles stay on one line. The first and last points get level handles.
 */
package com.valbenia.ibst1.view.history.widget;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

/**
 * 贝塞尔曲线数据点
 *
 */
public class ControlPoint {

    /**
     * The fraction of the horizontal gap to a neighbour that is used as the handle length.
     */
    private static final double SMOOTHNESS = 0.25;

    private PointF conPoint1;

    private PointF conPoint2;

    private PointF dataPoint;

    public ControlPoint(PointF p1, PointF p2, PointF dataPoint) {
        this.conPoint1 = p1;
        this.conPoint2 = p2;
        this.dataPoint = dataPoint;
    }

    public PointF getConPoint1() {
        return conPoint1;
    }

    public void setConPoint1(PointF conPoint1) {
        this.conPoint1 = conPoint1;
    }

    public PointF getConPoint2() {
        return conPoint2;
    }

    public void setConPoint2(PointF conPoint2) {
        this.conPoint2 = conPoint2;
    }

    public PointF getDataPoint() {
        return dataPoint;
    }

    public void setDataPoint(PointF dataPoint) {
        this.dataPoint = dataPoint;
    }

    /**
     * Returns one ControlPoint per input point, in the same order, and an empty input gives an
     * empty result.
     */
    public static List<ControlPoint> getControlPointList(List<PointF> dataPointList) {
        List<ControlPoint> list = new ArrayList<>();

        float controlX1 = 0,
                controlY1 = 0,
                controlX2 = 0,
                controlY2 = 0;

        for(int i = 0; i < dataPointList.size(); i++) {
            if(i == 0) {
                controlX1 = dataPointList.get(i).x;
                controlY1 = dataPointList.get(i).y;
                if(dataPointList.size() > 1) {
                    double k2 = Math.atan2(dataPointList.get(i + 1).y - dataPointList.get(i).y, dataPointList.get(i + 1).x - dataPointList.get(i).x);
                    // dx / cos(atan2(dy, dx)) is the segment length, and multiplying by cos again
                    // gives SMOOTHNESS * dx. For (0,0) to (100,40), the handle ends at x 25, y 0.
                    double l2 = (dataPointList.get(i + 1).x - dataPointList.get(i).x) / Math.cos(k2);
                    controlX2 = dataPointList.get(i).x + Float.valueOf("" + (l2 * SMOOTHNESS * Math.cos(k2)));
                    controlY2 = dataPointList.get(i).y;
                } else {
                    // A single point has no neighbour, so its second control point is left at (0,
                    // 0).
                    controlX2 = 0;
                    controlY2 = 0;
                }
            } else if(i == dataPointList.size() - 1) {
                double k1 = Math.atan2(dataPointList.get(i).y - dataPointList.get(i - 1).y,
                        dataPointList.get(i).x - dataPointList.get(i - 1).x);
                double l1 = (dataPointList.get(i).x - dataPointList.get(i - 1).x) / Math.cos(k1);
                controlX1 = dataPointList.get(i).x - Float.valueOf("" + (l1 * SMOOTHNESS * Math.cos(k1)));
                controlY1 = dataPointList.get(i).y;
                // No segment follows the last point, so its second control point is the data point
                // itself.
                controlX2 = dataPointList.get(i).x;
                controlY2 = dataPointList.get(i).y;
            } else {
                float k1 = (dataPointList.get(i).y - dataPointList.get(i - 1).y) / (dataPointList.get(i).x - dataPointList.get(i - 1).x);
                float k0 = (dataPointList.get(i + 1).y - dataPointList.get(i).y) / (dataPointList.get(i + 1).x - dataPointList.get(i).x);

                float k = (k1 + k0) / 2;

                // The averaged slope is kept only when both neighbouring slopes are at least 1.
                // Otherwise k is 0 and both handles stay level with the data point.
                if(k1 < 1 || k0 < 1) {
                    k = 0;
                }

                double k2 = Math.atan2(dataPointList.get(i).y - dataPointList.get(i - 1).y,
                        dataPointList.get(i).x - dataPointList.get(i - 1).x);
                double l2 = (dataPointList.get(i).x - dataPointList.get(i - 1).x) / Math.cos(k2);
                // Both handles lie on a line of slope k through the data point. For
                // (0,0),(10,20),(20,40), k is 2, which gives (7.5, 15) before the point and (12.5,
                // 25) after it.
                controlX1 = dataPointList.get(i).x - Float.valueOf(l2 * SMOOTHNESS * Math.cos(k2) + "");
                controlY1 = dataPointList.get(i).y - k * (dataPointList.get(i).x - controlX1);

                double k3 = Math.atan2(dataPointList.get(i + 1).y - dataPointList.get(i).y,
                        dataPointList.get(i + 1).x - dataPointList.get(i).x);
                double l3 = (dataPointList.get(i + 1).x - dataPointList.get(i).x) / Math.cos(k3);
                controlX2 = dataPointList.get(i).x + Float.valueOf(l3 * SMOOTHNESS * Math.cos(k3) + "");
                controlY2 = dataPointList.get(i).y + k * (controlX2 - dataPointList.get(i).x);
            }

            PointF p1 = new PointF(controlX1, controlY1);
            PointF p2 = new PointF(controlX2, controlY2);
            // Builds a new PointF so that later changes to the input point do not alter the
            // result.
            PointF pData = new PointF(dataPointList.get(i).x, dataPointList.get(i).y);

            list.add(new ControlPoint(p1, p2, pData));
        }

        return list;
    }
}
