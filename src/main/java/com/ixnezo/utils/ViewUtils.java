package com.ixnezo.utils;

import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.ixnezo.annotation.ResInject;
import com.ixnezo.annotation.ViewInject;
import com.ixnezo.annotation.event.OnClick;
import com.ixnezo.annotation.event.OnTouch;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Fills @ViewInject and @ResInject fields and binds @OnClick and @OnTouch methods by reflection.
 * The target's own class and each superclass up to the framework's classes are scanned, so
 * fields and handlers declared in a base activity are filled as well.
 */
public class ViewUtils {

	/**
	 * Looks the ids up in view, which need not be attached to the activity yet (BaseActivity
	 * injects its content view before adding it).
	 */
	public static void inject(Activity activity, View view) {
		inject(activity, view, activity);
	}

	/**
	 * Fills a holder (or any object) from view; resources are read through context.
	 */
	public static void inject(Object target, View view, Context context) {
		for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
			injectFields(target, c, view, context);
			injectEvents(target, c, view);
		}
	}

	public static View findViewById(Context context, View view, int id) {
		return view.findViewById(id);
	}

	private static boolean isFrameworkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("android.") || name.startsWith("java.") || name.startsWith("javax.");
	}

	private static void injectFields(Object target, Class<?> c, View view, Context context) {
		for (Field field : c.getDeclaredFields()) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject != null) {
				View v = view.findViewById(viewInject.value());
				if (v == null) {
					Log.Annotation.e("ViewInject: no view 0x" + Integer.toHexString(viewInject.value())
							+ " for " + c.getName() + "." + field.getName());
				} else {
					setField(target, field, v);
				}
			}
			ResInject resInject = field.getAnnotation(ResInject.class);
			if (resInject != null) {
				Object value = null;
				switch (resInject.type()) {
				case String:
					value = context.getResources().getString(resInject.id());
					break;
				}
				setField(target, field, value);
			}
		}
	}

	private static void setField(Object target, Field field, Object value) {
		try {
			field.setAccessible(true);
			field.set(target, value);
		} catch (IllegalAccessException | IllegalArgumentException e) {
			// A field whose type does not fit the view stays as it was.
			Log.Annotation.e("inject " + field.getName() + " failed: " + e);
		}
	}

	private static void injectEvents(final Object target, Class<?> c, View view) {
		for (final Method method : c.getDeclaredMethods()) {
			OnClick onClick = method.getAnnotation(OnClick.class);
			if (onClick != null) {
				method.setAccessible(true);
				for (int id : onClick.value()) {
					View v = view.findViewById(id);
					if (v == null) {
						Log.Annotation.e("OnClick: no view 0x" + Integer.toHexString(id) + " for " + c.getName() + "." + method.getName());
						continue;
					}
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							invoke(target, method, v);
						}
					});
				}
			}
			OnTouch onTouch = method.getAnnotation(OnTouch.class);
			if (onTouch != null) {
				method.setAccessible(true);
				for (int id : onTouch.value()) {
					View v = view.findViewById(id);
					if (v == null) {
						Log.Annotation.e("OnTouch: no view 0x" + Integer.toHexString(id) + " for " + c.getName() + "." + method.getName());
						continue;
					}
					v.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							return (Boolean) invoke(target, method, v, event);
						}
					});
				}
			}
		}
	}

	/**
	 * An exception thrown by the handler itself is passed on unchanged.
	 */
	private static Object invoke(Object target, Method method, Object... args) {
		try {
			return method.invoke(target, args);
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
