/*
 * Shows the objects registered under the account chosen in ListAccountsActivity, one row per
 * object with its type name, object name and serial. onCreate sizes the header labels, then
 * processExtraData loads the rows: from the local database as a cursor, or, when
 * DBAndroidActivity.SOAP is set, by running the SQL text from getBOSQL through RunQuery and
 * parsing the XML reply into maps. Both branches bind the same three keys into the same row
 * layout. The header's account and name are copied from DetailAccountActivity's static text views,
 * so that screen must have been built first. A new intent whose load_data extra is "1" repeats the
 * load.
 */
package com.mitedor.gazovikandroid;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ObjectsAccountActivity extends ListActivity {
	/**
	 * Static, so these hold the list view and cursor of the most recently created instance.
	 */
	public static ListView  accounts;
	/**
	 * Set only in local-database mode; it stays null when rows come from the SOAP branch.
	 */
	public static Cursor c;
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.objects_account);
        // Keeps the screen on while the list is shown. The header labels after this are sized in
        // raw pixels from FontSize, and the three object headers are five pixels smaller, so a
        // FontSize of 20 gives 15.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        ((TextView) findViewById(R.id.Account)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
        ((TextView) findViewById(R.id.FIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
        ((TextView) findViewById(R.id.TypeObj)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize-5);
        ((TextView) findViewById(R.id.ObjectName)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize-5);
        ((TextView) findViewById(R.id.SerialObject)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize-5);        
        
        // Cleared before loading, so in SOAP mode the static field does not keep a cursor from an
        // earlier instance.
        c = null;
        
        // ListActivity expects its list to carry the id android.R.id.list, and this is the view
        // the adapter fills.
        accounts = (ListView)findViewById(android.R.id.list);
        
        processExtraData();
    }

    
    @Override
    protected void onDestroy() {
	    super.onDestroy();
    }
    
    public void processExtraData(){
    	
    	// from and to pair up by index: each key or column in from is written into the TextView at
    	// the same position in to.
    	String[] from = new String[] {"TypeObjectName", "ObjectName", "Serial" };
    	int[] to = new int[] { R.id.TYPEOBJECTNAME, R.id.OBJECTNAME, R.id.SERIAL };
    	
    	ArrayList<HashMap<String, String>> mylist    = new ArrayList<HashMap<String, String>>();
    	
    	// Local mode: getBO returns a cursor for the account, and startManagingCursor ties the
    	// cursor's lifecycle to this activity.
    	if(!DBAndroidActivity.SOAP){
        	c = DBAndroidActivity.db.getBO(ListAccountsActivity.uid);
    		startManagingCursor(c);
    	}else{
    		// SOAP mode: the same query is built as SQL text and run remotely. Each Table element
    		// in the XML reply is read as one row.
    		String query = DBAndroidActivity.db.getBOSQL(ListAccountsActivity.uid);
    		Document doc = XMLfunctions.XMLfromString(DBAndroidActivity.RunQuery(query));
			NodeList nodes = doc.getElementsByTagName("Table");
			
	        // Each Table element becomes one row.
	        for (int i = 0; i < nodes.getLength(); i++) {
		        HashMap<String, String> map = new HashMap<String, String>();
		        Element e = (Element) nodes.item(i);
		        map.put("TypeObjectName", XMLfunctions.getValue(e, "TypeObjectName"));
		        map.put("ObjectName", XMLfunctions.getValue(e, "ObjectName"));
		        map.put("Serial", XMLfunctions.getValue(e, "Serial"));
		       
		        mylist.add(map);
	        }
    	}
    	
    	// The adapter is rebuilt on every call, so a reload from onNewIntent replaces the previous
    	// adapter instead of updating it.
    	adapter = null;
    	
    	if(!DBAndroidActivity.SOAP){
    		// Text sizes are set inside getView because recycled rows also pass through it, which
    		// keeps every visible row at FontSize.
    		adapter = new SimpleCursorAdapter(this, R.layout.row_bo, c, from, to){
    			@Override
    	        public View getView(int position, View convertView, ViewGroup parent) {
    	            View row = super.getView(position, convertView, parent);
    	 
    	            TextView tv1;   
    	            tv1 = (TextView) row.findViewById(R.id.TYPEOBJECTNAME);
    	            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    	            tv1 = (TextView) row.findViewById(R.id.OBJECTNAME);
    	            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    	            tv1 = (TextView) row.findViewById(R.id.SERIAL);
    	            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    	            
    	            return row;
    	        }
    	    };
    	    setListAdapter(adapter);
    	}else{
    		// Uses the same row layout and sizing as the cursor branch, but takes its rows from
    		// the parsed list of maps.
    		adapter = new SimpleAdapter(this, mylist, R.layout.row_bo, from, to){
    			@Override
    	        public View getView(int position, View convertView, ViewGroup parent) {
    	            View row = super.getView(position, convertView, parent);
    	 
    	            TextView tv1;   
    	            tv1 = (TextView) row.findViewById(R.id.TYPEOBJECTNAME);
    	            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    	            tv1 = (TextView) row.findViewById(R.id.OBJECTNAME);
    	            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    	            tv1 = (TextView) row.findViewById(R.id.SERIAL);
    	            tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    	            
    	            return row;
    	        }
    	    };
    	    setListAdapter(adapter);
    	}
  
    	TextView objAccount;
    	TextView objFIO;
    	
    	objAccount = (TextView) findViewById(R.id.Account);
    	objFIO = (TextView) findViewById(R.id.FIO);
    	
    	// Reads DetailAccountActivity's static views, which must be non-null here, so that
    	// activity must have been shown earlier.
    	objAccount.setText(DetailAccountActivity.tvAccount.getText());
    	objFIO.setText(DetailAccountActivity.tvFIO.getText());
    }
  
    
    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		 setIntent(intent);
		 
		 // Reloads only when the new intent's load_data extra is exactly "1". Any other value, or
		 // no extra, only replaces the stored intent.
		 if ("1".equals(getIntent().getStringExtra("load_data"))) 
		 {
			 processExtraData();
		 }
	}
    
    /**
     * Cursor adapter that binds cursor columns 7, 9 and 25, by fixed position, into the three row
     * fields. It reuses each inflated row through a ViewHolder tag and tracks one selected
     * position.
     */
    class MySimpleCursorAdapter extends SimpleCursorAdapter {
    	private final Context mContext;
    	private final int mLayout;
    	private final Cursor mCursor;
    	private final int mIdIndex;
    	private final LayoutInflater mLayoutInflater;

	    /**
	     * -1 means no row is selected.
	     */
	    private int selectedPos = -1;

    	public MySimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {

    		super(context, layout, c, from, to);
    		mContext = context;
    		mLayout = layout;
    		mCursor = c;
    		// getColumnIndex returns -1 when the cursor has no "_id" column.
    		mIdIndex = mCursor.getColumnIndex("_id");
    		mLayoutInflater = LayoutInflater.from(mContext);
    		}

	    public int getSelectedPosition() {
	        return selectedPos;
	    }

	    public void setSelectedPosition(int pos){
	        selectedPos = pos;
	        // Inform the view of this change
	        notifyDataSetChanged();
	    }

    	/**
    	* Populate new items in the list.
    	*/
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = convertView;
    		// If the cursor cannot move to the position, convertView is returned unchanged, and it
    		// may be null.
    		if(mCursor.moveToPosition(position)){
    		// A new row is inflated, sized and given a holder once. A recycled row keeps its
    		// holder in the tag, so the id lookups are skipped.
    		if (convertView == null) {
    			view = mLayoutInflater.inflate(mLayout, null);
    			final ViewHolder holder = new ViewHolder();
    			holder.name1 = (TextView) view.findViewById(R.id.TYPEOBJECTNAME);
    			holder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    			holder.name2 = (TextView) view.findViewById(R.id.OBJECTNAME);
    			holder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    			holder.name3 = (TextView) view.findViewById(R.id.SERIAL);
    			holder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
    			
    			view.setTag(holder);
    		} else {
    			view = convertView;
    		}
    		final ViewHolder holder = (ViewHolder) view.getTag();
    		
    		// These indices depend on the column order of the cursor passed in, not on column
    		// names.
    		final String name1 = mCursor.getString(7);
    		
    		final String name2 = mCursor.getString(9);
    		final String name3 = mCursor.getString(25);
    		
    		holder.name1.setText(name1);
    		holder.name2.setText(name2);
    		holder.name3.setText(name3);
    		}
    		return view;
    		}


    	private final class ViewHolder {
    		public TextView name1;
    		public TextView name2;
    		public TextView name3;
    		public TextView name4;
    		}
}


	/**
	 * The adapter most recently installed by processExtraData.
	 */
	ListAdapter adapter;
	
}
