/*
 * Shows one account as three tabs (general, objects, notes), each hosted as a child activity, with
 * buttons to step to the next or previous account. The selected account is shared through static
 * fields of ListAccountsActivity: cursor c, list accounts, Pos and uid. The buttons move Pos with
 * wrap-around, then start a new ViewInfoAccount. processExtraData rebuilds the tabs on creation
 * and on each new intent, keeping the open tab. Swipe handlers move one tab left or right with
 * slide animations, and an OK activity result is passed to the live DetailAccountActivity.
 */
package com.mitedor.gazovikandroid;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Random;

@SuppressWarnings("deprecation")
public class ViewInfoAccount extends TabActivity {

	private TabHost lowestLayout;
	
	/**
	 * Log tag used by the swipe handlers.
	 */
	static final String logTag = "ActivitySwipeDetector";
	private float downX, downY, upX, upY;
	static final int MIN_DISTANCE = 100;
	
	/**
	 * Loaded again on each swipe rather than in onCreate.
	 */
	Animation mRightInAnimation, mRightOutAnimation, mLeftInAnimation, mLeftOutAnimation;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
        Log.v("onCreate", String.format("Creating with ViewInfoAccount"));
		setContentView(R.layout.view_account);
	    Log.v("onCreate", String.format("SetContentView with ViewInfoAccount"));
	    
