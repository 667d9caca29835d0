/*
 * Stand-in for the wearable support library's DismissOverlayView, which no registry serves: a small
 * working replacement with just the members the watch activity calls. It is not the library's code.
 */
package android.support.wearable.view;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A full-screen overlay, hidden until shown. show() offers a button that closes the activity; a tap
 * beside it hides the overlay again. The intro text is shown once, the first time ever.
 */
public class DismissOverlayView extends FrameLayout {

    private static final String PREF_INTRO_SHOWN = "dismiss_overlay_intro_shown";

    private final TextView introView;
    private final Button dismissButton;

    public DismissOverlayView(Context context) {
        this(context, null);
    }

    public DismissOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(204, 0, 0, 0));
        setVisibility(GONE);

        introView = new TextView(context);
        introView.setTextColor(Color.WHITE);
        introView.setGravity(Gravity.CENTER);
        addView(introView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        dismissButton = new Button(context);
        dismissButton.setText("Exit");
        dismissButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((Activity) getContext()).finish();
            }
        });
        addView(dismissButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
            }
        });
    }

    public void setIntroText(CharSequence text) {
        introView.setText(text);
    }

    /** Shows the intro text for 3 s, only if it has never been shown before. */
    public void showIntroIfNecessary() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        if (prefs.getBoolean(PREF_INTRO_SHOWN, false))
            return;
        prefs.edit().putBoolean(PREF_INTRO_SHOWN, true).apply();
        introView.setVisibility(VISIBLE);
        dismissButton.setVisibility(GONE);
        setVisibility(VISIBLE);
        postDelayed(new Runnable() {
            @Override
            public void run() {
                setVisibility(GONE);
            }
        }, 3000);
    }

    public void show() {
        introView.setVisibility(GONE);
        dismissButton.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }
}
