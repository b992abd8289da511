/*
 * Keeps one static Toast, so a new message replaces the text on screen instead of queuing another
 * toast. Both methods center it.
 */
package com.dalnevio.chinaflights.util;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

/**
 * 复用同一个Toast实例，居中显示
 */
public class ToastHelper {
    private static Toast lastToast = null;

    public static void showShort(Context ctx, CharSequence txt) {
        if (lastToast == null) {
            lastToast = Toast.makeText(ctx, txt, Toast.LENGTH_SHORT);
        } else {
            // Only the text changes, so the duration stays the one chosen when the Toast was first
            // made.
            lastToast.setText(txt);
        }
        lastToast.setGravity(Gravity.CENTER, 0, 0);// 不靠边
        lastToast.show();
    }

    public static void showLong(Context ctx, CharSequence txt) {
        if (lastToast == null) {
            lastToast = Toast.makeText(ctx, txt, Toast.LENGTH_LONG);
        } else {
            lastToast.setText(txt);
        }
        lastToast.setGravity(Gravity.CENTER, 0, 0);
        lastToast.show();
    }
}
