package unnamed;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Handler;
import android.widget.TextView;

/**
 * A band of the shine colour that moves from left to right across a TextView's text, over and
 * over, while active. Each tick moves the band by step dp and comes delay ms after the last one.
 */
public class ShineEffect implements Runnable {

    private final int step;
    private final long delay;
    private final int shineColor;
    private final TextView textView;
    private final Activity activity;
    private final Handler handler;
    private boolean active;
    private float position;

    public ShineEffect(int step, long delay, int shineColor, TextView textView, Activity activity) {
        this.step = step;
        this.delay = delay;
        this.shineColor = shineColor;
        this.textView = textView;
        this.activity = activity;
        handler = new Handler(activity.getMainLooper());
    }

    public void start() {
        setActive(true);
    }

    /**
     * Inactive, the loop stops and the text gets its own colour back.
     */
    public void setActive(boolean active) {
        this.active = active;
        handler.removeCallbacks(this);
        if (active) {
            handler.post(this);
        } else {
            textView.getPaint().setShader(null);
            textView.invalidate();
        }
    }

    @Override
    public void run() {
        if (!active || activity.isFinishing())
            return;
        int width = textView.getWidth();
        if (width > 0) {
            // The band is a quarter of the view wide; it starts again left of the text once it has
            // left the right edge.
            float band = width / 4f;
            position += step * activity.getResources().getDisplayMetrics().density;
            if (position > width + band)
                position = -band;
            int textColor = textView.getCurrentTextColor();
            textView.getPaint().setShader(new LinearGradient(position - band, 0, position + band, 0,
                    new int[]{textColor, shineColor, textColor}, null, Shader.TileMode.CLAMP));
            textView.invalidate();
        }
        handler.postDelayed(this, delay);
    }
}
