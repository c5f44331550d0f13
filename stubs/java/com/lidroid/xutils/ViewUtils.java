// Stands in for xUtils 2.x ViewUtils: binds @ViewInject fields and @OnClick/@OnItemClick/
// @OnCompoundButtonCheckedChange methods of the handler's own class to the views found by id.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ViewUtils {

	public static void inject(Activity activity) {
		inject(activity, activity.getWindow().getDecorView());
	}

	public static void inject(Object handler, View root) {
		for (Field field : handler.getClass().getDeclaredFields()) {
			ViewInject inject = field.getAnnotation(ViewInject.class);
			if (inject == null) {
				continue;
			}
			View view = root.findViewById(inject.value());
			if (field.getType().isInstance(view)) {
				try {
					field.setAccessible(true);
					field.set(handler, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
			}
		}
		for (final Method method : handler.getClass().getDeclaredMethods()) {
			method.setAccessible(true);
			OnClick click = method.getAnnotation(OnClick.class);
			if (click != null) {
				for (int id : click.value()) {
					View view = root.findViewById(id);
					if (view != null) {
						view.setOnClickListener(v -> call(method, handler, v));
					}
				}
			}
			OnItemClick itemClick = method.getAnnotation(OnItemClick.class);
			if (itemClick != null) {
				for (int id : itemClick.value()) {
					View view = root.findViewById(id);
					if (view instanceof AdapterView) {
						((AdapterView<?>) view).setOnItemClickListener(
								(parent, v, position, rowId) -> call(method, handler, parent, v, position, rowId));
					}
				}
			}
			OnCompoundButtonCheckedChange checked = method.getAnnotation(OnCompoundButtonCheckedChange.class);
			if (checked != null) {
				for (int id : checked.value()) {
					View view = root.findViewById(id);
					if (view instanceof CompoundButton) {
						((CompoundButton) view).setOnCheckedChangeListener(
								(button, isChecked) -> call(method, handler, button, isChecked));
					}
				}
			}
		}
	}

	private static void call(Method method, Object handler, Object... args) {
		try {
			method.invoke(handler, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) {
				throw (RuntimeException) cause;
			}
			if (cause instanceof Error) {
				throw (Error) cause;
			}
			throw new RuntimeException(cause);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
