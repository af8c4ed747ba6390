/*
 * Applies one Typeface to spanned text for both drawing and measuring, so text is laid out with
 * the same font it is drawn in.
 */
package app.com;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

class FontSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    FontSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }
}
