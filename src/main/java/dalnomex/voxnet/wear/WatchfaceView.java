package dalnomex.voxnet.wear;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WatchfaceView extends ImageView {

    private Time mTime = new Time();
    private Paint blue_paint = new Paint(), green_paint = new Paint(), orange_paint = new Paint();

    // Constructor creates a new instance
    public WatchfaceView(Context context) {
        super(context);
        initWatchfaceView();
    }

    // Constructor inherits an XML attribute set from the layout file
    public WatchfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initWatchfaceView();
    }

    // Constructor inherits an XML attribute set style from the layout file
    public WatchfaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initWatchfaceView();
    }

    private void initWatchfaceView() {
        blue_paint.setColor(Color.rgb(73, 104, 176));
        blue_paint.setStrokeWidth(10);

        green_paint.setColor(Color.rgb(134, 185, 33));
        green_paint.setStrokeWidth(10);

        orange_paint.setColor(Color.rgb(237, 129, 18));
        orange_paint.setStrokeWidth(10);
    }

    // Draw the clock hands
    @Override
    public void onDraw(Canvas canvas) {
        // Set the time of the Time instance to the current time.
        mTime.setToNow();

        // The image is drawn first so the hands appear on top of it.
        super.onDraw(canvas);

        // Radians clockwise from 12: minute 15 gives π/2, which points at 3.
        float mr = (float) mTime.minute / 30 * (float) Math.PI;
        // Includes minutes, so 3:30 gives 3.5/6·π = 105°. Hours 12–23 wrap because sin and cos
        // repeat every 2π.
        float hr = (mTime.hour + mTime.minute / 60.0f) / 6 * (float) Math.PI;

        float cx = getWidth() / 2.0f;
        float cy = getHeight() / 2.0f;
        // Both hands scale from half the width: a width of 320 gives a minute hand of 110 and an
        // hour hand of 80.
        float mlen = cx - 50;
        float hlen = cx - 80;
        // sin for x and −cos for y turn a clockwise angle from 12 into screen offsets, since Y
        // grows downward.
        float hx = (float) Math.sin(hr) * hlen;
        float hy = (float) -Math.cos(hr) * hlen;
        float mx = (float) Math.sin(mr) * mlen;
        float my = (float) -Math.cos(mr) * mlen;

        // hour hand with its tip
        canvas.drawCircle(cx + hx, cy + hy, 16, green_paint);
        // The hour hand is drawn first so the minute hand and the centre dot cover it.
        canvas.drawLine(cx, cy, cx + hx, cy + hy, green_paint);
        // center and minute hand
        canvas.drawCircle(cx, cy, 16, blue_paint);
        canvas.drawLine(cx, cy, cx + mx, cy + my, blue_paint);
        // minute hand tip
        canvas.drawCircle(cx + mx, cy + my, 16, orange_paint);
    }
}
