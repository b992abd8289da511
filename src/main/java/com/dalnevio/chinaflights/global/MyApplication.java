package com.dalnevio.chinaflights.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the application context, a main-thread handler and its thread id for UiUtils, and the
 * tracker of open activities that the booking pages close together.
 */
public class MyApplication extends Application {

	private static Context context;
	private static Handler handler;
	private static int mainThreadId;

	public static ActivityTracker activityManager = new ActivityTracker();

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		handler = new Handler();
		mainThreadId = Process.myTid();
	}

	public static Context getContext() {
		return context;
	}

	public static Handler getHandler() {
		return handler;
	}

	public static int getMainThreadId() {
		return mainThreadId;
	}

	public static class ActivityTracker {

		private final List<Activity> activities = new ArrayList<Activity>();

		public void addActivity(Activity activity) {
			activities.add(activity);
		}

		public void removeActivity(Activity activity) {
			activities.remove(activity);
		}

		public void finishAllActivities() {
			// A copy, since each finished activity removes itself in onDestroy.
			for (Activity activity : new ArrayList<Activity>(activities)) {
				activity.finish();
			}
			activities.clear();
		}
	}
}
