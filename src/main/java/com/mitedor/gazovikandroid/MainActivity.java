package com.mitedor.gazovikandroid;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;

/**
 * The pages of MyFragmentPagerAdapter in a ViewPager, opened from the main menu.
 */
public class MainActivity extends FragmentActivity {
	private static final String PAGER_ID = "pager_id";
	private int pagerId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The pages' fragments are restored into the pager's id, so a recreated activity keeps
		// the id it had. ViewCompat because View.generateViewId needs API 17.
		if (savedInstanceState != null)
			pagerId = savedInstanceState.getInt(PAGER_ID);
		if (pagerId == 0)
			pagerId = ViewCompat.generateViewId();
		ViewPager pager = new ViewPager(this);
		pager.setId(pagerId);
		pager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
		setContentView(pager);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(PAGER_ID, pagerId);
	}
}
