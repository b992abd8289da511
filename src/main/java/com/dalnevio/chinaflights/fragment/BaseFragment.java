/*
 * Base for the app's fragments: onCreateView stores the host activity in the activity field and
 * leaves building the view to createView, and after the activity is created, initViews runs as an
 * optional hook.
 */
package com.dalnevio.chinaflights.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BaseFragment extends Fragment {

    protected Activity activity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.activity = getActivity();
        return createView();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    protected abstract View createView();

    protected void initViews() {

    }
}
