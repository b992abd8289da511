package com.dalnevio.chinaflights.mylibrary.wheelview;

/**
 * Told each time a wheel's current item changes, with the old and the new item.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
