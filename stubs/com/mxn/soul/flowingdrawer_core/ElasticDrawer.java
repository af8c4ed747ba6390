/*
 * Stand-in for com.mxn.soul.flowingdrawer_core.ElasticDrawer, the flowing drawer library's base
 * drawer class (the library is served by no registry): it holds the drawer states and the
 * state-change listener type. FlowingDrawer does the work.
 */
package com.mxn.soul.flowingdrawer_core;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public abstract class ElasticDrawer extends DrawerLayout {

    public static final int STATE_CLOSED = 0;
    public static final int STATE_DRAGGING = 2;
    public static final int STATE_OPEN = 8;

    public static final int TOUCH_MODE_NONE = 0;
    public static final int TOUCH_MODE_BEZEL = 1;

    public ElasticDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnDrawerStateChangeListener {
        /**
         * The menu moved, to this part of its width and this many pixels.
         */
        void onDrawerSlide(float openRatio, int offsetPixels);

        /**
         * The state changed from the first to the second.
         */
        void onDrawerStateChange(int oldState, int newState);
    }
}
