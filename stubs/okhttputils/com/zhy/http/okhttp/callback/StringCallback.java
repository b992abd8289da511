/*
 * Stand-in for okhttputils' StringCallback (com.zhy:okhttputils, which no registry here serves):
 * only the two callbacks that the app overrides. Both run on the main thread.
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    public abstract void onResponse(String response, int id);

    public abstract void onError(Call call, Exception e, int id);
}
