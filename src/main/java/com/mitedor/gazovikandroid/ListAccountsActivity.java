/*
 * Shows a list of accounts filtered by the static filter fields of DBAndroidActivity. In local
 * mode it queries the on-device database for a cursor and binds it through MySimpleCursorAdapterE,
 * which can group rows by house. In SOAP mode it builds the same query as SQL text, runs it
 * through RunQuery, and turns each Table element of the returned XML into a row map for
 * MySimpleAdapter. Tapping a row stores the row's _id in the static uid and opens ViewInfoAccount.
 * MyTask reloads the list in two steps: processExtraData fetches data on a worker thread, then
 * onPostExecute builds a fresh adapter on the UI thread.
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

/**
 * Keeps shared state in static fields, so values such as uid, Pos, c and accounts outlive a single
 * instance of this screen.
 */
public class ListAccountsActivity extends ListActivity {

      /**
       * Holds the _id of the last tapped row, taken from the cursor column or the row map, and is
       * set before ViewInfoAccount starts.
       */
      static int uid;
      /**
       * Holds the current local-mode cursor; processExtraData swaps in a new one during a reload,
       * and it stays null in SOAP mode.
       */
      public static Cursor c=null;

      ProgressDialog  progress1;

      /**
       * Static handle to this screen's ListView, used by the title toggle to re-attach the
       * adapter; onDestroy clears it only while it still points at this screen's list.
       */
      public static ListView accounts;
      protected static int Pos =0;

      /**
       * Holds the XML text from RunQuery. processExtraData writes it on the worker thread and
       * MyTask.onPostExecute parses it; onCreate declares its own local of the same name, so only
       * the reload path fills this field.
       */
      String result="";

      /**
       * The adapter the title toggle re-attaches; both the initial load and the reload must assign
       * it, or the toggle would attach a stale or null adapter.
       */
      private ListAdapter adapter;

      /** The cursor that MyTask replaces, closed once the list shows the new one. */
      private Cursor oldCursor;

      protected View selectedView;

	private String TAG = "Gazovik ListsAccounts";
      

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	 super.onCreate(savedInstanceState);
         // Drops any cursor an earlier instance left in the static field before this screen
         // queries its own.
         c=null;
        setContentView(R.layout.accounts_list);  
  	  final TextView  TitleImg = (TextView) findViewById(R.id.TitleImg);
  	  TitleImg.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
  	  final TextView  TitleHouse = (TextView) findViewById(R.id.TitleHouse);    
  	  
		  // A title of "-" means grouping is off; a click switches it to "+", turns ViewGroups on
		  // and hides the House column header, and the other branch reverses this. Setting the
		  // adapter to null and back makes the ListView throw away its recycled rows, so each row
		  // is created and bound again under the new flag.
		  TitleImg.setOnClickListener(new View.OnClickListener() {
			  public void onClick(View arg0) {  
			  if ((((TextView)arg0).getText().toString()).trim().equals("-")) {  
			   ((TextView)arg0).setText("+");
			       DBAndroidActivity.ViewGroups = true; 
			       TitleHouse.setVisibility(View.GONE); 
			       accounts.setAdapter(null);
			       accounts.setAdapter(adapter);
			       
			      } else { 
			       ((TextView)arg0).setText("-"); 
			       DBAndroidActivity.ViewGroups = false;
			       TitleHouse.setVisibility(View.VISIBLE);
			       accounts.setAdapter(null); 
			       accounts.setAdapter(adapter);
			      }
			  }
			 });
		 	 
		  TextView  TitleAccount = (TextView) findViewById(R.id.TitleAccount);
		  TitleAccount.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		  TextView  TitleFIO = (TextView) findViewById(R.id.TitleFio);
		  TitleFIO.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		  TextView  TitleFlat = (TextView) findViewById(R.id.TitleFlat);
		  TitleFlat.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		  TitleHouse.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
       
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        accounts = (ListView) findViewById(android.R.id.list);
       
