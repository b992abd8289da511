package com.dalnevio.chinaflights.mylibrary.wheelview;

import android.content.Context;

/**
 * Gives the size that the wheels' text is scaled from: the display's height in pixels.
 */
public class WheelViewBuilder {

	private final Context context;

	public WheelViewBuilder(Context context) {
		this.context = context;
	}

	public int getWheelSize() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
