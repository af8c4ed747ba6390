/*
 * Stand-in for jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout (the
 * WaveSwipeRefreshLayout library, served by no registry): pull to refresh around a list or grid,
 * handed on to support 28.0.0's SwipeRefreshLayout. The wave colour becomes the colour of the
 * spinner's circle.
 */
package jp.co.recruit_lifestyle.android.widget;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;

public class WaveSwipeRefreshLayout extends SwipeRefreshLayout {

    private View scrollableView;

    public WaveSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Taken by the inherited setOnRefreshListener.
     */
    public interface OnRefreshListener extends SwipeRefreshLayout.OnRefreshListener {
        void onRefresh();
    }

    /**
     * The view whose scroll position decides whether a pull refreshes: only when it is at its top.
     */
    public void setScrollableView(View view) {
        scrollableView = view;
    }

    public void setWaveColor(int color) {
        setProgressBackgroundColorSchemeColor(color);
    }

    @Override
    public boolean canChildScrollUp() {
        if (scrollableView != null)
            return scrollableView.canScrollVertically(-1);
        return super.canChildScrollUp();
    }
}
