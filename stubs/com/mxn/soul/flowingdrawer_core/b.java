/*
 * Stand-in for com.mxn.soul.flowingdrawer_core.b, the flowing drawer library's base drawer class
 * (the library is served by no registry), under the name that Main calls it by: it only holds the
 * state-change listener type a. FlowingDrawer does the work.
 */
package com.mxn.soul.flowingdrawer_core;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

public abstract class b extends DrawerLayout {

    public b(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * a(float, int): the menu moved, to this part of its width and this many pixels.
     * a(int, int): the state changed from the first to the second: 0 closed, 2 moving, 8 open.
     */
    public interface a {
        void a(float openRatio, int offsetPixels);

        void a(int oldState, int newState);
    }
}