  			  String result="";
  	        // Local mode reads straight from the database. The SOAP branch only builds the query
  	        // as SQL text, with IDOperator as an extra argument, and sends it through RunQuery,
  	        // which returns XML.
  	        if (!DBAndroidActivity.SOAP) {
  	          c = DBAndroidActivity.db.getAccounts((int)DBAndroidActivity.idstreet,
  	    			DBAndroidActivity.House, DBAndroidActivity.Flat, 
  	    			DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest,
  	    			DBAndroidActivity.NoAndroidIndication,
  	    			DBAndroidActivity.WithState,
  	    			DBAndroidActivity.WithPart,
  	    			DBAndroidActivity.WithPhoto,
  	    			DBAndroidActivity.WithoutObhod,
  	    			DBAndroidActivity.WithoutContract,
  	    			DBAndroidActivity.FIO,
  	    			DBAndroidActivity.SealNumber
  	    			);
  	          // The activity lifecycle manages this cursor. onDestroy and MyTask stop managing it
  	          // before closing it.
  	          startManagingCursor(c);
  	        } else {	

  	        	String sql=DBAndroidActivity.db.getAccountsSQL((int)DBAndroidActivity.idstreet,
  	      			DBAndroidActivity.House, DBAndroidActivity.Flat,
  	      			DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest,
  	      			DBAndroidActivity.NoAndroidIndication, 
  	      			DBAndroidActivity.IDOperator,
	  	    			DBAndroidActivity.WithState,
	  	    			DBAndroidActivity.WithPart,
	  	    			DBAndroidActivity.WithPhoto,
	  	    			DBAndroidActivity.WithoutObhod,
	  	    			DBAndroidActivity.WithoutContract,
	  	    			DBAndroidActivity.FIO,
	  	    			DBAndroidActivity.SealNumber
  	      			); 
  	        	result=DBAndroidActivity.RunQuery(sql);
              
            }	 	
  	        
  	        // The two arrays pair up by index, so Account fills R.id.ACCOUNT, House fills
  	        // R.id.HOUSE, and so on; the custom adapters below set the texts themselves rather
  	        // than relying on this mapping.
  	        String[] users={"Account", "House", "Flat", "FIO"};
  	        int[] t={R.id.ACCOUNT,R.id.HOUSE, R.id.FLAT, R.id.FIO};

