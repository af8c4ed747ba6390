/*
 * Stand-in for com.mxn.soul.flowingdrawer_core.FlowingDrawer (the flowing drawer library, served
 * by no registry): a side drawer handed on to support 28.0.0's DrawerLayout. Its first child is
 * the content and its second the menu, which slides in from the start side unless the layout
 * gives it a layout_gravity. b() asks whether the menu is open, a(animate) opens it and
 * b(animate) closes it.
 */
package com.mxn.soul.flowingdrawer_core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FlowingDrawer extends b {

    private View menu;
    private int state = 0;
    private a listener;

    public FlowingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (listener != null)
                    listener.a(slideOffset, (int) (slideOffset * drawerView.getWidth()));
                setState(slideOffset == 0 ? 0 : slideOffset == 1 ? 8 : 2);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setState(8);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setState(0);
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        menu = getChildAt(1);
        LayoutParams params = (LayoutParams) menu.getLayoutParams();
        if (params.gravity == Gravity.NO_GRAVITY)
            params.gravity = Gravity.START;
    }

    private void setState(int newState) {
        int oldState = state;
        state = newState;
        if (listener != null && newState != oldState)
            listener.a(oldState, newState);
    }

    /**
     * 0 lets no swipe open the menu; any other mode opens it by a swipe from the edge.
     */
    public void setTouchMode(int mode) {
        setDrawerLockMode(mode == 0 ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
    }

    public void setOnDrawerStateChangeListener(a listener) {
        this.listener = listener;
    }

    public boolean b() {
        return isDrawerOpen(menu);
    }

    public void a(boolean animate) {
        openDrawer(menu, animate);
    }

    public void b(boolean animate) {
        closeDrawer(menu, animate);
    }
}
