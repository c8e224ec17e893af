/*
 * Shows a list of report dates from the local database with a count per date. It follows the same
 * path as the track list. onCreate sizes two header labels and starts MyTask, whose worker thread
 * fills the static cursor c from getReportDates(). When the task completes on the UI thread, it
 * wraps c in MySimpleCursorAdapter. In SOAP mode no query runs and the list stays empty. Tapping a
 * row only records its position and raw DateReport value in the static Pos and tid; no other
 * screen is opened.
 */
package com.mitedor.gazovikandroid;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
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

public class ListReport extends ListActivity {

	/**
	 * Static list view and cursor; c is set on the worker thread and read on the UI thread after
	 * the load finishes.
	 */
	public static ListView reports;
	public static Cursor c = null;
	ProgressDialog progress1;
	static int uid;
	static String tid;
	String result = "";
	static protected int Pos = 0;
	private String TAG = "Gazovik ListReport";
	protected View selectedView;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
		// Cleared so a cursor left by an earlier instance is not reused before MyTask sets it.
		c = null;
		setContentView(R.layout.report_list);
		
		TextView TitleDateReport = (TextView)findViewById(R.id.TitleDateReport);
		TextView TitleIndicationCount = (TextView)findViewById(R.id.TitleIndicationCount);
		
		TitleDateReport.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		TitleIndicationCount.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		
		// Keeps the screen on while this list is visible.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  

		reports = (ListView) this.findViewById(android.R.id.list);
		
		progress1 = new ProgressDialog(this);
		progress1.setMessage(getResources().getString(R.string.progress_load));
		new MyTask(progress1).execute();
	} 
	void processExtraData(){
		
		if (!DBAndroidActivity.SOAP) {
			c = DBAndroidActivity.db.getReportDates();
			// getCount() makes the query run here on the worker thread instead of during the first
			// draw.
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
			// The adapter returns its cursor moved to the tapped row; unlike the track list, the
			// date is stored without reformatting.
			Cursor cc = (Cursor)this.getListAdapter().getItem(position);
			if (cc != null) 
				tid = cc.getString(cc.getColumnIndex("DateReport"));
		}
		System.out.println("tid=:"+tid);
	} 
	
	@Override
	public void onResume(){

		Log.v("Resuming", String.format("Resuming with report"));
		
		super.onResume();
	} 
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if(DBAndroidActivity.ANIMATION_MENU)
			overridePendingTransition(R.anim.anim3, R.anim.anim4);
	}
	
	 // MyTask - Asyncronius class for loading data to lists
	public class 
    MyTask extends AsyncTask <Void, Void, Void>{
		/**
		 * Shown before the query and dismissed once the adapter is set, each time on the UI
		 * thread.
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
			// Column names and row view ids for the base adapter; getView below binds the views
			// itself.
			String[] users = new String[] { "DateReport", "IndicationsCount" };
			int[] t = new int[] {R.id.DateReport, R.id.IndicationsCountReport};
			
			if (!DBAndroidActivity.SOAP) {

				ListAdapter adapter = new MySimpleCursorAdapter(getBaseContext(), R.layout.rowreport, c, users, t);
				
				System.out.println("listreport End");
				setListAdapter(adapter);
			}
			// Dismissed even when SOAP is set and no adapter was created.
			progress.dismiss();
		}
	}
	
	/**
	 * Map-based row adapter that binds only each map's DateReport value, unformatted, to its row.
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

			// Only a new row is inflated and has its date view cached in a ViewHolder tag;
			// recycled rows reuse the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout,  null);
				viewHolder = new ViewHolder();
				
				viewHolder.name1 = (TextView)convertView.findViewById(R.id.DateReport);
				viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			name1 = o.get("DateReport");
			viewHolder.name1.setText(name1);
			
			return convertView;
		}

		private final class ViewHolder {
			public TextView name1;
			public TextView name2;
			public TextView name3;
		}
	}
	
	/**
	 * Cursor adapter for report rows that moves the cursor to each requested row before reading
	 * it.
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
		  mIdIndex = mCursor.getColumnIndex("DateReport");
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
		// The cursor is moved only when not already on the row; if moveToPosition fails the row is
		// not bound and convertView is returned as passed in.
		if (mCursor.getPosition() != position) {
			T = mCursor.moveToPosition(position);
		}   
		if (T) {
			ViewHolder viewHolder;
			String name1;
			String name2;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout,  null);
				viewHolder = new ViewHolder();
				
				viewHolder.name1 = (TextView)convertView.findViewById(R.id.DateReport);
				viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name2 = (TextView)convertView.findViewById(R.id.IndicationsCountReport);
				viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			// Columns are read by index, 1 for the date and 5 for the indication count, matching
			// the column order from getReportDates().
			name1 = mCursor.getString(1);
            
    		// The same pattern in and out pads day and month to two digits; on a parse failure
    		// name1 keeps the raw column text rather than going blank.
    		SimpleDateFormat formater = new SimpleDateFormat("dd.MM.yyyy"); 
    		  try {
    		      Date date = formater.parse(name1);
    		      SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
    		      name1 = postFormater.format(date);
    		  }
    		  catch (ParseException e) {
    			  e.printStackTrace();
    	      }
			name2 = mCursor.getString(5);
			
			viewHolder.name1.setText(name1);
			viewHolder.name2.setText(name2);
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
