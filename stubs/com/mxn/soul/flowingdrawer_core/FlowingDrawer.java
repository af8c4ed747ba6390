/*
 * Stand-in for com.mxn.soul.flowingdrawer_core.FlowingDrawer (the flowing drawer library, served
 * by no registry): a side drawer handed on to support 28.0.0's DrawerLayout. Its first child is
 * the content and its second the menu, which slides in from the start side unless the layout
 * gives it a layout_gravity.
 */
package com.mxn.soul.flowingdrawer_core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

public class FlowingDrawer extends ElasticDrawer {

    private View menu;
    private int state = STATE_CLOSED;
    private OnDrawerStateChangeListener listener;

    public FlowingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
        addDrawerListener(new SimpleDrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                if (listener != null)
                    listener.onDrawerSlide(slideOffset, (int) (slideOffset * drawerView.getWidth()));
                setState(slideOffset == 0 ? STATE_CLOSED : slideOffset == 1 ? STATE_OPEN : STATE_DRAGGING);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                setState(STATE_OPEN);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                setState(STATE_CLOSED);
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
            listener.onDrawerStateChange(oldState, newState);
    }

    /**
     * TOUCH_MODE_NONE lets no swipe open the menu; any other mode opens it by a swipe from the edge.
     */
    public void setTouchMode(int mode) {
        setDrawerLockMode(mode == TOUCH_MODE_NONE ? LOCK_MODE_LOCKED_CLOSED : LOCK_MODE_UNLOCKED);
    }

    public void setOnDrawerStateChangeListener(OnDrawerStateChangeListener listener) {
        this.listener = listener;
    }

    public boolean isMenuVisible() {
        return isDrawerOpen(menu);
    }

    public void openMenu(boolean animate) {
        openDrawer(menu, animate);
    }

    public void closeMenu(boolean animate) {
        closeDrawer(menu, animate);
    }
}
