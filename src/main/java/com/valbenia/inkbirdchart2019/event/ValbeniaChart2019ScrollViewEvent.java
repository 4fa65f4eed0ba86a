/*
 * Carries a scroll target (x, y) and an x_max value as public mutable floats, each set once by the
 * constructor.
 */
package com.valbenia.inkbirdchart2019.event;

public class ValbeniaChart2019ScrollViewEvent {

    public float scrollToX;

    public float scrollToY;

    public float x_max;
    public ValbeniaChart2019ScrollViewEvent(float scrollToX, float scrollToY,float x_max){
        this.scrollToX = scrollToX;
        this.scrollToY = scrollToY;
        this.x_max = x_max;
    }
}
