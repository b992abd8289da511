/*
 * A grid view that measures to the full height of all its rows and ignores move gestures, while
 * other touch events still reach it normally.
 */
package com.dalnevio.chinaflights.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class MyGridView extends GridView{

    public MyGridView(Context context, AttributeSet attrs) {
            super(context, attrs);
    }

    public MyGridView(Context context) {
            super(context);
    }

    public MyGridView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is the largest size that fits beside the mode bits of a measure
        // spec, so with AT_MOST the grid takes the full height of all its rows.
        int heightMeasureSpec_custom = MeasureSpec.makeMeasureSpec(
                Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec_custom);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            // Move events are consumed without being dispatched, so the grid never scrolls itself,
            // while down and up events still pass through for taps.
            case MotionEvent.ACTION_MOVE:
                return true;
        }
        return super.dispatchTouchEvent(motionEvent);
    }
}
