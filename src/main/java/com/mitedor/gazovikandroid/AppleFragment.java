/*
 * Makes each pager page one centred TextView that shows the int argument, sized from the shared
 * DBAndroidActivity.FontSize.
 */
package com.mitedor.gazovikandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placeholder page of MyFragmentPagerAdapter: shows the 1-based number in its "current_page"
 * argument.
 */
public class AppleFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView page = new TextView(getActivity());
		page.setGravity(Gravity.CENTER);
		// COMPLEX_UNIT_PX takes FontSize as raw pixels, not scaled by screen density.
		page.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		// Without an arguments Bundle, getArguments returns null; a Bundle without the key shows
		// 0.
		page.setText(String.valueOf(getArguments().getInt("current_page", 0)));
		return page;
	}
}