	    // Keeps the soft keyboard hidden and the screen on while this activity is shown.
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		processExtraData();
        
        
        Button btnNext = (Button) findViewById(R.id.btnNextAccount);
        btnNext.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
        	  // Without SOAP the account comes from the shared cursor c; with SOAP it comes from
        	  // the accounts list view.
        	  if (DBAndroidActivity.SOAP == false){
  				// The cursor is first moved to Pos so the step is relative to the account shown.
  				ListAccountsActivity.c.moveToPosition(ListAccountsActivity.Pos);
  				// Wraps around: with 5 rows and Pos 4, moveToNext fails and the cursor goes to row
  				// 0.
  				if (ListAccountsActivity.c.moveToNext() == false){
  					ListAccountsActivity.c.moveToFirst();
  				}
  				
  				ListAccountsActivity.uid = Integer.parseInt(ListAccountsActivity.c.getString(ListAccountsActivity.c.getColumnIndex("_id")));
  				
  				Intent i = new Intent(ViewInfoAccount.this, ViewInfoAccount.class);
  				// Pos is saved so the next click continues from this account.
  				ListAccountsActivity.Pos = ListAccountsActivity.c.getPosition();
  				
    	        // Transitions are turned off and this activity finished before its replacement
    	        // starts, so the swap looks instant and does not add to the back stack.
    	        overridePendingTransition(0, 0);
    	        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	        finish();
    	        overridePendingTransition(0, 0);
    	        startActivity(i);
        	  }else{
            	// Wraps the index by hand: with k = 5 and Pos 4, Pos becomes 0; otherwise it grows
            	// by one.
            	int k = ListAccountsActivity.accounts.getCount();

    			if (k - 1 == ListAccountsActivity.Pos)
    				ListAccountsActivity.Pos = 0;
    			else
    				ListAccountsActivity.Pos++;

           	  	// Each item is a map from column name to string; its "_id" value becomes uid.
           	  	HashMap<String, String> m = (HashMap<String, String>) ListAccountsActivity.accounts.getItemAtPosition(ListAccountsActivity.Pos);
        	  	ListAccountsActivity.uid = Integer.parseInt(m.get("_id"));
  				Intent i = new Intent(ViewInfoAccount.this, ViewInfoAccount.class);
    			// In this branch the new instance starts without finishing this one.
    			startActivity(i);
        	  }
          }
        });
        
        Button btnPrev = (Button) findViewById(R.id.btnPrevAccount);

        btnPrev.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
      	   	if (DBAndroidActivity.SOAP == false){
  				ListAccountsActivity.c.moveToPosition(ListAccountsActivity.Pos);
  				// Before row 0 moveToPrevious fails and the cursor wraps to the last row.
  				if (ListAccountsActivity.c.moveToPrevious() == false){
  					ListAccountsActivity.c.moveToLast();
  				}
  				
  				ListAccountsActivity.uid = Integer.parseInt(ListAccountsActivity.c.getString(ListAccountsActivity.c.getColumnIndex("_id")));
  				
  				Intent i = new Intent(ViewInfoAccount.this, ViewInfoAccount.class);
  				ListAccountsActivity.Pos = ListAccountsActivity.c.getPosition();
  				
    	        overridePendingTransition(0, 0);
    	        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    	        finish();
    	        overridePendingTransition(0, 0);
    	        startActivity(i);
        	  }else{
            	int k = ListAccountsActivity.accounts.getCount();

            	// With k = 5, Pos 0 becomes 4; otherwise it drops by one.
            	if (ListAccountsActivity.Pos == 0)
    				ListAccountsActivity.Pos = k -1;
    			else
    				ListAccountsActivity.Pos--;

    			HashMap<String, String> m = (HashMap<String, String>) ListAccountsActivity.accounts.getItemAtPosition(ListAccountsActivity.Pos);
        	  	ListAccountsActivity.uid = Integer.parseInt(m.get("_id"));
  				Intent i = new Intent(ViewInfoAccount.this, ViewInfoAccount.class);
    			startActivity(i);
            }
          }
        });
	}

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the new intent, then the tabs are rebuilt
        // for it.
        setIntent(intent);
        processExtraData();
    }

    public void showToastFromBackground(final String message) {
        // Posting to the UI thread lets a background thread show the toast.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }	
	@Override
	public void onBackPressed() {
		Log.v("onBackPressed", String.format("Back pressed from ViewInfo"));
		super.onBackPressed();
	}
    @Override
    public void onPause(){
    	// The animation is set before super.onPause when ANIMATION_MENU is on.
    	if (DBAndroidActivity.ANIMATION_MENU == true)
        	overridePendingTransition(R.anim.anim3, R.anim.anim4);
    	super.onPause();
    }	

    /**
     * Set by each processExtraData call. getMyTabHost returns the value last stored, or null
     * before any build.
     */
    private static TabHost tabHost;
    public static TabHost getMyTabHost() {
        return tabHost;
    }

	void processExtraData(){
        // Random suffixes give each rebuild new tab tags, such as "general" followed by a random
        // int.
        Random                 r = new Random();
        Resources            res = getResources(); 
        TabHost.TabSpec     spec;      
        
        tabHost = getTabHost();  // The activity TabHost
	    
        // The open tab index is saved, and the host hidden while its tabs are cleared and added
        // again.
        int c_tab = tabHost.getCurrentTab();
	    tabHost.setCurrentTab(0);
	    tabHost.setVisibility(TabHost.GONE);
	    tabHost.clearAllTabs();
	    
        Intent intent = null;
		// Each tab's content is an intent that starts a child activity.
		intent = new Intent().setClass(this, DetailAccountActivity.class);
					
		spec = tabHost.newTabSpec("general" + r.nextInt());
		spec.setIndicator(res.getString(R.string.tab_general), res.getDrawable(R.drawable.ic_tab_general));
		spec.setContent(intent);
		tabHost.addTab(spec);
			
		intent = new Intent().setClass(this, ObjectsAccountActivity.class);	
					
		spec = tabHost.newTabSpec("objects" + r.nextInt());
		spec.setIndicator(res.getString(R.string.tab_objects), res.getDrawable(R.drawable.ic_tab_objects));
		spec.setContent(intent);
			
		tabHost.addTab(spec);
			
		intent = new Intent().setClass(this, NotesActivity.class);	
					
		spec = tabHost.newTabSpec("notes" + r.nextInt());
		spec.setIndicator(res.getString(R.string.tab_notes), res.getDrawable(R.drawable.ic_tab_notes));
		spec.setContent(intent);			
		tabHost.addTab(spec);
			
        // Restores the saved index, so a user on notes (index 2) stays on notes after moving to
        // another account.
        tabHost.setCurrentTab(c_tab);
        tabHost.setVisibility(TabHost.VISIBLE);
	}
   /**
    * Loads all four slide animations, moves to the next tab index, then slides the new view in
    * from the right and the old one out.
    */
   public void onRightToLeftSwipe(){
          Log.i(logTag, "RightToLeftSwipe!");
          mRightInAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_right_in);
          mRightOutAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_right_out);
          mLeftInAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_in);
          mLeftOutAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);
          
         View currentView;
         boolean rightToLeft = true;
         int currentTab = getTabHost().getCurrentTab();
         int tabCount  = getTabWidget().getTabCount();
         
         currentTab++;
         
         currentView = getTabHost().getCurrentView();
         getTabHost().setCurrentTab(currentTab);
         View newView = getTabHost().getCurrentView(); 
                        newView.startAnimation((rightToLeft)?mRightInAnimation:mLeftInAnimation);
                        currentView.startAnimation((rightToLeft)?mRightOutAnimation:mLeftOutAnimation);
    }
     
          /**
           * Moves one tab to the left, sliding the new view in from the left while the old one
           * slides out. It loads the two animations it uses.
           */
          public void onLeftToRightSwipe(){
          Log.i(logTag, "LeftToRightSwipe!");
          mLeftInAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_in);
          mLeftOutAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.slide_left_out);

          boolean rightToLeft = false;
          int currentTab = getTabHost().getCurrentTab();
          int tabCount  = getTabWidget().getTabCount();
          
          currentTab--;
          
          // The old view is captured before the switch so both views can be animated.
          View currentView = getTabHost().getCurrentView();
          getTabHost().setCurrentTab(currentTab);
          View newView = getTabHost().getCurrentView();
          
          {
                newView.startAnimation((rightToLeft)?mRightInAnimation:mLeftInAnimation);
                currentView.startAnimation((rightToLeft)?mRightOutAnimation:mLeftOutAnimation);
          }
     
}

/**
 * Vertical swipes only write a log line.
 */
public void onTopToBottomSwipe() {
          Log.i(logTag, "onTopToBottomSwipe!");
        }
     
        public void onBottomToTopSwipe() {
          Log.i(logTag, "onBottomToTopSwipe!");
        }
	
		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Logs the result code; the request code is not checked.
			Log.i("MakeMachine", "resultCode: " + resultCode);
			Activity a;
			
			// On OK the photo result goes to the live DetailAccountActivity, if one exists.
			switch (resultCode) {
				// Result codes other than canceled and OK pass through the switch with no effect.
				case RESULT_CANCELED:
					Log.i("MakeMachine", "User cancelled");
					break;
	
				case RESULT_OK:
					// DetailAccountActivity.instance is static; when it is null the result is
					// dropped.
					a = DetailAccountActivity.instance;
					if (a != null) {
						((DetailAccountActivity)a).onPhotoTaken();						
					}
					break;
			}
		}
}
