package app.com.tab;

import android.content.Context;
import android.graphics.Typeface;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.com.R;

public class CustomTabLayout extends TabLayout {
    // pager whose current item sets the tab scroll position after layout
    public ViewPager viewPager;
    private Typeface typeface;

    public CustomTabLayout(Context context) {
        super(context);
    }

    public CustomTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Child 0 holds the tab views. Each tab is a ViewGroup, and its AppCompatTextView children are
        // styled as TextViews.
        ViewGroup vg = (ViewGroup) getChildAt(0);
        int tabCount = vg.getChildCount();

        float dimension = getResources().getDimension(R.dimen.tabs_text_size);
        //Metrics
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float density = metrics.density;
        // pixels divided by density, truncated to a whole number: the dimension's dp number, used
        // as the text size in sp
        float textSizeSp = (int) (dimension / density);

        // isFirst is true only on the pass that loads the font. Later passes style only the tab
        // titles that do not have the font yet, such as tabs added after the first pass.
        boolean isFirst = false;
        if (typeface == null) {
            typeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/IRSans.ttf");
            isFirst = true;
        }

        for (int j = 0; j < tabCount; j++) {
            ViewGroup tab = (ViewGroup) vg.getChildAt(j);
            int tabChildCount = tab.getChildCount();

            for (int i = 0; i < tabChildCount; i++) {
                View tabViewChild = tab.getChildAt(i);
                if (tabViewChild instanceof AppCompatTextView) {
                    if (isFirst || ((TextView) tabViewChild).getTypeface() != typeface) {
                        ((TextView) tabViewChild).setTextSize(textSizeSp); // Set Font-size
                        ((TextView) tabViewChild).setTypeface(typeface);  // Set Font-TypeFace
                    }
                }
            }
        }
        // setViewPager must be called before the first layout. This runs on every pass and keeps
        // the indicator on the pager's current page.
        setScrollPosition(viewPager.getCurrentItem(), 0.0f, true);
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

}
