/*
 * Shows a titleless reward popup from the dialog_bonus layout, sized against the Activity's
 * display, that closes from either of its two buttons or the back key. The constructor removes the
 * title, sets the content and then adjusts the window attributes. It casts the context to Activity
 * to reach the display.
 */
package com.j1.healthcare.patient.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;

import com.j1.healthcare.patient.R;

/**
 * 类BonusDialog的实现描述：红包提示弹窗
 */
public class BonusDialog extends Dialog implements View.OnClickListener{

    private Button btnViewBonus;
    private ImageButton ibBonusClose;
    private Context mContext;
    private Window window = null;
    private Boolean isLuck;
    /**
     * requestWindowFeature has to run before setContentView in init, which is why it comes first.
     */
    public BonusDialog(Context context, int theme,boolean  isLuck) {
        super(context, theme);
        this.mContext = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.isLuck = isLuck;
        init();
        setProperty();
    }
    
    private void init(){
        setContentView(R.layout.dialog_bonus);
        btnViewBonus = (Button)findViewById(R.id.btn_view_bounus);
        btnViewBonus.setOnClickListener(this);
        ibBonusClose = (ImageButton) findViewById(R.id.ib_bonus_close);
        ibBonusClose.setOnClickListener(this);
    }
    
    
    /**
     * Places the window at x 0 and y a quarter of the display height minus 100, with 80 percent of
     * the height and the full width. On a display 1920 pixels tall that gives y 380 and height
     * 1536.
     */
    public void setProperty() { 
        Display display = ((Activity)mContext).getWindowManager().getDefaultDisplay();
        window = this.getWindow(); 
        WindowManager.LayoutParams wl = window.getAttributes(); 

        wl.x = 0; 
        wl.y = display.getHeight()/4 - 100; 

        wl.height = (int)(display.getHeight() * 0.8); 
        wl.width = display.getWidth(); 

        /* 设置整个窗口的透明度 */ 
        wl.alpha = 1.0f; 

        window.setAttributes(wl); 


    } 
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses the dialog here and still passes the event on to the superclass for its
        // usual result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Viewing the bonus currently only dismisses the dialog.
     */
    private void showBonusDetail(){
        dismiss();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_view_bounus:
                showBonusDetail();
                break;
            case R.id.ib_bonus_close:
                dismiss();
                break;
            default:
                break;
        }
        
    }
}
