/*
 * Builds the About screen: createView inflates the layout, sets the title and a version line taken
 * from the package manager, and makes the second text open the ContactUS screen with a slide
 * transition.
 */
package com.dalnevio.chinaflights.fragment.page;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.activity.ContactUS;
import com.dalnevio.chinaflights.fragment.BaseFragment;

public class AboutUsFragment extends BaseFragment implements View.OnClickListener {

	@Override
	protected View createView() {
		View view = View.inflate(activity, R.layout.fragment_about_us, null);
		TextView textView = (TextView) view.findViewById(R.id.tv_text2);
		textView.setOnClickListener(this);
		((TextView) view.findViewById(R.id.tv_title_content)).setText("About Us");
        ((TextView) view.findViewById(R.id.tv_text1)).setText("Version:" + getVersionName());
		
		return view;
	}
	
	 /**
	  * Reads versionName of this app's own package; if the package manager throws
	  * NameNotFoundException, the initial value is returned and the label shows only the
	  * "Version:" prefix.
	  */
	 private String getVersionName(){
        String versionName = "";
        try{
                PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                versionName= pi.versionName;
        }catch (PackageManager.NameNotFoundException e){
        }return versionName;
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_text2:
			startActivity(new Intent(activity, ContactUS.class));
			// The transition override comes right after startActivity so that it applies to this
			// launch.
			getActivity().overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;

		default:
			break;
		}
	}
}
