package com.norlevex.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SystemUtils {

	/** The longest name an NEA can carry: NclName holds 19 characters with the terminator. */
	protected static final int MAX_NEA_NAME_LENGTH = 18;

	protected static Handler mainHandler;
	/** One background thread, so sequential tasks run one at a time in the order given. */
	protected static ScheduledThreadPoolExecutor sequentialExecutor = new ScheduledThreadPoolExecutor(1);

	protected static synchronized Handler getMainHandler() {
		if (mainHandler == null) {
			mainHandler = new Handler(Looper.getMainLooper());
		}
		return mainHandler;
	}

	public static void runOnMainLooper(Runnable runnable) {
		getMainHandler().post(runnable);
	}

	public static void runOnMainLooper(Runnable runnable, long delayMillies) {
		getMainHandler().postDelayed(runnable, delayMillies);
	}

	public static void runSequentialTask(Runnable runnable) {
		sequentialExecutor.execute(runnable);
	}

	public static ScheduledTask runSequentialTaskAfterMillies(Runnable runnable, long delayMillies) {
		return new ScheduledTask(runnable, sequentialExecutor.schedule(runnable, delayMillies, TimeUnit.MILLISECONDS));
	}

	public static void vibrate(Context context, long[] pattern, int repeat) {
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(pattern, repeat);
		}
	}

	public static void showSoftKeyboard(View view) {
		if (view != null && view.requestFocus()) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	public static void hideSoftKeyboard(View view) {
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static boolean hasHardwareKeyboard(Context context) {
		return context.getResources().getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;
	}

	/**
	 * The name this phone's app carries on the band: the given name, or the phone's model when
	 * there is none and deviceModel is set, followed by the postfix, cut to what the band holds.
	 */
	public static String getNEAName(String name, String postfix, boolean deviceModel, boolean lowerCase) {
		String base = name != null ? name : (deviceModel ? Build.MODEL : "");
		String end = postfix != null ? " " + postfix : "";
		if (base.length() + end.length() > MAX_NEA_NAME_LENGTH) {
			base = base.substring(0, Math.max(0, MAX_NEA_NAME_LENGTH - end.length()));
		}
		String result = (base + end).trim();
		return lowerCase ? result.toLowerCase() : result;
	}
}
