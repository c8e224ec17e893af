/*
 * Supplies three pages to a view pager, with page 0 a DetailAccountActivity_1 and pages 1 and 2
 * AppleFragment instances. Each fragment gets its 1-based page number under "current_page", so
 * position 2 carries 3.
 */
package com.mitedor.gazovikandroid;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter { 
	 
    final int PAGE_COUNT = 3;
 
    public MyFragmentPagerAdapter(FragmentManager fm) { 
        super(fm);
    } 
 
    @Override 
    public Fragment getItem(int arg0) {

    	// Any position outside 0 to 2 leaves this null, and null is returned.
    	Fragment fragment = null;
         Bundle data = new Bundle();
         switch(arg0){
         case 0: 
         	fragment = new DetailAccountActivity_1();
            data.putInt("current_page", arg0+1);
            fragment.setArguments(data);
            break;
         case 1:
            fragment = new AppleFragment();
            data.putInt("current_page", arg0+1);
            fragment.setArguments(data);
            break;
         case 2:
            fragment = new AppleFragment();
            data.putInt("current_page", arg0+1);
            fragment.setArguments(data);
            break;
         }
         return fragment;
     } 
 
    @Override 
    public int getCount() { 
        // Must match the number of cases handled in getItem.
        return PAGE_COUNT; 
    } 
 
}
