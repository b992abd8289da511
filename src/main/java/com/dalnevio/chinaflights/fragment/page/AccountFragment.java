/*
 * Builds the account menu: createView inflates four rows and sends their clicks to onClick, which
 * opens bookings, travellers, contact details or the shopping cart screen, each with the same
 * right-to-left slide.
 */
package com.dalnevio.chinaflights.fragment.page;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalnevio.chinaflights.R;
import com.dalnevio.chinaflights.activity.ContactInfo;
import com.dalnevio.chinaflights.activity.MyBookings;
import com.dalnevio.chinaflights.activity.ShoppingInfo;
import com.dalnevio.chinaflights.activity.TravellerInfo;
import com.dalnevio.chinaflights.fragment.BaseFragment;
import com.dalnevio.chinaflights.util.AppUtils;

public class AccountFragment extends BaseFragment implements View.OnClickListener {

	@Override
	protected View createView() {
		View view = View.inflate(activity, R.layout.fragment_account, null);
		
		((TextView) view.findViewById(R.id.tv_title_content)).setText("My Account");
		
		// onClick matches the rows by layout id, so the ids found here and the switch cases must
		// stay in step.
		LinearLayout bookingsRow = (LinearLayout) view.findViewById(R.id.ll_first);
		LinearLayout travellersRow = (LinearLayout) view.findViewById(R.id.ll_two);
		LinearLayout contactRow = (LinearLayout) view.findViewById(R.id.ll_third);
		LinearLayout cartRow = (LinearLayout) view.findViewById(R.id.ll_four);
		
		bookingsRow.setOnClickListener(this);
		travellersRow.setOnClickListener(this);
		contactRow.setOnClickListener(this);
		cartRow.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		// Declared once for the whole switch and used only by the cart case.
		Intent intent;
		switch (v.getId()) {
		case R.id.ll_first:
			startActivity(new Intent(activity, MyBookings.class));
			// overridePendingTransition is called right after startActivity so the slide applies
			// to that launch.
			activity.overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;
		case R.id.ll_two:
			startActivity(new Intent(activity, TravellerInfo.class));
			activity.overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;
		case R.id.ll_third:
			startActivity(new Intent(activity, ContactInfo.class));
			activity.overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;
		case R.id.ll_four:
			// Only the cart path writes a config value through AppUtils and adds a requestCode
			// extra of 200 before launching; the other three rows launch plain intents.
			AppUtils.setConfigString(activity, "Shopping", "Shopping");
			intent = new Intent(activity, ShoppingInfo.class);
			intent.putExtra("requestCode", 200);
			startActivity(intent);
			activity.overridePendingTransition(R.anim.from_right_in,R.anim.to_left_out);
			break;

		default:
			break;
		}
	}

}
