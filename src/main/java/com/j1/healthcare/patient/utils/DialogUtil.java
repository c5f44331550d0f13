/*
 * Builds Android dialogs: it wraps a prepared view in a styled Dialog, sizes and places a dialog
 * window as fractions of the screen, and builds a single-choice list dialog from a string-array
 * resource. The choice dialog keeps the current pick in the static selectedValue and passes it, on
 * the "确定" button, to the static dialogListener set through setDialogClickListener. Both are
 * static, so every choice dialog shares them and a later call overwrites what an earlier one
 * stored.
 */
package com.j1.healthcare.patient.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.j1.healthcare.patient.R;
import com.lidroid.xutils.util.LogUtils;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.Arrays;

/**
 * 用于加载自定义对话框的样式的工具类
 *
 */
public class DialogUtil {

	/**
	 * Seeded with the caller's value when a choice dialog is built, then overwritten with the item
	 * text on each click.
	 */
	public static String selectedValue=null;

	/**
	 * 自定义对话框
	 * @param context
	 * 上下文
	 * @param view
	 * 加载好的view
	 * @param styles
	 * 样式
	 * @return
	 */
	public static Dialog getCustomDialog(Context context,View view,int styles){
		Dialog mydialog = new Dialog(context,styles);
		mydialog.setContentView(view);
		return mydialog;
	}
	
	/**
	 * 设置对话框的位置
	 * @param windowManager
	 * 窗口管理器
	 * @param dialogWindow
	 * 窗口
	 * @param height
	 * 高度占屏幕的比例
	 * @param width
	 * 宽度占屏幕的比例
	 * @param x
	 * 坐标x
	 * @param y
	 * 坐标y
	 */
	public static void setDialogPlace(WindowManager windowManager,Window dialogWindow,double height,double width,int x,int y) {	
		//窗口管理类
		Display d = windowManager.getDefaultDisplay(); // 获取屏幕宽、高用 
		//布局params，包含了该对话的坐标、布局属性
		WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值 
		//如果(x,y)为（0,0）：使用默认的值，即对话框显示在中间
		//否则，按照设定的值来设置对话框位置
		if(x!=0||y!=0){
			p.x =x; // 新位置X坐标 
			p.y =y; // 新位置Y坐标 
		}
		// Fractions scale the display size; e.g. a 1080-pixel-wide display with width 0.8 gives
		// p.width = 864, and the cast drops any fraction.
		p.height = (int) (d.getHeight() * height); // 高度设置为屏幕的0.?
		p.width = (int) (d.getWidth() * width); // 宽度设置为屏幕的0.? 
		dialogWindow.setAttributes(p); 
	}
	
	/**
	 * 获取单项选择对话框
	 */
	public static Dialog getRadioGroupDialog(final Context context,String tittle,int icon,final int data,String value) {
		selectedValue=value;
		AlertDialog.Builder ad = new AlertDialog.Builder(context);
		ad.setTitle(tittle);
		// The checked index is value's position in the resource array; a null or absent value
		// gives -1, so no item starts checked.
		ad.setSingleChoiceItems(data, Arrays.asList(context.getResources().getStringArray(data)).indexOf(value), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Re-reads the array by resource id and stores the text at position which.
				selectedValue=context.getResources().getStringArray(data)[which];
			}

		});
		// This button only logs and dismisses; selectedValue is not reported.
		ad.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.d("你点击了取消按钮");
				dialog.dismiss();
				
			}
		});
		// Only this button reports selectedValue, and only when a listener has been registered.
		ad.setNegativeButton("确定 ", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				LogUtils.d("你点击了"+selectedValue+"按钮");
				if(dialogListener!=null){
					dialogListener.getDialogValue(selectedValue);
					dialog.dismiss();
				}
			}
		});
		return ad.create();
	}	
	/**
	 * One listener serves every choice dialog; setting another replaces it.
	 */
	private static DialogClickListener dialogListener;

	public static void setDialogClickListener(DialogClickListener listener) {
		dialogListener=listener;
	}
	public interface DialogClickListener{
		public void getDialogValue(String value);

	}
	/**
	 * 注册对话框的布局
	 *
	 */
	public class RegisterDialog{
		/**
		 * Filled by xUtils view injection from this layout id, not by code here.
		 */
		@ViewInject(R.id.dialog_button_ok)
		private Button ok;

	}

}
