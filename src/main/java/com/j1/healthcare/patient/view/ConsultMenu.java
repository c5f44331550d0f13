/*
 * Shows a transparent, focusable popup with two image buttons that share one click listener, and
 * closes when a press lands outside its content. Views are inflated from consult_menu and bound by
 * annotation in the constructor, so setOnClickListener, setImageButtonPadding and getHeight work
 * right after construction. The context must be an Activity.
 */
package com.j1.healthcare.patient.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.j1.healthcare.patient.R;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

public class ConsultMenu extends PopupWindow {
    private LayoutInflater inflater;
    private LinearLayout consultMenu;
    @ViewInject(R.id.ll_consult_layout)
    private LinearLayout consultLayout;
    @ViewInject(R.id.ib_quick_question)
    private ImageButton quickBt;
    @ViewInject(R.id.ib_online_question)
    private ImageButton onlineBt;
    private Context mContext;
    private View.OnClickListener clickListener;
    
    public ConsultMenu(Activity context) {
        super(context);
        this.mContext = context;
        initLayout(context);
    }
    
    /**
     * Gives the same listener to both buttons; the caller tells them apart by view id.
     */
    public void setOnClickListener(View.OnClickListener listener)
    {
        this.clickListener = listener;
        onlineBt.setOnClickListener(clickListener);
        quickBt.setOnClickListener(clickListener);
    }
    
    private void initLayout(Context context) {
        this.mContext = context;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        consultMenu = (LinearLayout) inflater.inflate(R.layout.consult_menu, null);
        ViewUtils.inject(this, consultMenu);
        setContentView(consultMenu);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setAnimationStyle(R.style.PickMenuStyle);

        ColorDrawable bg = new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent));
        setBackgroundDrawable(bg);
        
        // Every touch that reaches the root outside the buttons is consumed, but only a press
        // beyond the content plus the slop dismisses the menu.
        consultMenu.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                if (shouldClosedOnTouch(mContext, event)) {
                    dismiss();
                }
                return true;
            }
        });
    }
    
    /**
     * Adds to the current top padding, so repeated calls accumulate rather than replace it.
     */
    public void setImageButtonPadding(int padding)
    {
        consultLayout.setPadding(consultLayout.getPaddingLeft(), consultLayout.getPaddingTop() + padding, consultLayout.getPaddingRight(), consultLayout.getPaddingBottom());
    }

    /**
     * Replaces PopupWindow's height with one computed from the buttons. It adds the online
     * button's bottom padding and drawable height to the quick button's top and bottom padding and
     * drawable height. With 10 px paddings and 60 px drawables the result is 150.
     */
    public int getHeight()
    {
        return onlineBt.getPaddingBottom() + onlineBt.getDrawable().getIntrinsicHeight() + quickBt.getPaddingTop() + quickBt.getPaddingBottom() + quickBt.getDrawable().getIntrinsicHeight();
    }
    
    private boolean isOutOfBounds(Context context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        // The system window touch slop acts as a margin. With slop 16 and a layout 200 wide, a
        // press at x 210 still counts as inside and one at x 220 as outside.
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = consultLayout;
        return (x < -slop) || (y < -slop) || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    private boolean shouldClosedOnTouch(Context context, MotionEvent event) {
        // Only ACTION_DOWN can close the menu, so a gesture that starts inside never dismisses it
        // on move or release.
        return event.getAction() == MotionEvent.ACTION_DOWN
                && isOutOfBounds(context, event) && consultLayout != null;
    }
}
