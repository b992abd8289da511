package com.dalnevio.chinaflights.mylibrary.wheelview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel of an adapter's items, turned and drawn by a NumberPicker. Items are numbered from 0.
 * Each change of the current item, by the user or by setCurrentItem, is told to every listener.
 */
public class WheelView extends FrameLayout {

	/** Text size in pixels, applied when the wheel is shown; 0 keeps the picker's own. */
	public int textSize;

	private final NumberPicker picker;
	private final List<OnWheelChangedListener> listeners = new ArrayList<OnWheelChangedListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		picker = new NumberPicker(context);
		picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {
				notifyChanged(oldVal, newVal);
			}
		});
		addView(picker);
	}

	public void setAdapter(NumericWheelAdapter adapter) {
		String[] labels = new String[adapter.getItemsCount()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = adapter.getItem(i);
		}
		// The old labels go first, so that a shorter range does not outgrow them.
		picker.setDisplayedValues(null);
		picker.setMinValue(0);
		picker.setMaxValue(labels.length - 1);
		picker.setDisplayedValues(labels);
	}

	public void setCyclic(boolean cyclic) {
		picker.setWrapSelectorWheel(cyclic);
	}

	public void setCurrentItem(int index) {
		int old = picker.getValue();
		picker.setValue(index);
		if (picker.getValue() != old) {
			notifyChanged(old, picker.getValue());
		}
	}

	public int getCurrentItem() {
		return picker.getValue();
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (textSize > 0) {
			picker.setTextSize(textSize);
		}
	}

	private void notifyChanged(int oldValue, int newValue) {
		for (OnWheelChangedListener listener : listeners) {
			listener.onChanged(this, oldValue, newValue);
		}
	}
}