  	        if (!DBAndroidActivity.SOAP) {
  	        	 // The initial local list uses the grouping adapter; its newView picks rowe or row
  	        	 // for each row itself, whatever layout is passed here.
  	        	 adapter = new MySimpleCursorAdapterE(this,R.layout.rowe, c,
  	      	          users, t);
  		        System.out.println("listUser End"); 
  		         setListAdapter(adapter);          
  			
  	        } else {	             

  	        	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
  	        	
  	        	// Each Table element becomes one row map. Its keys are the four display columns
  	        	// plus _id, which onListItemClick reads, and Indication, which picks the row icon.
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
  	             // Binds every value as plain text by casting the target view to TextView.
  	             SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {

  	     	        @Override
  	     	        public boolean setViewValue(View view, Object data, String textRepresentation) {
  	     	                TextView textView = (TextView)view;
  	     	                textView.setText(textRepresentation);
  	     	            return true;
  	     	        }
  	     	    };
  	             
  	        	MySimpleAdapter adapter = new MySimpleAdapter(this, mylist, R.layout.row,
  	          	          users, t);  
  	        	adapter.setViewBinder(viewBinder);
  	        	// The title toggle re-attaches the field, so it must hold this adapter too.
  	        	this.adapter = adapter;
   	          	System.out.println("listUser End");
  	             setListAdapter(adapter);
	 	       
  	        }
  	        


    }

    @Override
    protected void onDestroy() { 
      // Stops management before closing, so the activity lifecycle no longer touches a cursor that
      // is closed here.
      if (c != null) {
        stopManagingCursor(c);
        c.close();
      }
      // The static list is dropped with its screen, unless a newer screen already holds its own.
      if (accounts == getListView()) accounts = null;
      super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The override follows super.onBackPressed, which starts finishing the screen, so these
        // animations replace the default exit transition.
        if ( DBAndroidActivity.ANIMATION_MENU ) overridePendingTransition(R.anim.anim3, R.anim.anim4);
    }    
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // The tapped position is kept in the static Pos; the SOAP branch below reads the row back
        // through it.
        Pos=position;
    	   if (!DBAndroidActivity.SOAP) {
	    	  // In local mode the adapter item is the cursor moved to this row, so _id is read as
	    	  // text from it and parsed to an int.
	    	  Cursor cc = (Cursor) getListAdapter().getItem(position);

			    if (cc != null) {  
		            uid = Integer.parseInt(cc.getString(cc.getColumnIndex("_id")));
			    } 
	       
    	   } else {
    		   // In SOAP mode the item is the row map built from the XML; a missing or non-numeric
    		   // _id makes parseInt throw here.
    		   uid=Integer.parseInt(((HashMap<String, String>) l.getItemAtPosition(Pos)).get("_id"));
    	   }
	        System.out.println("uid=:"+uid);
	        // The intent carries no extras; the chosen account is left only in the static uid.
	        Intent intent = new Intent(this, ViewInfoAccount.class);
	        startActivity(intent);
	        if ( DBAndroidActivity.ANIMATION_MENU ) overridePendingTransition(R.anim.anim1, R.anim.anim2);
    }

    @SuppressWarnings("deprecation")
	private boolean isAutoTimeEnabled() {
        // Reads the setting with a default of 0, so a missing value counts as switched off.
        return (Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME,0) > 0);
    }

    @SuppressLint("InlinedApi")
	private boolean isAutoZoneEnabled() {
        // Reads the Global AUTO_TIME_ZONE key through the Settings.System accessor; the lint
        // suppression covers the Global constant on older API levels.
        return (Settings.System.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE,0) > 0);
    }

    
    public void CheckAutoDate()
    {
  	 // For operators that IsAdmin rejects, this turns automatic time and automatic time zone on
  	 // whenever either is off; admin operators keep their own settings.
  	 if (!DBAndroidActivity.IsAdmin(DBAndroidActivity.IDOperator)) {
        if(!isAutoTimeEnabled()) {
            Settings.System.putInt(getContentResolver(), android.provider.Settings.System.AUTO_TIME, 1);
        }
        if(!isAutoZoneEnabled()) {
            Settings.System.putInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        }
  	 }
    }
    
    @Override
    public void onResume(){
       Log.v("Resuming", String.format("Resuming with lists"));
       super.onResume();
       // Runs on every resume, so the automatic-time check repeats each time this screen comes
       // back to the front.
       CheckAutoDate();

       final TextView  TitleImg = (TextView) findViewById(R.id.TitleImg); 
 	   final TextView  TitleHouse = (TextView) findViewById(R.id.TitleHouse);
 	   
       // Brings the title toggle in line with ViewGroups, which is static and can change while
       // this screen is away; the list adapter is not re-attached here.
       if (DBAndroidActivity.ViewGroups) {
	       TitleImg.setText("+");
	       TitleHouse.setVisibility(View.GONE);
       } else {
 	       TitleImg.setText("-");
	       TitleHouse.setVisibility(View.VISIBLE);
 	     
       }       
    }
    

    @Override
    public void onPause(){
       Log.v("Resuming", String.format("Pausing with lists"));
       super.onPause();
    }
         
	
	/**
	 * Runs on the MyTask worker thread and only reloads data. The list still reads the old cursor,
	 * so it is kept in oldCursor and closed in onPostExecute, on the UI thread, once the adapter is
	 * replaced.
	 */
	void processExtraData() {

        if (!DBAndroidActivity.SOAP) {
  	    	// The old cursor is saved before c is overwritten, so onPostExecute can still close it
  	    	// once the new adapter is in place.
  	    	oldCursor = c;
            c =  DBAndroidActivity.db.getAccounts((int)DBAndroidActivity.idstreet,
        			DBAndroidActivity.House, DBAndroidActivity.Flat, 
        			DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest,
        			DBAndroidActivity.NoAndroidIndication,
        			DBAndroidActivity.WithState,
	  	    			DBAndroidActivity.WithPart,
	  	    			DBAndroidActivity.WithPhoto,
	  	    			DBAndroidActivity.WithoutObhod,
	  	    			DBAndroidActivity.WithoutContract,
	  	    			DBAndroidActivity.FIO,
	  	    			DBAndroidActivity.SealNumber
        			);
  	      } else {	

  	        	String sql=DBAndroidActivity.db.getAccountsSQL((int)DBAndroidActivity.idstreet,
  	      			DBAndroidActivity.House, DBAndroidActivity.Flat,
  	      			DBAndroidActivity.NoIndication, DBAndroidActivity.WithRest,
  	      			DBAndroidActivity.NoAndroidIndication, 
  	      			DBAndroidActivity.IDOperator,
	  	    			DBAndroidActivity.WithState,
	  	    			DBAndroidActivity.WithPart,
	  	    			DBAndroidActivity.WithPhoto,
	  	    			DBAndroidActivity.WithoutObhod,
	  	    			DBAndroidActivity.WithoutContract,
	  	    			DBAndroidActivity.FIO,
	  	    			DBAndroidActivity.SealNumber
  	      			); 
  	        	// Writes the field rather than a local, so onPostExecute can parse the XML after
  	        	// this method returns.
  	        	result=DBAndroidActivity.RunQuery(sql);
            }	 
	}
	

    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    
      getMenuInflater().inflate(R.menu.main_colcounters, menu);
      return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
		// An exception from starting the activity is logged and swallowed, and the method returns
		// true for every item, including items it does not handle.
		try {
		Intent i;
	    switch (item.getItemId()) {
	    case R.id.colcounters:
	    	i = new Intent(this, ComCountersActivity.class);
	    	startActivity(i);
	 		if ( DBAndroidActivity.ANIMATION_MENU ) overridePendingTransition(R.anim.anim1, R.anim.anim2);
	 	   break;  
	    	default:
	    break;
	    }
	    } catch (Exception e) {
		    Log.d(TAG , "System exception: "+e.toString());
	    } 
		return true;

    }
    
    
	 /**
	  * Cursor adapter that MyTask uses after a reload. getView moves the shared cursor to the
	  * requested row and fills a cached ViewHolder from fixed columns 1 to 4. Column 7 chooses
	  * between bold red and normal white text, and the Indication column chooses the icon.
	  */
	 class MySimpleCursorAdapter extends SimpleCursorAdapter {
		 
	    private final Context mContext;
	    private final int mLayout;
	    private final Cursor mCursor;
	    private final int mIdIndex;
	    private final LayoutInflater mLayoutInflater;
	    /**
	     * Is only stored and returned here; setting it forces a redraw through
	     * notifyDataSetChanged.
	     */
	    private int selectedPos = -1;

	    public void setSelectedPosition(int pos) {
	    	selectedPos = pos;
	        notifyDataSetChanged();
	    }
	 
	    public int getSelectedPosition() {
	    	return selectedPos;
	    }
	    
	    public MySimpleCursorAdapter(final Context context, final int layout, final Cursor c,
	                            final String[] from, final int[] to) {
	        super(context, layout, c, from, to);
	        this.mContext = context;
	        this.mLayout = layout;
	        this.mCursor = c;
	        if ( mCursor != null )
	            mCursor.moveToFirst();

	        // Looks the column up once by name; getColumnIndex returns -1 when the query has no
	        // Indication column.
	        mIdIndex = mCursor.getColumnIndex("Indication");

	        mLayoutInflater = LayoutInflater.from(mContext);
	    }
	 
	    @Override
	    public View getView(final int position, final View convertView, final ViewGroup parent) {
	      boolean T;
	      ViewHolder viewHolder;

	      // Skips the move when the cursor is already on the row. If moveToPosition fails, for
	      // example past the last row, the view passed in is returned unfilled.
	      if (mCursor.getPosition() != position )
	          T = mCursor.moveToPosition(position);
	      else
	    	  T = true;
	        
	      View rowView = convertView;

	      if (T) {
	 
	        if (rowView == null ) {
	            // Inflates with a null parent, so layout parameters on the row XML root are not
	            // applied.
	            rowView = mLayoutInflater.inflate(mLayout, null);
	            viewHolder = new ViewHolder();
                viewHolder.name1 = (TextView) rowView.findViewById(R.id.ACCOUNT);
                viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                viewHolder.name2 = (TextView) rowView.findViewById(R.id.HOUSE);
                viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                viewHolder.name3 = (TextView) rowView.findViewById(R.id.FLAT);
                viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                viewHolder.name4 = (TextView) rowView.findViewById(R.id.FIO);
                viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
                rowView.setTag(viewHolder);
	        } else {
		            viewHolder = (ViewHolder) rowView.getTag();
	        }

	
	          // Columns 1 to 4 fill account, house, flat and name in that order; a non-null value
	          // in column 7 turns the whole row bold red.
	          String Indication = mCursor.getString(mIdIndex);
	          String name1  = mCursor.getString(1);
	          String name2 = mCursor.getString(2);
	          String name3  = mCursor.getString(3);
	          String name4 = mCursor.getString(4);
	          String Prognoze = mCursor.getString(7);
	          
	          // Both branches set every colour and typeface, because a recycled row may still
	          // carry another row's style.
	          if (Prognoze!=null) {
	              viewHolder.name1.setTextColor(Color.RED);
	              viewHolder.name2.setTextColor(Color.RED);
	              viewHolder.name3.setTextColor(Color.RED);
	              viewHolder.name4.setTextColor(Color.RED);
	              viewHolder.name1.setTypeface(null,Typeface.BOLD);
	              viewHolder.name2.setTypeface(null,Typeface.BOLD);
	              viewHolder.name3.setTypeface(null,Typeface.BOLD);
	              viewHolder.name4.setTypeface(null,Typeface.BOLD);
	          } else {
	              viewHolder.name1.setTextColor(Color.WHITE);
	              viewHolder.name2.setTextColor(Color.WHITE);
	              viewHolder.name3.setTextColor(Color.WHITE);
	              viewHolder.name4.setTextColor(Color.WHITE);
	              viewHolder.name1.setTypeface(null,Typeface.NORMAL);
	              viewHolder.name2.setTypeface(null,Typeface.NORMAL);
	              viewHolder.name3.setTypeface(null,Typeface.NORMAL);
	              viewHolder.name4.setTypeface(null,Typeface.NORMAL);

	          }

	          final ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
	          
	          // A null Indication shows the cancel icon and any other value shows ok; unlike
	          // MySimpleAdapter, an empty string counts as present here.
	          if (Indication == null ) {
	             imageView.setImageResource(R.drawable.cancel);
	          } else {    
	        	 imageView.setImageResource(R.drawable.ok);
	          }

	    	  viewHolder.name1.setText(name1);
	    	  viewHolder.name2.setText(name2);
	    	  viewHolder.name3.setText(name3);
	    	  viewHolder.name4.setText(name4);

	        }
	        
	        return rowView;      
	    }
	    
	    private final class ViewHolder {
	    	public TextView name1;
            public TextView name2;
            public TextView name3;
            public TextView name4;
	    }
	    
	}


	 /**
	  * Cursor adapter with two row kinds. When ViewGroups is on, the first row of each run of
	  * equal column-2 values is inflated from rowe, whose header shows columns 8 and 9, and the
	  * other rows from row. Row creation and filling go through the framework's split of newView
	  * and bindView, so rebinding a recycled row only changes its texts, styles and icon.
	  */
	 class MySimpleCursorAdapterE extends SimpleCursorAdapter {
		 
		    private static final int VIEW_TYPE_GROUP_START = 0;
		    private static final int VIEW_TYPE_GROUP_CONT = 1;
		    private static final int VIEW_TYPE_COUNT = 2;
		    
		    private final Context mContext;
	    private final int mLayout;
	    private final Cursor mCursor;
	    private final int mIdIndex;
	    private final LayoutInflater mLayoutInflater;
	    private int selectedPos = -1;

	    public void setSelectedPosition(int pos) {
	    	selectedPos = pos;
	        notifyDataSetChanged();
	    }
	 
	    public int getSelectedPosition() {
	    	return selectedPos;
	    }
	    
	    public MySimpleCursorAdapterE(final Context context, final int layout, final Cursor c,
	                            final String[] from, final int[] to) {
	        super(context, layout, c, from, to);
	        this.mContext = context;
	        this.mLayout = layout;
	        this.mCursor = c;
	        if ( mCursor != null )
	            mCursor.moveToFirst();

	        // Looks the column up once by name and keeps the index for every bindView call.
	        mIdIndex = mCursor.getColumnIndex("Indication");

	        mLayoutInflater = LayoutInflater.from(mContext);
	    }
	    
	    
        /**
         * Reports two types so the ListView recycles header rows and plain rows separately and
         * never reuses one kind for the other.
         */
        @Override
        public int getViewTypeCount() {
            return VIEW_TYPE_COUNT;
        }
         
        /**
         * Position 0 always starts a group. Any other position is compared with the previous row,
         * which moves the shared cursor; isNewGroup moves it back before returning.
         */
        @Override
        public int getItemViewType(final int position) {
            if (position == 0) {
                return VIEW_TYPE_GROUP_START;
            }
            Cursor c = getCursor();
            c.moveToPosition(position);
             
            boolean nNewGroup = isNewGroup(c, position);
             
            return nNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
        }
         
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Example: column-2 values 5, 5 and 7 give start, continuation and start, so rows 0
            // and 2 get the header layout. With ViewGroups off, every row is a continuation and
            // uses row.
            int nViewType = VIEW_TYPE_GROUP_CONT;
            int nPos = cursor.getPosition();
            if (DBAndroidActivity.ViewGroups) {
                if (nPos == 0) {
                    nViewType = VIEW_TYPE_GROUP_START;
                } else {
                    boolean nNewGroup = isNewGroup(cursor, nPos);
                    nViewType = nNewGroup ? VIEW_TYPE_GROUP_START : VIEW_TYPE_GROUP_CONT;
                }
             }
      
            View v;
             
            // The first row of a group carries the group header
            if(nViewType == VIEW_TYPE_GROUP_START) {           
            	v = mLayoutInflater.inflate(R.layout.rowe, parent, false);
            	final View vHeader = v.findViewById(R.id.message_item_when_header);
            	vHeader.setEnabled(false);
            } else {
                v = mLayoutInflater.inflate(R.layout.row, parent, false);  
            }
             
            return v;
        }
         
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
        	   	// Reads fixed column indices, so the getAccounts query must keep Account, House,
        	   	// Flat and FIO at 1 to 4, the style flag at 7, and the header parts at 8 and 9.
        	   	String Indication = cursor.getString(mIdIndex);
        	    String name1  = cursor.getString(1);
        	    String name2 = cursor.getString(2);
        	    String name3  = cursor.getString(3);
        	    String name4 = cursor.getString(4);        	    
	          	String Prognoze = cursor.getString(7);
	        	final TextView tv1 = (TextView) view.findViewById(R.id.ACCOUNT); 
	    		tv1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
	    		final TextView tv2 = (TextView) view.findViewById(R.id.HOUSE); 
	    		tv2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);	    		
	    		final TextView tv3 = (TextView) view.findViewById(R.id.FLAT); 
	    		tv3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);	    		
	    		final TextView tv4 = (TextView) view.findViewById(R.id.FIO); 
	    		tv4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);	    		

	          // Both branches set every style, because bindView runs on recycled views that may
	          // still hold another row's look.
	          if (Prognoze!=null) {
	    			final TextView tv01 = (TextView) view.findViewById(R.id.ACCOUNT);
	    			tv01.setTypeface(null,Typeface.BOLD);
                    tv01.setTextColor(Color.RED);
	    			final TextView tv22 = (TextView) view.findViewById(R.id.HOUSE);
	    			tv22.setTypeface(null,Typeface.BOLD);
	                tv22.setTextColor(Color.RED);
	    			final TextView tv33 = (TextView) view.findViewById(R.id.FLAT);
	    			tv33.setTypeface(null,Typeface.BOLD);
	                tv33.setTextColor(Color.RED);
	    			final TextView tv44 = (TextView) view.findViewById(R.id.FIO);
	    			tv44.setTypeface(null,Typeface.BOLD);
	                tv44.setTextColor(Color.RED);
	          } else {
	    			final TextView tv01 = (TextView) view.findViewById(R.id.ACCOUNT);
	    			tv01.setTypeface (null,Typeface.NORMAL);
	                tv01.setTextColor(Color.WHITE);
	    			final TextView tv22 = (TextView) view.findViewById(R.id.HOUSE);
	    			tv22.setTypeface (null,Typeface.NORMAL);
	    			tv22.setTextColor(Color.WHITE);
	    			final TextView tv33 = (TextView) view.findViewById(R.id.FLAT);
	    			tv33.setTypeface (null,Typeface.NORMAL);
	    			tv33.setTextColor(Color.WHITE);
	    			final TextView tv44  = (TextView) view.findViewById(R.id.FIO);
	    			tv44.setTypeface (null,Typeface.NORMAL);
	    			tv44.setTextColor(Color.WHITE);
	          }
	          
	          final ImageView imageView = (ImageView) view.findViewById(R.id.icon);
	          
	          // A null Indication shows cancel and any other value shows ok.
	          if (Indication == null ) {
	             imageView.setImageResource(R.drawable.cancel);
	          } else {    
	        	 imageView.setImageResource(R.drawable.ok);
	          }

	    		final TextView tvAccount = (TextView) view.findViewById(R.id.ACCOUNT); 
	    		tvAccount.setText(name1);
	    		final TextView tvHouse = (TextView) view.findViewById(R.id.HOUSE); 
	    		tvHouse.setText(name2);
	          
	          // House text is hidden while grouping is on, matching the House column header that
	          // the title toggle hides.
	          if (DBAndroidActivity.ViewGroups) {
		    		tvHouse.setVisibility(View.GONE); 
		      } else {
		    		tvHouse.setVisibility(View.VISIBLE);
		      }

	    		final TextView tvFlat = (TextView) view.findViewById(R.id.FLAT); 
	    		tvFlat.setText(name3);
	 	   		final TextView tvFIO = (TextView) view.findViewById(R.id.FIO); 
	    		// The name goes through toROM before display, as the header text does below.
	    		name4 = DBAndroidActivity.toROM(name4);
	    		tvFIO.setText(name4);
	    		

	          
        	final TextView tv = (TextView) view.findViewById(R.id.message_item_when_header);
        	// Only rows inflated from rowe contain the header view, so continuation rows skip this
        	// block.
        	if (tv != null) {
	    		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);	
	    		tv.setText(DBAndroidActivity.toROM(
	            		cursor.getString(8)+", "+
	    			    cursor.getString(9)
	            		));
        	}
        }

        
        // A row starts a new group when column 2 differs from the previous row's
        private boolean isNewGroup(Cursor c, int nPosition) {
                    // Requires nPosition of at least 1, since it reads the row before it, and
                    // leaves the cursor back on nPosition so callers can keep reading the current
                    // row.
                    String nWhenThis = c.getString( 2 );
                    c.moveToPosition( nPosition - 1);
                    String nWhenPrev = c.getString( 2 );
                    c.moveToPosition( nPosition);
                     
                    if ( nWhenThis.compareTo(nWhenPrev) != 0  ) {
                        return true;
                    }
                return false;
        }
        
        
        private final class ViewHolder {
	    	public TextView name1;
            public TextView name2;
            public TextView name3;
            public TextView name4;
	    }
	    
	}



	 /**
	  * Reload sequence: onPreExecute shows the dialog on the UI thread, doInBackground runs
	  * processExtraData off it, and onPostExecute dismisses the dialog and builds a fresh adapter
	  * from the new c or result. An AsyncTask instance runs only once, so each reload needs a new
	  * MyTask.
	  */
	 public class MyTask extends AsyncTask<Void, Void, Void> {

	   private ProgressDialog progress;

	   public MyTask(ProgressDialog progress) {
	     this.progress=progress;
	   }

	   @Override
	   public void onPreExecute() {

	     progress.show();
	   }

	   @Override
	   public Void doInBackground(Void... unused) {

	       processExtraData();
	       return null;

	   }

	   @Override
	   public void onPostExecute(Void unused) {
	     progress.dismiss();
	     
	     if (!DBAndroidActivity.SOAP) {
		        // The new cursor is put under lifecycle management here; the old one is released
		        // below once the new adapter replaces the one reading it.
		        startManagingCursor(c);
	     }

		        String[] users={"Account", "House", "Flat", "FIO"};
		        int[] t={R.id.ACCOUNT,R.id.HOUSE, R.id.FLAT, R.id.FIO};
		        
		        
		        if (!DBAndroidActivity.SOAP) {
		        	// After a reload the local list uses MySimpleCursorAdapter with the row
		        	// layout, so house grouping no longer applies until the screen is created
		        	// again.
		        	adapter = new MySimpleCursorAdapter(getBaseContext(),
		        			R.layout.row, c,
		          	          users, t);
			        System.out.println("listUser End"); 
			         setListAdapter(adapter);          
			         // Closing comes after setListAdapter, so the list never reads a closed
			         // cursor; on the first reload oldCursor is the cursor opened in onCreate.
			         if (oldCursor != null) {
			        	 stopManagingCursor(oldCursor);
			        	 oldCursor.close();
			         }
				
		        } else {	             

		        	ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		        	
		        	// Reads the outer field that processExtraData filled on the worker thread.
		        	Document doc = XMLfunctions.XMLfromString(ListAccountsActivity.this.result); 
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
		             SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {

		     	        @Override
		     	        public boolean setViewValue(View view, Object data, String textRepresentation) {
		     	                TextView textView = (TextView)view;
		     	                textView.setText(textRepresentation);
		     	            return true;
		     	        }
		     	    };

		        	MySimpleAdapter adapter = new MySimpleAdapter(getBaseContext(), mylist, R.layout.row,
		          	          users, t);  
		        	adapter.setViewBinder(viewBinder);
		        	// Stores the new adapter in the outer field, since the local variable of the
		        	// same name hides it.
		        	ListAccountsActivity.this.adapter = adapter;
	   	          	System.out.println("listUser End");
		             setListAdapter(adapter);
			 	       
		        }
		        

	     
	   }
	 }
	 
	 /**
	  * List adapter over the SOAP row maps. getView reads the map for each position from mAllData,
	  * the same list handed to SimpleAdapter, so the row count and the displayed rows come from
	  * one list.
	  */
	 class MySimpleAdapter extends SimpleAdapter {
		 
		    private final Context mContext;
		    private final int mLayout;
		    /**
		     * Is only stored and returned; setting it triggers a redraw through
		     * notifyDataSetChanged.
		     */
		    private int selectedPos = -1;
		    private final LayoutInflater mLayoutInflater;
		    private ArrayList<HashMap<String, String>> mAllData;

		    public void setSelectedPosition(int pos) {
		    	selectedPos = pos;
		        notifyDataSetChanged();
		    }
		 
		    public int getSelectedPosition() {
		    	return selectedPos;
		    }
		    
		    /**
		     * The cast requires the data to be an ArrayList of String maps; any other list type
		     * throws ClassCastException here.
		     */
		    @SuppressWarnings("unchecked")
			public MySimpleAdapter(final Context context, final List<?> data,final int layout, 
		               String[] from,final int[] to) {
		        super(context, (List) data, layout, from, to);
		        this.mContext = context;
		        this.mLayout = layout;
		   	     mAllData = (ArrayList<HashMap<String, String>>) data;
		        mLayoutInflater = LayoutInflater.from(mContext);
		    }
		 
		 @Override
		 public View getView(int position, final View convertView, final ViewGroup parent) {
		      ViewHolder viewHolder;
		    	View rowView = convertView;
				if (rowView == null) {
					rowView = mLayoutInflater.inflate(mLayout, null);
		            viewHolder = new ViewHolder();
		            viewHolder.name1 = (TextView) rowView.findViewById(R.id.ACCOUNT);
	                viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
	                // Holder slots differ from the cursor adapters: here name2 is Flat, name3 is
	                // FIO and name4 is House.
	                viewHolder.name2 = (TextView) rowView.findViewById(R.id.FLAT);
	                viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
	                viewHolder.name3 = (TextView) rowView.findViewById(R.id.FIO);
	                viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
	                viewHolder.name4 = (TextView) rowView.findViewById(R.id.HOUSE);
	                viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
	                rowView.setTag(viewHolder);
		        } else {
			            viewHolder = (ViewHolder) rowView.getTag();
		        }
		            
			        // Binds Account, Flat, FIO and House.
			        HashMap<String, String> o = mAllData.get(position);
			        String  Indication =   o.get("Indication");
			        String  name1 = o.get("Account");
			        String  name2 = o.get("Flat");
			        String  name3 = o.get("FIO");
			
			        
			            final ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			          
			            // A null or empty Indication both show cancel, so an empty value from the
			            // XML counts as missing.
			            if (Indication == null  || Indication.equals("") ) {
     			            imageView.setImageResource(R.drawable.cancel);
			            } else {    
			        	    imageView.setImageResource(R.drawable.ok);
			            }
			          
			            
			    		viewHolder.name1.setText(name1);
			    		viewHolder.name2.setText(name2);
			    		viewHolder.name3.setText(name3);
			    		viewHolder.name4.setText(o.get("House"));
			          
		        return rowView;      
		    }
	    private final class ViewHolder {
	    	public TextView name1;
	        public TextView name2;
	        public TextView name3;
	        public TextView name4;
	    }
	 
    }
}
