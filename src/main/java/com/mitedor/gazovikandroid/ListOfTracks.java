/*
 * Shows a list of tracks loaded from the local database. onCreate sizes the header labels, then
 * starts MyTask. MyTask shows a progress dialog and fills the static cursor c through
 * processExtraData on a worker thread. Back on the UI thread, it wraps c in MySimpleCursorAdapter
 * so the list draws one row per track. When DBAndroidActivity.SOAP is set, nothing is queried and
 * no adapter is set, so the list stays empty. Tapping a row stores its position and normalized
 * date in the static fields Pos and tid and opens the Osm activity, and onDestroy closes the
 * cursor.
 */
package com.mitedor.gazovikandroid;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListOfTracks extends ListActivity {

	/**
	 * Static, so the list view and cursor outlive this instance and are reachable without a
	 * reference to it; c is written on the worker thread and read on the UI thread after the load.
	 */
	public static ListView tracks;
	public static Cursor c = null;
	ProgressDialog progress1;
	static int uid;
	/**
	 * Date of the last tapped track, kept static so it is still set once Osm starts; in SOAP mode
	 * it keeps whatever value it had before.
	 */
	static String tid;
	String result = "";
	/**
	 * Position of the last tapped row.
	 */
	static protected int Pos = 0;
	private String TAG = "Gazovik ListsTracks";
	protected View selectedView;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Cleared so a cursor left in the static field by an earlier instance is not reused;
		// MyTask sets it anew.
		c = null;
		setContentView(R.layout.tracks_list);
		
		TextView TitleDateTrack = (TextView)findViewById(R.id.TitleDateTrack);
		TextView TitleHours = (TextView)findViewById(R.id.TitleHours);
		TextView TitleMinutes = (TextView)findViewById(R.id.TitleMinutes);
		TextView TQuantity = (TextView)findViewById(R.id.TQuantity);
		TextView WorkHours = (TextView)findViewById(R.id.WorkHours);

		// Header text sizes are set in raw pixels from DBAndroidActivity.FontSize, the same unit
		// and value the row views get in the adapters.
		TitleDateTrack.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		TitleHours.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		TitleMinutes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		TQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		WorkHours.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		
		// Keeps the screen on for as long as this window is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  

		tracks = (ListView) this.findViewById(android.R.id.list);
		
		progress1 = new ProgressDialog(this);
		progress1.setMessage(getResources().getString(R.string.progress_load));
		// The load starts only after the dialog exists, since MyTask shows and dismisses that same
		// dialog.
		new MyTask(progress1).execute();
	} 
	/**
	 * Called from doInBackground, so it runs on the AsyncTask worker thread.
	 */
	void processExtraData(){
		
		if (!DBAndroidActivity.SOAP) {
			c = DBAndroidActivity.db.getTracks();
			// Calling getCount() makes the cursor run its query here, off the UI thread, rather
			// than when the list first draws its rows.
			c.getCount();
		}
	}

	@Override
	protected void onDestroy() {	
		// A load still running finds its dialog already closed, and dismiss() then does nothing.
		progress1.dismiss();
		if (c != null)
			c.close();
		super.onDestroy(); 
	}

	@Override 
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Pos=position;
		if (!DBAndroidActivity.SOAP) {
			// A cursor adapter returns its cursor already moved to the tapped row, so the column
			// can be read directly.
			Cursor cc = (Cursor)this.getListAdapter().getItem(position);
			if (cc != null) {    
				tid = cc.getString(cc.getColumnIndex("DateTrack"));
    			// Parsing and then formatting with the same pattern pads day and month to two
    			// digits, so a day written as 5 comes out as 05; if parsing fails, tid keeps the
    			// raw column text.
    			SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy"); 
    			  try {
    		      Date date = formater.parse(tid);
    		      SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
    		      tid = postFormater.format(date);
    			  }
    			  catch (ParseException e) {
    				  e.printStackTrace();
    		      }
			}
		}
		System.out.println("tid=:"+tid);
		// The intent carries no extras; the chosen track reaches the next screen only through the
		// static tid and Pos.
		final Intent intent = new Intent(this, Osm.class);
		startActivity(intent);
		
		// Custom transitions apply only when ANIMATION_MENU is set, and must follow startActivity
		// to take effect.
		if(DBAndroidActivity.ANIMATION_MENU)
			overridePendingTransition(R.anim.anim1, R.anim.anim2);
	} 
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Placed after super.onBackPressed() so the closing transition replaces the default one.
		if(DBAndroidActivity.ANIMATION_MENU)
			overridePendingTransition(R.anim.anim3, R.anim.anim4);
	}
	
	@Override
	public void onResume(){

		Log.v("Resuming", String.format("Resuming with lists of tracks"));
		
		super.onResume();
	} 
 // MyTask - Asyncronius class for loading data to lists
	public class 
    MyTask extends AsyncTask <Void, Void, Void>{
		/**
		 * The dialog is shown in onPreExecute and dismissed in onPostExecute, both on the UI
		 * thread, with only doInBackground running off it.
		 */
		private ProgressDialog progress;

		public
		MyTask(ProgressDialog progress){
			
			this.progress = progress;
		}

		@Override
		public void
		onPreExecute(){
		
			progress.show();
		}
	
		@Override
		public Void
		doInBackground(Void... unused){
		
			processExtraData();
			return (null);
		}

		@Override
		public void
		onPostExecute(Void unused){
			// Column names and matching row view ids for the base adapter; getView below binds the
			// views itself.
			String[] users = new String[] { "DateTrack", "Hours", "Minutes", "Quantity" };
			int[] t = new int[] {R.id.DateTrack, R.id.Hours, R.id.Minutes, R.id.Quantity};
			
			if (!DBAndroidActivity.SOAP) {
				
				  // Built here on the UI thread because c is only ready once doInBackground has
				  // returned.
				  ListAdapter adapter = new MySimpleCursorAdapter(getBaseContext(), R.layout.rowtracks, c, users, t);
				
				System.out.println("listTrack End");
				setListAdapter(adapter);
			}
			// Dismissed whether or not an adapter was set.
			progress.dismiss();
		}
	}
	
	/**
	 * List-of-maps variant of the row adapter: each map holds the row's strings under DateTrack,
	 * Hours, Minutes and Quantity.
	 */
	class MySimpleAdapter extends SimpleAdapter 
	{
		private ArrayList<HashMap<String, String>>  mAllData;
		private final Context mContext;
		private final int mLayout;
		private final LayoutInflater mLayoutInflater;
		/**
		 * -1 means no row is selected; setSelectedPosition redraws the list after a change.
		 */
		private int selectedPos = -1;	
		
		public MySimpleAdapter(Context context,	
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			
			  super(context, data, resource, from, to);
			  mContext = context;
			  mLayout = resource;
			  // The cast requires the caller to pass an ArrayList of HashMaps with String values.
			  mAllData = (ArrayList<HashMap<String, String>>) data;
			  mLayoutInflater = LayoutInflater.from(mContext);
		}
		
		public int getSelectedPosition() {
	        return selectedPos;
	    }

	    public void setSelectedPosition(int pos) {
	        selectedPos = pos;
	        // inform the view of this change
	        notifyDataSetChanged();
	    }
	    
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> o = mAllData.get(position);
			ViewHolder viewHolder;
			String name1;
			String name2;
			String name3;
			String name4;

			// A new row is inflated and its text views cached in a ViewHolder tag only once;
			// recycled rows reuse the tag and skip the lookups.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout,  null);
				viewHolder = new ViewHolder();
				
				viewHolder.name1 = (TextView)convertView.findViewById(R.id.DateTrack);
				viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name2 = (TextView)convertView.findViewById(R.id.Hours);
				viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name3 = (TextView)convertView.findViewById(R.id.Minutes);
				viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name4 = (TextView)convertView.findViewById(R.id.Quantity);
				viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			name1 = o.get("DateTrack");
			// Stays empty when the date fails to parse, so such a row shows a blank date.
			String newDateStr = "";
    		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy"); 
			  try {
			      Date date = formater.parse(name1);
			      SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
			      newDateStr = postFormater.format(date);
			  }
			  catch (ParseException e) {
				  e.printStackTrace();
		      }
			name2 = o.get("Hours");
			name3 = o.get("Minutes");
			name4 = o.get("Quantity");

			viewHolder.name1.setText(newDateStr);
			viewHolder.name2.setText(name2);
			viewHolder.name3.setText(name3);
			viewHolder.name4.setText(name4);
			
		    return convertView;
		}

		private final class ViewHolder {
			public TextView name1;
			public TextView name2;
			public TextView name3;
			public TextView name4;
		}
	}	
	
	/**
	 * Cursor adapter for track rows; it keeps its own reference to the cursor and positions it for
	 * each row it draws.
	 */
	class MySimpleCursorAdapter extends SimpleCursorAdapter {
		private final Context mContext;
		private final int mLayout;
		private final LayoutInflater mLayoutInflater;
		private final Cursor mCursor;
		private final int mIdIndex;

		private int selectedPos = -1;	

		
	public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
		  super(context, layout, c, from, to);
		  mContext = context;
		  mLayout = layout;
		  mCursor = c;
		  mIdIndex = mCursor.getColumnIndex("DateTrack");
		  mLayoutInflater = LayoutInflater.from(mContext);
		 }
	
	public int getSelectedPosition() {
        return selectedPos;
    }

    public void setSelectedPosition(int pos) {
        selectedPos = pos;
        // inform the view of this change
        notifyDataSetChanged();
    }
	
	@Override
	 public View getView(int position, View convertView, ViewGroup parent) {
		boolean T = true;
		// The cursor is moved only when it is not already on the requested row; if the move fails,
		// nothing is bound and convertView is returned as passed in.
		if (mCursor.getPosition() != position) {
			T = mCursor.moveToPosition(position);
		}   
		if (T) {
			ViewHolder viewHolder;
			String name1;
			String name2;
			String name3;
			String name4;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout,  null);
				viewHolder = new ViewHolder();
				
				viewHolder.name1 = (TextView)convertView.findViewById(R.id.DateTrack);
				viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name2 = (TextView)convertView.findViewById(R.id.Hours);
				viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name3 = (TextView)convertView.findViewById(R.id.Minutes);
				viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name4 = (TextView)convertView.findViewById(R.id.Quantity);
				viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Columns are read by index, 1 for the date and 6, 7 and 8 for hours, minutes and
			// quantity, so this depends on the column order of the cursor from getTracks().
			name1 = mCursor.getString(1);
			// On a parse failure the row shows a blank date, as in MySimpleAdapter.
			String newDateStr = "";
    		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy"); 
			  try {
			      Date date = formater.parse(name1);
			      SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
			      newDateStr = postFormater.format(date);
			  }
			  catch (ParseException e) {
				  e.printStackTrace();
		      }
			name2 = mCursor.getString(6);
			name3 = mCursor.getString(7);
			name4 = mCursor.getString(8);

			viewHolder.name1.setText(newDateStr);
			viewHolder.name2.setText(name2);
			viewHolder.name3.setText(name3);
			viewHolder.name4.setText(name4);
		}
		return convertView;
	}

    private final class ViewHolder {
		public TextView name1;
		public TextView name2;
		public TextView name3;
		public TextView name4;
	}
  }
}
