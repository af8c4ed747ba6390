/*
 * Stand-in for info.abdolahi.CircularMusicProgressBar (the CircularMusicProgressBar library,
 * served by no registry): a round cover image, an android ImageView clipped to a circle, with a
 * progress ring around it. The static lastBitmap holds the last cover bitmap given to any of them.
 */
package info.abdolahi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CircularMusicProgressBar extends ImageView {

    public static Bitmap lastBitmap;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();
    private final RectF bounds = new RectF();
    /**
     * Progress of the ring, 0 to 100.
     */
    private float value = 0;

    public CircularMusicProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof BitmapDrawable)
            lastBitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 20f;

        bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        circle.reset();
        circle.addOval(bounds, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();

        bounds.inset(-stroke / 2, -stroke / 2);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        ringPaint.setColor(Color.LTGRAY);
        canvas.drawArc(bounds, 0, 360, false, ringPaint);
        ringPaint.setColor(Color.WHITE);
        canvas.drawArc(bounds, -90, 360 * value / 100, false, ringPaint);
    }
}
