/*
 * Static shortcuts over MyApplication's context, main-thread Handler and main-thread id: resource
 * lookups through the application context, view inflation, and running code on the main thread,
 * which AppUtils.downloadText uses to show its toasts.
 */
package com.dalnevio.chinaflights.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import com.dalnevio.chinaflights.global.MyApplication;

public class UiUtils {

	public static Context getAppContext() {
		return MyApplication.getContext();
	}

	public static Handler getMainHandler() {
		return MyApplication.getHandler();
	}

	public static int getMainThreadId() {
		return MyApplication.getMainThreadId();
	}

	public static Drawable getDrawable2(int drawableId) {
		return getAppContext().getResources().getDrawable(drawableId);
	}

	public static int getColor2(int colorId) {
		return getAppContext().getResources().getColor(colorId);
	}

	public static String getTrimmedText(TextView textView) {
		return textView.getText().toString().trim();
	}

	public static int getDimensionPixels(int dimensionId) {
		return getAppContext().getResources().getDimensionPixelSize(dimensionId);
	}

	/**
	 * Compares kernel thread ids from Process.myTid(), so the id MyApplication stores must be of
	 * the same kind.
	 */
	public static boolean isOnMainThread() {
		int myTid = Process.myTid();
		return myTid == getMainThreadId();
	}

	/**
	 * On the main thread the runnable runs synchronously before this returns. Otherwise it is
	 * queued and runs later.
	 */
	public static void runOnMainThread(Runnable r) {
		if (isOnMainThread()) {
			r.run();
		} else {
			getMainHandler().post(r);
		}
	}

	public static View inflateView(int resourceId) {
		return View.inflate(getAppContext(), resourceId, null);
	}

}
