/*
 * Compound view that shows an elapsed time as hours, minutes and seconds, each split across two
 * single-digit TextViews bound by xUtils injection in initLayout. start counts up from zero on the
 * calling thread and, once a second, sends the handler a message with what 1 and hour, minute and
 * seconds longs. settime turns such values into digits and must run on the UI thread because it
 * sets text. The volatile running flag is shared between that loop and whichever thread calls stop
 * or setStartOrStop.
 */
package com.j1.healthcare.patient.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.j1.healthcare.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class MyTimer extends LinearLayout{

	private Context mContext;
	private LinearLayout barView;
	private LayoutInflater inflater;

	@ViewInject(R.id.tv_hour_first)
	private TextView hourFirst;
	
	@ViewInject(R.id.tv_hour_second)
	private TextView hourSecond;
	
	@ViewInject(R.id.tv_minute_first)
	private TextView minuteFirst;
	
	@ViewInject(R.id.tv_minute_second)
	private TextView minuteSecond;
	
	@ViewInject(R.id.tv_seconds_first)
	private TextView secondsFirst;
	
	@ViewInject(R.id.tv_seconds_second)
	private TextView secondsSecond;
	
	/**
	 * Starts true and start never sets it back, so after stop a later start returns at once unless
	 * setStartOrStop(true) is called first.
	 */
	private volatile boolean running = true;
	

	public MyTimer(Context context) {
		super(context);
		initLayout(context);
	}
	
	public MyTimer(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}

	private void initLayout(Context context) {
		mContext = context;
		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		barView = (LinearLayout) inflater.inflate(R.layout.mytimer, null);
		// Fills the @ViewInject fields from the inflated layout; both settime overloads depend on
		// them being set.
		ViewUtils.inject(this, barView);
		this.addView(barView);
	}
	
	public void settime(String hourf,String hours,String minutef,String minutes,String secondsf,String secondss){
		hourFirst.setText(hourf);
		hourSecond.setText(hours);
		minuteFirst.setText(minutef);
		minuteSecond.setText(minutes);
		secondsFirst.setText(secondsf);
		secondsSecond.setText(secondss);
	}
	public void settime(long hour,long minute,long seconds){
		String hourF,hourS,minuteF,minuteS,secondsF,secondsS;
		if (isnull(hour)) {
			hourFirst.setText("0");
			hourSecond.setText("0");
		}else {
			// Two or more digits split after the first character: 45 shows as 4 and 5, while 123
			// shows as 1 and 23 because the rest goes to the second view.
			if (isdouble(hour)) {
				hourF = String.valueOf(hour).substring(0, 1);
				hourS = String.valueOf(hour).substring(1);
				hourFirst.setText(hourF);
				hourSecond.setText(hourS);
			}else {
				// A single digit gets a leading zero, so 7 shows as 0 and 7.
				hourFirst.setText("0");
				hourSecond.setText(String.valueOf(hour));
			}
		}
		
		
		if (isnull(minute)) {
			minuteFirst.setText("0");
			minuteSecond.setText("0");
		}else {
			if (isdouble(minute)) {
				minuteF = String.valueOf(minute).substring(0, 1);
				minuteS = String.valueOf(minute).substring(1);
				minuteFirst.setText(minuteF);
				minuteSecond.setText(minuteS);
			}else {
				minuteFirst.setText("0");
				minuteSecond.setText(String.valueOf(minute));
			}
		}
		
		

		if (isnull(seconds)) {
			secondsFirst.setText("0");
			secondsSecond.setText("0");
		}else {
			if (isdouble(seconds)) {
				secondsF = String.valueOf(seconds).substring(0, 1);
				secondsS = String.valueOf(seconds).substring(1);
				
				secondsFirst.setText(secondsF);
				secondsSecond.setText(secondsS);
			}else {
				secondsFirst.setText("0");
				secondsSecond.setText(String.valueOf(seconds));
			}
		}
		
		
	}
	public void setStartOrStop(boolean running){
		this.running = running;
	}
	/**
	 * Loops until stop() clears running and sleeps one second per pass. This blocks the calling
	 * thread, so it belongs on a worker thread, with the handler doing the view updates.
	 */
	public void start(final Handler handler){
                // Counts elapsed seconds from zero on every call; nothing carries over from an
                // earlier run.
                long time = 0;
                while (running) {
                	// Splits the count with integer division: at 3725 this gives hour 1, minute
                	// (3725-3600)/60 = 2 and seconds 125-120 = 5.
                	long hour = time/3600;
                    long minute = (time-hour*3600)/60;
                    long seconds = (time-hour*3600)-minute*60;
                    // A new Message and Bundle are built each tick, since a sent Message belongs
                    // to the handler's queue until it is processed.
                    Message message = new Message();
                	message.what = 1;
                    Bundle bundle = new Bundle();
                    bundle.putLong("hour", hour);
                    bundle.putLong("minute", minute);
                    bundle.putLong("seconds", seconds);
                    message.setData(bundle);
                    handler.sendMessage(message);
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    time++;
                }
	}
	public void stop() {
		setStartOrStop(false);
	}
	private boolean isnull(long time){
		if (0==time) {
			return true;
		}
		return false;
	}
	/**
	 * True for values above 9, the ones that need two or more digits.
	 */
	private boolean isdouble(long time){
		if (time>9) {
			return true;
		}
		return false;
	}
}
