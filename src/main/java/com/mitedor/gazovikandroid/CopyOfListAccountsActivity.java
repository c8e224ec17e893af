/*
 * Shows accounts filtered by the static search settings in DBAndroidActivity, read either from the
 * local database as a cursor or, when DBAndroidActivity.SOAP is set, as an XML string returned by
 * DBAndroidActivity.RunQuery. In cursor mode MySimpleCursorAdapter binds the rows. In SOAP mode
 * each <Table> element becomes a HashMap that MySimpleAdapter binds. Tapping a row stores its _id
 * in the static uid and opens ViewInfoAccount. MyTask repeats the query through processExtraData
 * off the UI thread, leaving the new data in c or result, and then rebuilds the adapter on the UI
 * thread.
 */
package com.mitedor.gazovikandroid;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CopyOfListAccountsActivity extends ListActivity {
	/**
	 * Static, so it is shared by every instance of this activity and holds the list of the latest
	 * onCreate.
	 */
	public static ListView accounts;  
    /**
     * Cursor behind the list in database mode. It is static and reset to null at every onCreate.
     * It stays null in SOAP mode, so onDestroy then has nothing to close.
     */
    public static Cursor c=null;
    protected View selectedView;
	/**
	 * Position of the last tapped row; in SOAP mode it is also the index used to fetch that row's
	 * map.
	 */
	protected static int	Pos=0;
	/**
	 * _id of the last tapped account, parsed as an int and set before ViewInfoAccount is started.
	 */
	static int uid;
	ProgressDialog progress1;
    /**
     * XML written by processExtraData in SOAP mode and read back by MyTask.onPostExecute.
     */
    String          result ="";
    /**
     * Cursor that was in c before the last reload, kept until the new adapter is in place.
     */
    private Cursor  oldCursor;
    private String   TAG="Gazovik ListsAccounts";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      c=null;
      setContentView(R.layout.accounts_list);
      ((TextView)findViewById(R.id.TitleImg)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
      ((TextView)findViewById(R.id.TitleAccount)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
      ((TextView)findViewById(R.id.TitleFio)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
      ((TextView)findViewById(R.id.TitleFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
      ((TextView)findViewById(R.id.TitleHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
      
      // The screen stays on for as long as this window is shown.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      accounts = (ListView)findViewById(android.R.id.list);
       // This local shadows the field, so the XML fetched here is used only inside onCreate.
       String result ="";
       if (!DBAndroidActivity.SOAP){
	   c=DBAndroidActivity.db.getAccounts((int) DBAndroidActivity.idstreet, DBAndroidActivity.House, DBAndroidActivity.Flat, DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest, DBAndroidActivity.NoAndroidIndication, DBAndroidActivity.WithState,DBAndroidActivity.WithPart, DBAndroidActivity.WithPhoto, DBAndroidActivity.WithoutObhod, DBAndroidActivity.WithoutContract, DBAndroidActivity.FIO,DBAndroidActivity.SealNumber);
	   // The activity now deactivates and requeries the cursor with its lifecycle; onDestroy stops
	   // managing it before closing it.
	   startManagingCursor(c);
       } else {
    	   // The SOAP query also takes IDOperator, which the local getAccounts call does not.
    	   String  sql=DBAndroidActivity.db.getAccountsSQL((int) DBAndroidActivity.idstreet, DBAndroidActivity.House, DBAndroidActivity.Flat, DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest, DBAndroidActivity.NoAndroidIndication, DBAndroidActivity.IDOperator, DBAndroidActivity.WithState,DBAndroidActivity.WithPart, DBAndroidActivity.WithPhoto, DBAndroidActivity.WithoutObhod, DBAndroidActivity.WithoutContract,DBAndroidActivity.FIO,DBAndroidActivity.SealNumber);
           result=DBAndroidActivity.RunQuery(sql);
       }
	   String[] users=new String[]
	         {"Account","House","Flat","FIO"};
	   // Paired by index with users: Account→ACCOUNT, House→HOUSE, Flat→FLAT, FIO→FIO.
	   int[] t={R.id.ACCOUNT,R.id.HOUSE,R.id.FLAT,R.id.FIO};
	   if (DBAndroidActivity.SOAP){
		   ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		   Document doc = XMLfunctions.XMLfromString(result);
	       // Each <Table> element is one account; a response with none gives an empty list.
	       NodeList nodes = doc.getElementsByTagName("Table");
		   for (int i = 0; i < nodes.getLength(); i++) {
			     HashMap<String, String> map = new HashMap<String, String>();
			     Element e = (Element) nodes.item(i);
			     // _id is kept so onListItemClick can read it back, and Indication chooses the row
			     // icon in MySimpleAdapter.
			     map.put("_id", XMLfunctions.getValue(e, "_id"));
			     map.put("Account", XMLfunctions.getValue(e, "Account"));
			     map.put("House", XMLfunctions.getValue(e, "House"));
			     map.put("Flat", XMLfunctions.getValue(e, "Flat"));
			     map.put("FIO", XMLfunctions.getValue(e, "FIO"));
			     map.put("Indication", XMLfunctions.getValue(e, "Indication"));
			     mylist.add(map);
			    }		   
		   // Writes each value's text form into its target, treating every bound view as a
		   // TextView.
		   SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder(){

		           @Override
		           public boolean setViewValue(View view, Object data,
		                   String textRepresentation) {

		               TextView textView = (TextView) view;
		               textView.setText(textRepresentation);
		               return true;
		           }
		       };		   
	       MySimpleAdapter adapter1 = new MySimpleAdapter(this,
			        mylist,R.layout.row, users, t);
	       adapter1.setViewBinder(viewBinder);

           System.out.println("listUser End");
           setListAdapter(adapter1);
	   } else {
   	       // Its getView reads cursor columns 1 to 4 and 7 by position rather than through users.
   	       ListAdapter adapter=new MySimpleCursorAdapter(this,R.layout.row,c,users,t);
	       System.out.println("listUser End");
           setListAdapter(adapter);
	   }   
   }
    /**
     * Stopping management before close keeps the activity from requerying a closed cursor later.
     */
    protected void onDestroy() {
    if (c!=null){  
     stopManagingCursor(c);
     c.close();
    }
    super.onDestroy();
   } 
   /**
    * The animation is set after super so it applies to the transition out of this finishing
    * activity.
    */
   public void onBackPressed() {
       super.onBackPressed();
	 if (DBAndroidActivity.ANIMATION_MENU){
	       overridePendingTransition(R.anim.anim3,R.anim.anim4);
	 }
 	 
    }   
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
     super.onListItemClick(l, v, position, id);
	 Pos=position;
	 if (!DBAndroidActivity.SOAP){  
     // In cursor mode the adapter item is the cursor itself, moved to the tapped row.
     Cursor cc = 
       (Cursor) getListAdapter().getItem(position);
     // A null item leaves uid at its previous value, so the earlier account would be opened.
     if (cc!=null){
			 // parseInt throws NumberFormatException if _id is not integer text.
			 uid = Integer.parseInt(
			 cc.getString(cc.getColumnIndex("_id")));
     } 
	 } else {
		 // The item is the map built from XML. A row without _id passes null to parseInt, which
		 // throws NumberFormatException.
		 uid=Integer.parseInt(((HashMap<String, String>)l.getItemAtPosition(Pos)).get("_id"));		 
	 }
     System.out.println("uid=:"+uid);
     Intent  intent = new Intent(this,ViewInfoAccount.class);
	 startActivity(intent);
	 if (DBAndroidActivity.ANIMATION_MENU){
		     overridePendingTransition(R.anim.anim1,R.anim.anim2);
	 }
   }
   private boolean isAutoTimeEnabled() {
	   // A missing setting reads as 0 and counts as off; any positive value counts as on.
	   return Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0) > 0;
	}
   @SuppressLint("InlinedApi") 
   private boolean isAutoZoneEnabled() {	
	   return Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE, 0) > 0;
	}
   /**
    * For operators that IsAdmin rejects, turns automatic time and automatic time zone on when they
    * are off; admins keep their settings. It runs on every onResume, so a setting changed while
    * the list was hidden is switched back on return.
    */
   public void CheckAutoDate(){
       if (!DBAndroidActivity.IsAdmin(DBAndroidActivity.IDOperator)){
		   if (!isAutoTimeEnabled()) {
				Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME,
						1);
		   }
		   if (!isAutoZoneEnabled()) {
				Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME_ZONE,
						1);
		   }		   
	    }    
   }
  @Override
  public void onResume()
  {
    Log.v("Resuming", String.format("Resuming with lists"));
    super.onResume();
    CheckAutoDate();
  }
  
  @Override
  public void onPause()
  {
    Log.v("Resuming", String.format("Pausing with lists"));
    super.onPause();
  }
  
  /**
   * Runs on MyTask's background thread and only fetches. It leaves a new cursor in c or new XML in
   * result; the adapter is swapped later in onPostExecute.
   */
  void processExtraData() { 
      if (!DBAndroidActivity.SOAP){
	   // the list still reads the old cursor; onPostExecute closes it once the adapter is replaced
	   oldCursor=c;
	   c=DBAndroidActivity.db.getAccounts((int) DBAndroidActivity.idstreet, DBAndroidActivity.House, DBAndroidActivity.Flat, DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest, DBAndroidActivity.NoAndroidIndication, DBAndroidActivity.WithState,DBAndroidActivity.WithPart ,DBAndroidActivity.WithPhoto, DBAndroidActivity.WithoutObhod, DBAndroidActivity.WithoutContract, DBAndroidActivity.FIO,DBAndroidActivity.SealNumber);
	  } else {
	       String sql = DBAndroidActivity.db.getAccountsSQL((int) DBAndroidActivity.idstreet, DBAndroidActivity.House, DBAndroidActivity.Flat, DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest, DBAndroidActivity.NoAndroidIndication, DBAndroidActivity.IDOperator, DBAndroidActivity.WithState,DBAndroidActivity.WithPart, DBAndroidActivity.WithPhoto, DBAndroidActivity.WithoutObhod, DBAndroidActivity.WithoutContract,DBAndroidActivity.FIO,DBAndroidActivity.SealNumber);
	       result = DBAndroidActivity.RunQuery(sql);
      }
  }
   
   public boolean onPrepareOptionsMenu(Menu menu) {
     return super.onPrepareOptionsMenu(menu);
   }
 
   @Override 
   public boolean onCreateOptionsMenu(Menu menu) {
     // Returning true makes the inflated menu show.
     getMenuInflater().inflate(R.menu.main_colcounters, menu);  
     return true;
   }
   @Override 
   public boolean onOptionsItemSelected(MenuItem item) {
     // Any exception while starting the activity is logged and the item is still reported as
     // handled.
     try {
     switch (item.getItemId()) {
     case R.id.colcounters: {
       Intent i = new Intent(this, ComCountersActivity.class);
       startActivity(i);
   	   if (DBAndroidActivity.ANIMATION_MENU){
   	   	     overridePendingTransition(R.anim.anim1,R.anim.anim2);
   	   }
       break;
     }
     }
     } catch (Exception e){
       Log.d(TAG,"System exception: "+e.toString()); 
      }
     // Returns true for every item, including ids not matched by the switch.
     return true;
   }   
   /**
    * Reloads the list: onPreExecute shows the given dialog, doInBackground runs processExtraData,
    * and onPostExecute hides the dialog and builds a new adapter from c or result on the UI
    * thread. The dialog must be built by the caller.
    */
   public class MyTask extends AsyncTask<Void,Void,Void> {
	    private ProgressDialog progress = null;
	    public MyTask( ProgressDialog progress) {
	      this.progress = progress;
	    }
	  
	    @Override
	    public void onPreExecute() {
	      progress.show();
	    }
	  
	    @Override
	    public Void doInBackground(Void... unused) {
	      processExtraData();
	      return(null);
	    }
	  
	    @Override
	    public void onPostExecute(Void unused) {
	      progress.dismiss();
    	  if (!DBAndroidActivity.SOAP){   	        
	        // The new cursor is managed before it is handed to the adapter; the old one is
	        // released only after setListAdapter.
	        startManagingCursor(c);
    	  }
       	    String[] users=new String[]
    	             {"Account","House","Flat","FIO"};
    	       int[] t={R.id.ACCOUNT,R.id.HOUSE,R.id.FLAT,R.id.FIO};
    	       if (DBAndroidActivity.SOAP){
    		   ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
    		   Document doc = XMLfunctions.XMLfromString(result);
    	       NodeList nodes = doc.getElementsByTagName("Table");
    		   for (int i = 0; i < nodes.getLength(); i++) {
    			     HashMap<String, String> map = new HashMap<String, String>();
    			     Element e = (Element) nodes.item(i);
    			     map.put("_id", XMLfunctions.getValue(e, "_id"));
    			     map.put("Account", XMLfunctions.getValue(e, "Account"));
    			     map.put("House", XMLfunctions.getValue(e, "House"));
    			     map.put("Flat", XMLfunctions.getValue(e, "Flat"));
    			     map.put("FIO", XMLfunctions.getValue(e, "FIO"));
    			     map.put("Indication", XMLfunctions.getValue(e, "Indication"));
    			     mylist.add(map);
    			    }		   
    		   SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder(){

    		           @Override
    		           public boolean setViewValue(View view, Object data,
    		                   String textRepresentation) {

    		               TextView textView = (TextView) view;
    		               textView.setText(textRepresentation);
    		               return true;
    		           }
    		       };		   
    	       // Built with the base context rather than the activity, unlike in onCreate.
    	       MySimpleAdapter adapter1 = new MySimpleAdapter(getBaseContext(),
    			        mylist,R.layout.row, users, t);
    	       adapter1.setViewBinder(viewBinder);

               System.out.println("listUser End");
               setListAdapter(adapter1);
    	   } else {
       	       ListAdapter adapter=new MySimpleCursorAdapter(getBaseContext(),R.layout.row,c,users,t);
    	       System.out.println("listUser End");
               setListAdapter(adapter);
               if (oldCursor!=null){
                 stopManagingCursor(oldCursor);
                 oldCursor.close();
               }
    	   }   
        }
      }
// a SimpleCursorAdapter that overrides getView() and
// colors the row text when the row has a Prognoze reading
class MySimpleCursorAdapter extends SimpleCursorAdapter {

    private final Context mContext;
    private final int mLayout;
    private final Cursor mCursor;
    private final LayoutInflater mLayoutInflater;
    /**
     * -1 means no row is selected.
     */
    private int      selectedPos=-1;
    private final int mIdIndex;
	public int getSelectedPosition(){
      return selectedPos;
    }	
	public void setSelectedPosition(int pos){
      selectedPos=pos;
      // Triggers a rebind so rows can redraw for the new selection.
      notifyDataSetChanged();
	}

    public MySimpleCursorAdapter(Context context, int layout, Cursor c,String[] from, int[] to) {
        super(context, layout, c, from, to);
        mContext = context;
        mLayout = layout;
        mCursor = c;
        // Puts the cursor on the first row, so getView(0) needs no move.
        if (mCursor!=null)
            mCursor.moveToFirst();
        // Looked up once; getColumnIndex gives -1 when the cursor has no Indication column.
        mIdIndex = mCursor.getColumnIndex("Indication");
	       
        mLayoutInflater = LayoutInflater.from(mContext);

    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {

        boolean T=true;
    	// Moves only when the cursor is elsewhere. If moveToPosition fails, for a position outside
    	// the rows, nothing is bound and convertView is returned as passed.
    	if (mCursor.getPosition()!=position)    
            T=mCursor.moveToPosition(position);
        
        if (T) {
            final ViewHolder viewHolder;
            // Views are inflated and looked up once, then reused through the tag when the list
            // recycles the row.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(mLayout, null);
                viewHolder = new ViewHolder();
                viewHolder.name1 = (TextView) convertView.findViewById(R.id.ACCOUNT);
                viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                viewHolder.name2 = (TextView) convertView.findViewById(R.id.HOUSE);
                viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                viewHolder.name3 = (TextView) convertView.findViewById(R.id.FLAT);
                viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                viewHolder.name4 = (TextView) convertView.findViewById(R.id.FIO);
                viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
           
            // get data from cursor 

            String indication = mCursor.getString(mIdIndex);
            // Read by position: column 1 goes to ACCOUNT, 2 to HOUSE, 3 to FLAT and 4 to FIO.
            String name1 = mCursor.getString(1);
            String name2 = mCursor.getString(2);
            String name3 = mCursor.getString(3);
            String name4 = mCursor.getString(4);
            // Any non-null value in column 7 marks the row red and bold.
            String Prognoze = mCursor.getString(7);
        	if (Prognoze !=null){
                viewHolder.name1.setTextColor(Color.RED);
                viewHolder.name2.setTextColor(Color.RED);
                viewHolder.name3.setTextColor(Color.RED);
                viewHolder.name4.setTextColor(Color.RED);
                viewHolder.name1.setTypeface(null, Typeface.BOLD);
                viewHolder.name2.setTypeface(null, Typeface.BOLD);
                viewHolder.name3.setTypeface(null, Typeface.BOLD);
                viewHolder.name4.setTypeface(null, Typeface.BOLD);
            }
            else {
                // Rows are recycled, so the normal style must be restored here; otherwise a reused
                // view would keep the red bold text.
                viewHolder.name1.setTextColor(Color.WHITE);
                viewHolder.name2.setTextColor(Color.WHITE);
                viewHolder.name3.setTextColor(Color.WHITE);
                viewHolder.name4.setTextColor(Color.WHITE);
                viewHolder.name1.setTypeface(null, Typeface.NORMAL);
                viewHolder.name2.setTypeface(null, Typeface.NORMAL);
                viewHolder.name3.setTypeface(null, Typeface.NORMAL);
                viewHolder.name4.setTypeface(null, Typeface.NORMAL);
            }
            
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon); 
            // A NULL Indication shows cancel; any value, even an empty string, shows ok.
            if (indication==null)
                icon.setImageResource(R.drawable.cancel);
            else
                icon.setImageResource(R.drawable.ok);
              
            viewHolder.name1.setText(name1);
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
/**
 * Adapter for SOAP mode. It reads each row from the list of maps and sets the icon and texts, with
 * no colouring.
 */
class MySimpleAdapter extends SimpleAdapter {
    private final Context mContext;
    private final int mLayout;
    private final LayoutInflater mLayoutInflater;
    /**
     * The same list passed to super; the cast throws ClassCastException for a List that is not an
     * ArrayList.
     */
    private ArrayList<HashMap<String, String>> mAllData;//for storing data
    private int      selectedPos=-1;
	public int getSelectedPosition(){
      return selectedPos;
    }	
	public void setSelectedPosition(int pos){
      selectedPos=pos;
      notifyDataSetChanged();
	}
    public MySimpleAdapter(Context context, List data, int resource, String[] from, int[] to) {
    super(context, data, resource, from, to);
    mContext = context;
    mLayout = resource;
    mAllData = (ArrayList<HashMap<String, String>>)data;
    mLayoutInflater = LayoutInflater.from(mContext);

    }

    @SuppressWarnings("deprecation")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
      final ViewHolder viewHolder;
      if (convertView == null) {
          convertView = mLayoutInflater.inflate(mLayout, null);
          viewHolder = new ViewHolder();
          viewHolder.name1 = (TextView) convertView.findViewById(R.id.ACCOUNT);
          viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
          // Here name2 is FLAT and name4 is HOUSE, unlike the cursor adapter; the setText calls
          // below follow this order.
          viewHolder.name2 = (TextView) convertView.findViewById(R.id.FLAT);
          viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
          viewHolder.name3 = (TextView) convertView.findViewById(R.id.FIO);
          viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
          viewHolder.name4 = (TextView) convertView.findViewById(R.id.HOUSE);
          viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
          convertView.setTag(viewHolder);
      } else {
          viewHolder = (ViewHolder) convertView.getTag();
      }
     
      // get data for this row
  	  HashMap<String, String> o = mAllData.get(position);
      
      String indication = o.get("Indication");
      String name1 = o.get("Account");
      String name2 = o.get("Flat");
      String name3 = o.get("FIO");
      ImageView icon = (ImageView) convertView.findViewById(R.id.icon); 
      // A null Indication shows cancel; a non-empty value shows ok.
      if ((indication==null)||(indication==""))
          icon.setImageResource(R.drawable.cancel);
      else
          icon.setImageResource(R.drawable.ok);
        
      viewHolder.name1.setText(name1);
      viewHolder.name2.setText(name2);
      viewHolder.name3.setText(name3);
      viewHolder.name4.setText(o.get("House"));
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
