package dalnomex.voxnet;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VoxnetRocker extends LinearLayout
{
	private SeekBar seekBar = null;
	private VoxnetTask voxnetTask = null;
	private TextView tv_title;
	private TextView tv_subtitle;
	private Handler handler = null;
	private Runnable runnable = null;

	private boolean touchFlag = false;
	/**
	 * Thumb colours, chosen by item.id % 3 so that neighbouring rockers differ.
	 */
	private int thumbs[] = {
			R.drawable.rocker_thumb_blue,
			R.drawable.rocker_thumb_orange,
			R.drawable.rocker_thumb_green
	};

	public VoxnetRocker(Context context, VoxnetTask voxnetTask)
	{
		super(context);
		this.voxnetTask = voxnetTask;
		init();
	}

	private void init()
	{
		inflate(getContext(), R.layout.listview_rocker, this);
				
		tv_title = (TextView)findViewById(R.id.item_title);
		tv_subtitle = (TextView)findViewById(R.id.item_subtitle);
				
		seekBar = (SeekBar)findViewById(R.id.item_position);
		// A range of 0..200 puts the middle at 100. With the ±10 dead zone in the runnable,
		// progress above 110 sends plus, below 90 sends minus, and anything from 90 to 110 sends
		// nothing.
		seekBar.setMax(200);
		seekBar.setProgress(seekBar.getMax()/2);

		
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// The repeat is removed before the spring-back animation so no plus or minus is
				// sent while the thumb returns.
				handler.removeCallbacks(runnable);
				// go to middle position with spring like effect
				ObjectAnimator anim = ObjectAnimator.ofInt(seekBar, "Progress", seekBar.getMax()/2);
			    anim.setDuration(200);
			    anim.setInterpolator(new OvershootInterpolator());
			    anim.start();
			    touchFlag = false;
			    onTouchListener(touchFlag);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			    // Queues the first run; each run then reschedules itself. handler and runnable are
			    // assigned later in init, which is before any touch can call this.
			    handler.post(runnable);
			    touchFlag = true;
			    onTouchListener(touchFlag);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		
		this.handler = new Handler();
        // repeats plus/minus while the thumb is held away from the middle
        this.runnable = new Runnable() {
        	
            @Override
            public void run() {
            	// Without an item tag nothing is sent, but the runnable still reschedules until
            	// the touch ends.
            	VoxnetMenu.Item item = (VoxnetMenu.Item)seekBar.getTag();
            	if(item != null)
            	{
            		int middle = seekBar.getMax()/2;
            		if(seekBar.getProgress() > middle + 10)
            		{
            			voxnetTask.sendAction(item.action + "plus");
            		}
            		if(seekBar.getProgress() < middle - 10)
            		{
            			voxnetTask.sendAction(item.action + "minus");
            		}
            	}
            	handler.postDelayed(this, 200);
            }
        };
	}
	
	/**
	 * While the user holds the thumb, the item's colour is not applied.
	 */
	protected void updateSeekbar(VoxnetMenu.Item item) {
		
		if(!touchFlag) {
			seekBar.setThumb(getResources().getDrawable(thumbs[item.id%3]));
		}	
	}

	public void setItem(VoxnetMenu.Item item, boolean showText) {
		
		seekBar.setTag(item);
		updateSeekbar(item);
		if(showText == true) {
			tv_title.setVisibility(View.VISIBLE);
			tv_subtitle.setVisibility(View.VISIBLE);
			
			tv_title.setText(item.caption);
			tv_title.setTag(item);
			tv_subtitle.setText(item.unit);
			tv_subtitle.setTag(item);
		}
		else {
			tv_title.setVisibility(View.GONE);
			tv_subtitle.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Rocker control that springs back to its middle position. While the user holds it off centre,
	 * it repeatedly sends the item's action with "plus" or "minus" appended. Touch start posts a
	 * runnable that reposts itself every 200 ms; touch end removes it and animates the thumb back
	 * to the middle with overshoot. setItem stores the item as the seek bar's tag, where the
	 * runnable reads it on each run.
	 */
	void onTouchListener(boolean touchFlag)
	{
    
	}
	
    
}
