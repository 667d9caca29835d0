/*
 * Slider bound to an item with min, max and pos. The seek bar runs from 0 to max - min, so
 * progress + min is the item value. Dragging updates item.pos and sends "set:<value>" 100 ms after
 * the last accepted change. Tapping the title sends "minus" and tapping the subtitle sends "plus",
 * each moving pos by one within min..max. updateSeekbar does nothing while the bar is being
 * touched, so refreshes from setItem do not fight an ongoing drag.
 */
package dalnomex.voxnet;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class VoxnetSlider extends LinearLayout {
	
	private SeekBar seekBar = null;
	private VoxnetTask voxnetTask = null;
	private TextView tv_title;
	private TextView tv_subtitle;
	
	private boolean touchFlag = false;
	
	private ObjectAnimator animation = null;
	private Handler handler = new Handler();
	/**
	 * Reads the item and the progress when it runs, so it sends the position at that moment. For
	 * example, with min 10 and progress 25 it sends action + "set:35".
	 */
	private Runnable runnableCode = new Runnable() {    	
        @Override
        public void run() {

        	VoxnetMenu.Item item = (VoxnetMenu.Item)seekBar.getTag();
        	int newPos = seekBar.getProgress() + item.min;           	
            voxnetTask.sendAction(item.action + "set:" + newPos);        
        }
    };
    
    private int thumbs[] = {
			R.drawable.seekbar_thumb_blue,
			R.drawable.seekbar_thumb_orange,
			R.drawable.seekbar_thumb_green
	};

	public VoxnetSlider(Context context, VoxnetTask voxnetTask) {
		super(context);
		this.voxnetTask = voxnetTask;
		init();
	}

	private void init() {
		
		inflate(getContext(), R.layout.listview_slider, this);
		
		tv_title = (TextView)findViewById(R.id.item_title);
		tv_title.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VoxnetMenu.Item item = (VoxnetMenu.Item)v.getTag();
				voxnetTask.sendAction(item.action + "minus");
				// Steps down by one but never below min; the text and bar are updated locally
				// without waiting for a reply.
				item.pos = item.pos > item.min ? item.pos - 1 : item.min;
				updateSeekbar(item);
				tv_subtitle.setText(String.valueOf(item.pos) + item.unit);
			}
		});
		
		tv_subtitle = (TextView)findViewById(R.id.item_subtitle);
		tv_subtitle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VoxnetMenu.Item item = (VoxnetMenu.Item)v.getTag();
				voxnetTask.sendAction(item.action + "plus");
				// Steps up by one but never above max.
				item.pos = item.pos < item.max ? item.pos + 1 : item.max;
				updateSeekbar(item);
				tv_subtitle.setText(String.valueOf(item.pos) + item.unit);
			}
		});
		
		seekBar = (SeekBar)findViewById(R.id.item_position);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

				touchFlag = false;
				onTouchListener(touchFlag);
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

				touchFlag = true;
				onTouchListener(touchFlag);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Progress set by code (in updateSeekbar or the snap-back below) has fromUser
				// false, so it sends nothing.
				if(fromUser) {
					VoxnetMenu.Item item = (VoxnetMenu.Item)seekBar.getTag();
					int newPos = seekBar.getProgress() + item.min;
					// A jump of 10 or more units from the current pos is rejected and the bar is
					// snapped back. Because pos follows each accepted step, a slow drag works but
					// a tap far along the track does not. For example, with pos 40, a report of 48
					// is accepted, while a later report of 60 gives d = 12 and resets the bar to
					// 48 - min.
					int d = Math.abs(newPos - item.pos);
					
					// modify max 10 units at a time
					if(d < 10) {					
						// Debounce: each accepted change cancels the pending send and reschedules
						// it, so only the position held for 100 ms is sent.
						handler.removeCallbacks(runnableCode);
		            	handler.postDelayed(runnableCode, 100);
		            	item.pos = newPos;
		            	onPositionChanged(newPos);	
					}
					else {
						seekBar.setProgress(item.pos - item.min);
					}
					
					tv_subtitle.setText(String.valueOf(item.pos) + item.unit);
				}
			}
		});
		
		
		// The target value is a placeholder; updateSeekbar sets the real target before each start.
		animation = ObjectAnimator.ofInt(seekBar, "Progress", 0);
		animation.setDuration(500);
		animation.setInterpolator(new AccelerateDecelerateInterpolator());
	}

	
	public void setItem(VoxnetMenu.Item item, boolean showText) {
		
		seekBar.setTag(item);
		updateSeekbar(item);
		if(showText == true) {
			tv_title.setVisibility(View.VISIBLE);
			tv_subtitle.setVisibility(View.VISIBLE);
			
			tv_title.setText(item.caption);
			tv_title.setTag(item);
			tv_subtitle.setText(String.valueOf(item.pos) + item.unit);
			tv_subtitle.setTag(item);
		}
		else {
			tv_title.setVisibility(View.GONE);
			tv_subtitle.setVisibility(View.GONE);	
		}
	}
	
	protected void updateSeekbar(VoxnetMenu.Item item) {
		
		if(!touchFlag) {
			seekBar.setThumb(getResources().getDrawable(thumbs[item.id%3]));
			// The max is set before the progress so that the new progress is not clamped against
			// the previous item's range.
			seekBar.setMax(item.max - item.min);
			seekBar.setProgress(item.pos - item.min);

			animation.cancel();
			animation.setIntValues(item.pos - item.min);
			animation.start();
		}	
	}
	
	/**
	 * Empty hook, called with each accepted user-dragged value (in item units, not bar progress).
	 */
	public void onPositionChanged(int pos)
	{
	
	}
	
	/**
	 * Empty hook, called with true when a drag starts and false when it ends.
	 */
	void onTouchListener(boolean touchFlag)
	{
    
	}
}
