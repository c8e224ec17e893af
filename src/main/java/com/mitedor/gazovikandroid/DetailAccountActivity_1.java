/*
 * Builds the fragment screen for one account: it shows the account's details, the counter and its
 * latest indication, lets the operator add or delete an indication, and shows stored photos in a
 * gallery. onCreateView inflates the layout, sizes the text, wires the save and delete buttons and
 * then calls processExtraData. processExtraData fills the views from XML returned by
 * DBAndroidActivity.RunQuery in SOAP mode, or from the local cursors cr1, cr2 and cr3 otherwise.
 * The fields it sets (IDPlace, IDCounter, IDCounterIndication and the *_remove strings) are what
 * the button handlers later pass to DBAndroidActivity.db. The static cursor_photo feeds
 * ImageAdapter; it is reopened in processExtraData, onResume and onPhotoTaken and closed in
 * onPause, onStop and onDestroy.
 */
package com.mitedor.gazovikandroid;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DetailAccountActivity_1 extends Fragment {
	
	/**
	 * Host activity, taken in onCreateView. It is the context for every dialog, for the gallery
	 * adapter and for the toasts, so none of those can be built before onCreateView has run.
	 */
	private FragmentActivity fa;
	Drawable photoDrawable;
	
	/**
	 * Icon that processExtraData shows only when no_info is non-empty at the end of the local
	 * load; tapping it shows the collected text.
	 */
	private ImageView ImageNo_Info;
	/**
	 * Text built up during the local load by appending one resource string per missing item found
	 * in the account and counter rows. It is reset to "" before the account rows are read.
	 */
	private String no_info;
	
	/**
	 * Root of the inflated layout; every findViewById in this class, including the ones inside
	 * click handlers, goes through it.
	 */
	private ScrollView ll;
	/**
	 * Both rows are shown together when the account has a disconnection date and hidden together
	 * otherwise. The save handler reads the visibility of laDisconnection to decide whether an
	 * in-range reading still needs a photo.
	 */
	LinearLayout laDisconnection;
	LinearLayout laDisconnection1;
	
	/**
	 * These three rows are always shown or hidden together, depending on the type of the latest
	 * indication and, in local mode, on the operator's role.
	 */
	LinearLayout laIndication;
	LinearLayout laDateIndication;
	LinearLayout laTypeIndication;
	
	Resources res;
	/**
	 * Raw value of account column 24, expected in the "yyyy-MM-dd HH:mm:ss" form. Only the local
	 * load sets it, so in SOAP mode a tap on the saldo does nothing while it is still null.
	 */
	String SaldoDate;
	/**
	 * Raw value of account column 25. When it parses, its date is appended to the account number
	 * in brackets.
	 */
	private String ObhodFrom;
	
	TextView tvDisconnectionDate;
	TextView tvDisconnectionReason;
	/**
	 * Static, so one reference is shared by every instance of this fragment; the most recent
	 * onCreateView overwrites it.
	 */
	static TextView tvAccount;
	static TextView tvFIO;
	
	TextView tvLocation;
	TextView tvStreetName;
	TextView tvHouse;
	TextView tvFlat;
	TextView tvContract;
	TextView tvSaldo;
	TextView tvCalculation;
	TextView tvCorrection;
	TextView tvPayments;
	TextView tvRest;
	
	TextView tvCounter;
	TextView tvCounterSerial;
	TextView tvCounterIndication;
	TextView tvCounterIndicationDateOfRemoval;
	TextView tvCounterIndicationType;	
	TextView tvCounterSealNumber;
	
	TextView lbDisconnectionDate;
	TextView lbAccount;
	TextView lbFIO;
	
	TextView lbCounter;
	TextView lbCounterSerial;
	TextView lbCounterIndication;
	TextView lbCounterIndicationDateOfRemoval;
	TextView lbCounterIndicationType;	
	TextView lbCounterSealNumber;
	TextView lbNewCounterIndication;
	
	/**
	 * Copied from the deletable indication row during the local load and passed unchanged to
	 * RunQueryDelIndication and deleteIndicationFull. DateOfRemoval_remove holds the reformatted
	 * "dd.MM.yyyy HH:mm:ss" text, not the raw column value.
	 */
	private String DateOfRemoval_remove;
	private String IDPlace_remove;
	private String IDIndicationType_remove;
	private String Indication_remove;
	private String IDCounter_remove;
	String hobby = "";
	
	/**
	 * Static like tvAccount, so the latest view's buttons replace those of any earlier instance.
	 */
	static Button btnDelete;
	static Button btnSave;
	EditText edIndication;
	Rect ib;
	/**
	 * The type sent with a new indication comes from these: R1 gives 13, R2 gives 15 and R3 gives
	 * 14. When none is checked, nothing is saved.
	 */
	RadioButton R1;
	RadioButton R2;
	RadioButton R3;
	
	/**
	 * Upper limits on the rise from the previous indication to the new one. GetConsumption picks
	 * one of them from the month and from the visibility of imageBO. Example: previous 1000, new
	 * 1040, imageBO hidden: the limit is 31 and the rise of 40 exceeds it.
	 */
	int MaxQuantityWinterCazan = 1500;
	int MaxQuantitySummerCazan = 500;
	int MaxQuantityCooker = 31;
	
	/**
	 * Public and static; set back to 0 each time the view is created.
	 */
	public static int CountAttempts = 0;

	private ImageAdapter IM= null;
	
	  /**
	   * _taken is set to true by onPhotoTaken. _path is the fixed file that onPhotoTaken decodes.
	   * _field and _button are hidden when the view is created.
	   */
	  protected static final String PHOTO_TAKEN  = "photo_taken";      
	  protected static boolean _taken;    
	  protected static ImageView _image;
	  protected static String _path;
	  protected static TextView _field; 
	  protected Button _button;            
	  static Gallery ga;
	  
	  /**
	   * Shared photo cursor for the current account. ImageAdapter, loadPhoto and the save
	   * handler's photo-count checks all read it. The adapter returns a count of 0 whenever it is
	   * null or closed, so the gallery shows nothing between onPause and onResume.
	   */
	  static Cursor cursor_photo;
	
	/**
	 * Builds the view in a fixed order: inflate the layout, look up and size every view, attach
	 * the listeners, then call processExtraData. The load must come last because it changes the
	 * text and visibility of views looked up earlier.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		fa = super.getActivity();
		// Inflated with attachToRoot false; the fragment machinery adds the returned view to the
		// container.
		ll = (ScrollView) inflater.inflate(R.layout.detail_account_1, container, false);
	    _image = (ImageView) ll.findViewById(R.id.image1);      
	    _field = (TextView) ll.findViewById(R.id.field);
	    _field.setVisibility(View.GONE);
	    _button = (Button) ll.findViewById(R.id.button);
	    _button.setOnClickListener(new ButtonClickHandler());
	    _button.setVisibility(View.GONE);
	    
	    // Built once from the external storage directory, so onPhotoTaken always reads this single
	    // file, whatever image is there at the time.
	    _path = Environment.getExternalStorageDirectory()+ "/gazovik/make_machine_example.jpg";
	    
		res = getResources();
		// Resources cached here for the click handlers, which build their messages from string
		// resources.
		CountAttempts = 0;
		
		laDisconnection = (LinearLayout) ll.findViewById(R.id.laDisconnection);
		laDisconnection1 = (LinearLayout) ll.findViewById(R.id.laDisconnection1);
		laIndication = (LinearLayout) ll.findViewById(R.id.LLlbIndication);
		laDateIndication = (LinearLayout) ll.findViewById(R.id.LLDatalbIndication);
		laTypeIndication = (LinearLayout) ll.findViewById(R.id.LLTypeIndication);
		
		
		lbDisconnectionDate= (TextView) ll.findViewById(R.id.lbDisconecctionDate);
		lbDisconnectionDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		// Sizes are set in raw pixels from DBAndroidActivity.FontSize; the name field and its
		// label further down use that size plus 5.
		tvDisconnectionDate = (TextView) ll.findViewById(R.id.txVwDisconnectionDate);  ((TextView)ll.findViewById(R.id.txVwDisconnectionDate)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvDisconnectionReason = (TextView) ll.findViewById(R.id.txVwDisconnectionReason);  ((TextView)ll.findViewById(R.id.txVwDisconnectionReason)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		
		tvAccount = (TextView) ll.findViewById(R.id.txtVwAccount); ((TextView)ll.findViewById(R.id.txtVwAccount)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbAccount = (TextView) ll.findViewById(R.id.lbAccount); ((TextView)ll.findViewById(R.id.lbAccount)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvFIO = (TextView) ll.findViewById(R.id.txtVwFIO); ((TextView)ll.findViewById(R.id.txtVwFIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize+5);
		lbFIO = (TextView) ll.findViewById(R.id.lbFIO); ((TextView)ll.findViewById(R.id.lbFIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize+5);
		
		tvLocation = (TextView) ll.findViewById(R.id.txtVwLocation);((TextView)ll.findViewById(R.id.txtVwLocation)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvStreetName = (TextView) ll.findViewById(R.id.txtVwStreetName);((TextView)ll.findViewById(R.id.txtVwStreetName)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvHouse = (TextView) ll.findViewById(R.id.txtVwHouse);((TextView)ll.findViewById(R.id.txtVwHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvFlat = (TextView) ll.findViewById(R.id.txtVwFlat);((TextView)ll.findViewById(R.id.txtVwFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvContract = (TextView) ll.findViewById(R.id.txtVwContract);((TextView)ll.findViewById(R.id.txtVwContract)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvSaldo = (TextView) ll.findViewById(R.id.txtVwSaldo);((TextView)ll.findViewById(R.id.txtVwSaldo)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);	    
		// Shows the date behind the saldo, converted from "yyyy-MM-dd HH:mm:ss" to "dd.MM.yyyy".
		tvSaldo.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
	
				if (SaldoDate != null) {  							
					SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
				    String newdateB = "";  Date date;
					// If parsing fails, newdateB stays "" and the message shows only the
					// saldo_from text followed by a space.
					try {date = fullDate.parse(SaldoDate);
					SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy");  
		            newdateB = newformat.format(date);} catch (ParseException e) {e.printStackTrace();}
					alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.saldo_from) +  " " + newdateB, res.getString(R.string.yes));	    
				}
				
			}
		});
	    
		ImageNo_Info = (ImageView) ll.findViewById(R.id.ImageNoInfo);			
		// A tap shows the collected no_info text; when it is empty, no dialog opens.
		ImageNo_Info.setOnClickListener(new OnClickListener() {			
				public void onClick(View v) {
					if (!no_info.equals("")) {	alertboxNeutral(res.getString(R.string.attention), no_info,res.getString(R.string.yes));}}});								
	    
		tvCalculation = (TextView) ll.findViewById(R.id.txtVwCalculation); ((TextView)ll.findViewById(R.id.txtVwCalculation)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCorrection = (TextView) ll.findViewById(R.id.txtVwCorrection);((TextView)ll.findViewById(R.id.txtVwCorrection)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvPayments = (TextView) ll.findViewById(R.id.txtVwPayments);((TextView)ll.findViewById(R.id.txtVwPayments)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvRest = (TextView) ll.findViewById(R.id.txtVwRest);((TextView)ll.findViewById(R.id.txtVwRest)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounter = (TextView) ll.findViewById(R.id.txtVwCounter);((TextView)ll.findViewById(R.id.txtVwCounter)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterSerial = (TextView) ll.findViewById(R.id.txtVwCounterSerial);((TextView)ll.findViewById(R.id.txtVwCounterSerial)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterIndication = (TextView) ll.findViewById(R.id.txtVwCounterIndication);((TextView)ll.findViewById(R.id.txtVwCounterIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterIndicationDateOfRemoval = (TextView) ll.findViewById(R.id.txtVwCounterIndicationDateOfRemoval);((TextView)ll.findViewById(R.id.txtVwCounterIndicationDateOfRemoval)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterIndicationType = (TextView) ll.findViewById(R.id.txtVwCounterIndicationType);((TextView)ll.findViewById(R.id.txtVwCounterIndicationType)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterSealNumber = (TextView) ll.findViewById(R.id.txtVwCounterSealNumber);((TextView)ll.findViewById(R.id.txtVwCounterSealNumber)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbNewCounterIndication = (TextView) ll.findViewById(R.id.lbNewIndication);((TextView)ll.findViewById(R.id.lbNewIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		
		edIndication = (EditText) ll.findViewById(R.id.edIndication);((EditText)ll.findViewById(R.id.edIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);		
		R1 = ((RadioButton)ll.findViewById(R.id.radio0));  R1.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		R2 = ((RadioButton)ll.findViewById(R.id.radio1));  R2.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		R3 = ((RadioButton)ll.findViewById(R.id.radio2));  R3.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
				
		tvCounterSerial.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
		      }
		      
		      
		    });
		  
		
		// Its listener is attached after the save button's. processExtraData then decides whether
		// the button is visible at all.
		btnDelete = (Button)ll.findViewById(R.id.btnDeleteIndication);	
		
        
        ((TextView) ll.findViewById(R.id.lbLocation)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbStreet)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbDisconecctionDate)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbDisconnectionReason)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbContract)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbSaldo)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbCalc)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbCorr)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbPay)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        ((TextView) ll.findViewById(R.id.lbRest)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbCounter = (TextView) ll.findViewById(R.id.lbCounter); lbCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbCounterSerial = (TextView) ll.findViewById(R.id.lbSerialCounter); lbCounterSerial.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbCounterSealNumber = (TextView) ll.findViewById(R.id.lbSealCounter); lbCounterSealNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbCounterIndication = (TextView) ll.findViewById(R.id.lbIndication); lbCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbCounterIndicationDateOfRemoval = (TextView) ll.findViewById(R.id.lbDateOfRemoval); lbCounterIndicationDateOfRemoval.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbCounterIndicationType = (TextView) ll.findViewById(R.id.lbTypeIndication); lbCounterIndicationType.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        lbNewCounterIndication = (TextView) ll.findViewById(R.id.lbNewIndication); lbNewCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
        
        btnSave = (Button)ll.findViewById(R.id.btnAddIndication);
        // Validates and stores a new indication. The rise from the previous indication is compared
        // with MaxQuantity, and the photo count and disconnection state decide whether it is saved
        // directly, refused with a toast, or confirmed first.
        btnSave.setOnClickListener(new OnClickListener() {
            public void onClick(View arg0) {
            	
            	// The new value comes from the edit box. The previous value comes from the text
            	// that processExtraData put into txVwCounterIndication, so both must hold whole
            	// numbers for the parses below.
            	final String ind = ((TextView) ll.findViewById(R.id.edIndication)).getText().toString();    
            	String ind_prev = ((TextView) ll.findViewById(R.id.txtVwCounterIndication)).getText().toString();  
            	            	
            	// The limit is the larger kind when imageBO is visible; processExtraData sets that
            	// from account column 23.
            	final int MaxQuantity = GetConsumption(((ImageView) ll.findViewById(R.id.imageBO)).getVisibility()==View.VISIBLE); 
            	            	
            	// Checked before the emptiness test, so an empty box with no type selected gets
            	// the type toast, not the warning dialog.
            	if (!R1.isChecked() && !R2.isChecked() && !R3.isChecked()){showToastFromBackground(res.getString(R.string.select_indication_type)); return;}
            		
            	int IDIndicationType = 13;
            	// R1 keeps the starting value 13. R2 wins over R3 when both are checked.
            	if (R2.isChecked()) {IDIndicationType = 15;} else {if (R3.isChecked()) {IDIndicationType = 14;}}
            	            	
            	  // An empty box falls through to the warning dialog at the end of this handler.
            	  if (!ind.matches(""))  {
            		
            	final int Indication = Integer.parseInt(ind); final int IDIndicationType1 = IDIndicationType; final int Indication_prev = Integer.parseInt(ind_prev);
            	
            	// an out-of-range reading or a disconnected account needs a photo; with a photo an out-of-range reading is confirmed first
            	if (((Indication-Indication_prev <= MaxQuantity) && (Indication-Indication_prev >=0)) || (cursor_photo.getCount() <=0)) {
            	
            	// Saved directly when the rise is within range and the account is not
            	// disconnected, or when at least one photo exists. Example with limit 31: previous
            	// 1000, new 1020, account disconnected, no photos; the range test passes but this
            	// condition fails, so the branch below shows the disconnection toast.
            	if (((Indication-Indication_prev <= MaxQuantity) && (Indication-Indication_prev >=0) && (laDisconnection.getVisibility() != View.VISIBLE)) || (cursor_photo.getCount() != 0)) {
          
            	// The local and SOAP stores are separate. Only the local path records an attempt
            	// and starts a transfer.
            	if (!DBAndroidActivity.SOAP) {
                
            	// A return value of -1 marks failure; any other value counts as success.
            	long result = DBAndroidActivity.db.insertIndication(IDPlace, Indication, IDCounter, IDIndicationType1, Indication_prev,  DBAndroidActivity.NrSat, DBAndroidActivity.NrCounts);
            	
            	if (result != -1) {DBAndroidActivity.db.InsertAttemps(IDPlace, 1);
            			alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.ok_insert_indication), res.getString(R.string.yes));
          			
            			// Passing null means no progress dialog is shown. TransferIndications runs
            			// on the task's background thread after the success dialog has been
            			// opened.
            			MyTaskTransferIndication task = new MyTaskTransferIndication(null);
            			task.execute();

            	} else {
            	alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_insert_indication),res.getString(R.string.yes));
            		} } else {
            			
               		// In SOAP mode the indication goes through insertIndicationSOAP with the
               		// operator id, and no attempt is recorded.
               		long result = DBAndroidActivity.db.insertIndicationSOAP(IDPlace, Indication, IDCounter, DBAndroidActivity.IDOperator,IDIndicationType1);
             
               		if (result != -1) {
                    alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.ok_insert_indication), res.getString(R.string.yes));            			
                    } else {
                    alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_insert_indication),res.getString(R.string.yes));
            			}
            	      }
                       }
                    else { 
                    
                	    // The attempt is recorded even though nothing is saved. The toast is
                	    // picked in order: rise above the limit, then negative rise; otherwise the
                	    // refusal must come from the disconnection case.
                	    DBAndroidActivity.db.InsertAttemps(IDPlace, 1);
          	    
          	    	if (Indication-Indication_prev > MaxQuantity) {showToastFromBackground(res.getString(R.string.mess_no_foto_ind));
          	    	} else if (Indication-Indication_prev < 0) {showToastFromBackground(res.getString(R.string.mess_no_foto_minind));}  
            	    else {showToastFromBackground(res.getString(R.string.mess_no_foto_disconnection));}
            
            }
				            		
            } else {
            
            // This branch is reached only when the rise is out of range and photos exist. So
            // exactly one of the two messages below is set: the "max" one for a rise above the
            // limit, the "min" one for a drop.
            AlertDialog.Builder builder = new AlertDialog.Builder(fa);

            if ((Indication-Indication_prev > MaxQuantity))	{builder.setMessage(R.string.really_insert_max_indication);} 
				else if (Indication-Indication_prev < 0){	builder.setMessage(R.string.really_insert_min_indication);}
       	 
       	 builder.setIcon(R.drawable.info_dialog)
                   .setTitle(R.string.insert_i)
       			   .setCancelable(false)
                   .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                   // Confirming runs the same store as the direct path, with the same success and
                   // error dialogs.
                   public void onClick(DialogInterface dialog, int id) {
                   	
                   	if (!DBAndroidActivity.SOAP) {
                    
                	long result = DBAndroidActivity.db.insertIndication(IDPlace, Indication, IDCounter, IDIndicationType1, Indication_prev, DBAndroidActivity.NrSat, DBAndroidActivity.NrCounts);
                	
                	if (result != -1) {DBAndroidActivity.db.InsertAttemps(IDPlace, 1);
                			alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.ok_insert_indication), res.getString(R.string.yes));
                			
                			MyTaskTransferIndication task = new MyTaskTransferIndication(null);
                			task.execute();
                 
                	} else {
                	alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_insert_indication),res.getString(R.string.yes));
                		} } else {
                			
                			long result = DBAndroidActivity.db.insertIndicationSOAP(IDPlace, Indication, IDCounter, DBAndroidActivity.IDOperator,IDIndicationType1);
                            if (result != -1) {
                            alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.ok_insert_indication), res.getString(R.string.yes));
                            } else {
                            alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_insert_indication),res.getString(R.string.yes));
                    			}
                		}
                   	}
                       }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                       // Declining only closes the dialog; nothing is stored and no attempt is
                       // recorded.
                       public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();}
                       });
          AlertDialog alert = builder.create();
          alert.show();
                    
 		 
            	}
		
            } else {
            	  alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.warning_insert_indication),res.getString(R.string.yes));
            
            }
            }
        
        });
     
        btnDelete.setOnClickListener(new OnClickListener() 
        {
            public void onClick(View arg0) 
            {
            	
            	// Deletion always asks first; the chosen action runs only on the positive button.
            	AlertDialog.Builder builder = new AlertDialog.Builder(fa);
       		 
            	builder.setMessage(R.string.really_delete_indication)
                .setIcon(R.drawable.info_dialog)
                .setTitle(R.string.delete_i)
                .setCancelable(false)
                .setPositiveButton(R.string.yes,
                    new DialogInterface.OnClickListener() 
                    {
                        public void onClick(DialogInterface dialog, int id) 
                        {
                        
            	
                        if (!DBAndroidActivity.SOAP) {
                    
           	
                    // In local mode the remote delete runs first. Any result other than 999999
                    // lets the local row be removed with deleteIndicationFull; a result of 999999
                    // leaves the local row in place and shows the error.
                    int result = DBAndroidActivity.RunQueryDelIndication(IDPlace_remove, IDIndicationType_remove, Indication_remove, IDCounter_remove, String.valueOf(DBAndroidActivity.IDOperator), DateOfRemoval_remove);
                    
                    if (result != 999999) {  

          	
           	     // IDCounterIndication is nonzero only when processExtraData found a deletable
           	     // row; the *_remove strings come from that same row.
           	     long deleted = DBAndroidActivity.db.deleteIndicationFull(IDCounterIndication, IDPlace_remove, Indication_remove, IDCounter_remove, IDIndicationType_remove, DateOfRemoval_remove);
           	
           	     if (deleted != -1) {
          				alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.ok_delete_indication), res.getString(R.string.yes));
          			} else {
          				alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_delete_indication),res.getString(R.string.yes));
          			} } else {
              		alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_delete_indication),res.getString(R.string.yes));
                    }
          			
        } else {
        	         	
        	         // The SOAP delete reports success with 0, unlike the insert calls, which use
        	         // -1 for failure.
        	         long deleted = DBAndroidActivity.db.deleteIndicationSOAP(IDCounterIndication, DBAndroidActivity.IDOperator);
                     if (deleted == 0) {
                    alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.ok_delete_indication), res.getString(R.string.yes));          			
                       } else {
                    		alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.error_delete_indication),res.getString(R.string.yes));
              			}
        				
        			}
         
                        }
       	 
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    }
                    });
            		 AlertDialog alert = builder.create();
                     alert.show();
                	 
            }
        });	    
				
        // Fills every view just configured. It also sets ga, which onResume needs, so this call
        // must stay before the method returns.
        processExtraData();
        
		return ll;
	}
	
	/**
	 * Stores the image at _path as a photo of the current account, together with the current
	 * coordinates. It then reopens cursor_photo and refreshes the gallery so the new photo
	 * appears.
	 */
	public void onPhotoTaken() {         
		  Log.i("MakeMachine", "onPhotoTaken");          
		  _taken = true;
		   
		  BitmapFactory.Options options = new     BitmapFactory.Options();          
		  // A sample size of 4 keeps every fourth pixel in each direction; a 2048 by 1536 image
		  // decodes to 512 by 384.
		  options.inSampleSize = 4;            
		  final Bitmap bitmap = BitmapFactory.decodeFile(_path, options);
		  
		  DBAndroidActivity.db.InsertPhoto(bitmap, ListAccountsActivity.uid, DBAndroidActivity.Lat, DBAndroidActivity.Lon);  
		  // The old cursor is closed before being replaced, so the adapter never reads a cursor
		  // that is no longer referenced.
		  if (cursor_photo!=null) {cursor_photo.close();}
		  cursor_photo = DBAndroidActivity.db.getPhotos(ListAccountsActivity.uid);
		  
		  ((ImageAdapter)ga.getAdapter()).notifyDataSetChanged();
		   
		  _field.setVisibility(View.GONE);        

		 }
	
	 /**
	  * Attached to _button, which is hidden when the view is created; its handler only writes a
	  * log line.
	  */
	 public class ButtonClickHandler implements View.OnClickListener {          
		  public void onClick( View view ){
		   Log.i("MakeMachine", "ButtonClickHandler.onClick()");
		  }     
		 } 
	
	/**
	 * Closes the three data cursors and the photo cursor before the fragment is destroyed.
	 */
	@Override
	public void onDestroy(){
		if (cr1 != null) {cr1.close();}	   			
	    if (cr2 != null) {cr2.close();}
	    if (cr3 != null) {cr3.close();}
	    if (cursor_photo != null) {cursor_photo.close();}

		super.onDestroy();
 }
	
	/**
	 * Same cleanup as onDestroy. onResume reopens only cursor_photo, because cr1, cr2 and cr3 are
	 * used only during processExtraData.
	 */
	@Override 
	public void onStop() {
		super.onStop();
		
		if (cr1 != null) {cr1.close();}	   			
	    if (cr2 != null) {cr2.close();}
	    if (cr3 != null) {cr3.close();}
	    if (cursor_photo != null) {cursor_photo.close();}
	    
		}
	
	/**
	 * Local-mode cursors: cr1 holds the account rows, cr2 the counter's indications and cr3 the
	 * disconnection reason. processExtraData closes them once it has read them.
	 */
	Cursor cr1;
	Cursor cr2;
	Cursor cr3;

	int IDStreet;
	int IDCounter;
	/**
	 * Zero unless the latest indication can be deleted by this operator; the delete handler passes
	 * it to both delete paths.
	 */
	int IDCounterIndication;
	int IDLocation;
	/**
	 * Parsed from the account data; the save handler sends it with every new indication.
	 */
	int IDPlace;
	Intent intent;

	/**
	 * This fills the view for ListAccountsActivity.uid. In SOAP mode it reads XML "Table" elements
	 * from a remote query and returns early, so cursor_photo, SaldoDate and no_info are set only
	 * in local mode; the gallery gets its adapter in both.
	 */
	public void processExtraData() {
		
		// Shared by the several date parses below. In SOAP mode the deletability test later uses
		// whatever value the indication date parse left here.
		Date date = null;		
		Intent intent = fa.getIntent();
		intent.resolveActivity(fa.getPackageManager());
		
		// Copied once so both branches load the same account even if the shared uid changes
		// meanwhile.
		int uid = ListAccountsActivity.uid;
    
    // SOAP mode: three remote queries return XML, and each "Table" element becomes one map of
    // column name to text. The branch ends with return, so the photo cursor and the local-mode
    // fields are never set here.
    if (DBAndroidActivity.SOAP) {
    	ga = (Gallery) ll.findViewById(R.id.gallery1);
    	// The adapter is attached with no photo cursor loaded, so its count stays 0 until onResume
    	// or onPhotoTaken opens one.
    	ga.setAdapter(new ImageAdapter(fa));
    
    	String result = DBAndroidActivity.RunQuery(DBAndroidActivity.db.getAccountAllDataSQL(uid, DBAndroidActivity.ClosingDate));
    	ArrayList<HashMap<String, String>> mylist1 = new ArrayList<HashMap<String, String>>();
    	ArrayList<HashMap<String, String>> mylist2 = new ArrayList<HashMap<String, String>>();
    	ArrayList<HashMap<String, String>> mylist3 = new ArrayList<HashMap<String, String>>();
    	
    	Document doc = XMLfunctions.XMLfromString(result);
    	NodeList nodes = doc.getElementsByTagName("Table");
    	// The loop stops one element short: with three "Table" elements, only the first two become
    	// maps.
    	for (int i = 0; i < nodes.getLength() - 1; i++) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		Element e = (Element) nodes.item(i);
    		map.put("_id", XMLfunctions.getValue(e, "_id"));
    		map.put("IDPlace", XMLfunctions.getValue(e, "IDPlace"));
    		map.put("Location", XMLfunctions.getValue(e, "Location"));
    		map.put("StreetName", XMLfunctions.getValue(e, "StreetName"));
    		map.put("House", XMLfunctions.getValue(e, "House"));
    		map.put("Block", XMLfunctions.getValue(e, "Block"));
    		map.put("Flat", XMLfunctions.getValue(e, "Flat"));
    		map.put("FIO", XMLfunctions.getValue(e, "FIO"));
    		map.put("IsActive", XMLfunctions.getValue(e, "IsActive"));
    		map.put("ContractSeria", XMLfunctions.getValue(e, "ContractSeria"));
    		map.put("ContractNumber", XMLfunctions.getValue(e, "ContractNumber"));
    		map.put("Frozen", XMLfunctions.getValue(e, "Frozen"));
    		map.put("Invest", XMLfunctions.getValue(e, "Invest"));
    		map.put("PaymentSum", XMLfunctions.getValue(e, "PaymentSum"));
    		map.put("InputDate", XMLfunctions.getValue(e, "InputDate"));
    		map.put("Saldo_money", XMLfunctions.getValue(e, "Saldo_money"));
    		map.put("Saldo_quantity", XMLfunctions.getValue(e, "Saldo_quantity"));
    		map.put("Increment_money", XMLfunctions.getValue(e, "Increment_money"));
    		map.put("IDCounter", XMLfunctions.getValue(e, "IDCounter"));
    		map.put("Account", XMLfunctions.getValue(e, "Account"));
    		map.put("CorrectionSum", XMLfunctions.getValue(e, "CorrectionSum"));
    		map.put("DisconnectionDate", XMLfunctions.getValue(e, "DisconnectionDate"));
    		mylist1.add(map);
    	}
    	
    	if (!mylist1.isEmpty()) {
    		// " 00:00:00" is appended so the bare date matches the full "yyyy-MM-dd HH:mm:ss"
    		// pattern. The same extended string is then passed to the disconnection reason query.
    		if (mylist1.get(0).get("DisconnectionDate") != "" && mylist1.get(0).get("DisconnectionDate") != null) {
    			laDisconnection.setVisibility(View.VISIBLE); laDisconnection1.setVisibility(View.VISIBLE);
    			String dtStart = mylist1.get(0).get("DisconnectionDate") + " 00:00:00";
    			SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    			try {date = fullDate.parse(dtStart);} catch (ParseException e) {e.printStackTrace();}
    			SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy");
    			String newdateB = newformat.format(date);
    			tvDisconnectionDate.setText(newdateB + "; ");tvDisconnectionDate.setTextColor(Color.MAGENTA);
    			
    			doc = XMLfunctions.XMLfromString(DBAndroidActivity.RunQuery(DBAndroidActivity.db.getDisconnectionReasonSQL(uid, dtStart)));
    			nodes = doc.getElementsByTagName("Table");
    			for (int i = 0; i < nodes.getLength() - 1; i++) {
    				HashMap<String, String> map = new HashMap<String, String>();
    				Element e1 = (Element) nodes.item(i);
    				map.put("ActionReason", XMLfunctions.getValue(e1, "ActionReason"));
    				mylist3.add(map);
    			}
    			// Only the first reason row is shown; with no rows the text is cleared, but the
    			// colour is still set.
    			if (!mylist3.isEmpty()) {tvDisconnectionReason.setText(mylist3.get(0).get("ActionReason"));tvDisconnectionReason.setTextColor(Color.MAGENTA);} else {tvDisconnectionReason.setText("");tvDisconnectionReason.setTextColor(Color.MAGENTA);}
    		} else {
    			laDisconnection.setVisibility(View.GONE); laDisconnection1.setVisibility(View.GONE);
    		}
    		
    		// Every account value comes from the first map; any further maps are ignored.
    		tvAccount.setText(mylist1.get(0).get("Account"));
    		IDPlace = Integer.parseInt(mylist1.get(0).get("IDPlace"));
    		tvFIO.setText(mylist1.get(0).get("FIO"));
    		tvLocation.setText(mylist1.get(0).get("Location"));
    		tvStreetName.setText(mylist1.get(0).get("StreetName")+"; ");
    		tvHouse.setText(mylist1.get(0).get("House")+"; ");
    		tvFlat.setText(mylist1.get(0).get("Flat"));
    		tvContract.setText(mylist1.get(0).get("ContractNumber"));
    		tvSaldo.setText(String.format("%.2f",Float.parseFloat(mylist1.get(0).get("Saldo_money"))) + "; ");
    		tvCalculation.setText(String.format("%.2f",Float.parseFloat(mylist1.get(0).get("Increment_money"))) + "; ");
    		tvCorrection.setText(String.format("%.2f",Float.parseFloat(mylist1.get(0).get("CorrectionSum"))) + "; ");
    		tvPayments.setText(String.format("%.2f",Float.parseFloat(mylist1.get(0).get("PaymentSum"))) + "; ");
    		// Rest is saldo plus increment plus correction minus payments. Example: 100.00 + 50.00
    		// + 0.00 − 120.00 = 30.00, which is above 1, so it is shown in red, bold and 5 pixels
    		// larger.
    		Float Rest = Float.parseFloat(mylist1.get(0).get("Saldo_money"))+Float.parseFloat(mylist1.get(0).get("Increment_money"))+Float.parseFloat(mylist1.get(0).get("CorrectionSum"))-Float.parseFloat(mylist1.get(0).get("PaymentSum"));
    		tvRest.setText(String.format("%.2f",Rest));
    		
    		if (Rest>1) {tvRest.setTextColor(Color.RED); tvRest.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5);  tvRest.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
    		}
    		
    		// IDCounter becomes 0 when the account has no counter value; the indication query
    		// below is still run with it.
    		if (mylist1.get(0).get("IDCounter") != null && mylist1.get(0).get("IDCounter") != "") {IDCounter = Integer.parseInt(mylist1.get(0).get("IDCounter"));} else {IDCounter = 0;}
    	}
    	
    	// Deletability is reset before the indications are read, so a value from an earlier load
    	// cannot carry over.
    	IDCounterIndication = 0;
    	btnDelete.setVisibility(View.INVISIBLE);
    	doc = XMLfunctions.XMLfromString(DBAndroidActivity.RunQuery(DBAndroidActivity.db.getIndicationsDataSQL(IDCounter)));
    	nodes = doc.getElementsByTagName("Table");
    	for (int i = 0; i < nodes.getLength() - 1; i++) {
    		HashMap<String, String> map = new HashMap<String, String>();
    		Element e1 = (Element) nodes.item(i);
    		map.put("Serial", XMLfunctions.getValue(e1, "Serial"));
    		map.put("Indication", XMLfunctions.getValue(e1, "Indication"));
    		map.put("DateOfRemoval", XMLfunctions.getValue(e1, "DateOfRemoval"));
    		map.put("IndicationType", XMLfunctions.getValue(e1, "IndicationType"));
    		map.put("SealNumber", XMLfunctions.getValue(e1, "SealNumber"));
    		map.put("TypeCounter", XMLfunctions.getValue(e1, "TypeCounter"));
    		map.put("IDCounterIndication", XMLfunctions.getValue(e1, "IDCounterIndication"));
    		map.put("IDIndicationType", XMLfunctions.getValue(e1, "IDIndicationType"));
    		map.put("IDOperator", XMLfunctions.getValue(e1, "IDOperator"));
    		mylist2.add(map);
    	}
    	
    	tvCounterIndication.setText("");
    	// Only the first indication map is shown. When there is none, the code skips to the block
    	// that hides all counter and input views.
    	if (!mylist2.isEmpty()) {
    		tvCounter.setText(mylist2.get(0).get("TypeCounter"));
    		tvCounterSerial.setText(mylist2.get(0).get("Serial"));
    		
    		SpannableString content = new SpannableString(mylist2.get(0).get("Indication"));
    		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
    		tvCounterIndication.setText(content);
    		
    		tvCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5);
    		tvCounterIndicationDateOfRemoval.setText(mylist2.get(0).get("DateOfRemoval"));
    		tvCounterIndicationType.setText(mylist2.get(0).get("IndicationType"));
    		tvCounterSealNumber.setText(mylist2.get(0).get("SealNumber"));
    		
    		String dtStart = mylist2.get(0).get("DateOfRemoval");
    		// In SOAP mode the three indication rows are shown only when the type id is exactly
    		// "13".
    		if (!mylist2.get(0).get("IDIndicationType").equals("13")) {
    			laIndication.setVisibility(View.GONE);
    			laDateIndication.setVisibility(View.GONE);
    			laTypeIndication.setVisibility(View.GONE);
    		} else {
    			laIndication.setVisibility(View.VISIBLE);
    			laDateIndication.setVisibility(View.VISIBLE);
    			laTypeIndication.setVisibility(View.VISIBLE);
    		}
    		
    		SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    		String newdateB = "";
    		// A missing date becomes "", which fails to parse; the date text is then cleared and
    		// date keeps its earlier value.
    		if (dtStart==null) {dtStart=""; }
    		try {date = fullDate.parse(dtStart);
    		SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    		newdateB = newformat.format(date);} catch (ParseException e) {e.printStackTrace();}
    		tvCounterIndicationDateOfRemoval.setText(newdateB);
    		
    		// Deletable only when the type is 13, the date is later than
    		// DBAndroidActivity.ClosingDate, and the row's operator is the current one. Both
    		// outcomes return, so the hiding block below runs only when there are no indications.
    		if (Integer.parseInt(mylist2.get(0).get("IDIndicationType"))==13 && date.after(DBAndroidActivity.ClosingDate) && Integer.parseInt(mylist2.get(0).get("IDOperator")) == DBAndroidActivity.IDOperator) {
    			IDCounterIndication = Integer.parseInt(mylist2.get(0).get("IDCounterIndication"));
    			btnDelete.setVisibility(View.VISIBLE);
    			tvCounterIndication.setTextColor(Color.GREEN);
    			return;
    		}
    		IDCounterIndication = 0;
    		btnDelete.setVisibility(View.INVISIBLE);
    		return;
    	}
    	
    	// No indication exists, so every input, counter value, label and type button is hidden and
    	// no new indication can be entered.
    	lbNewCounterIndication.setVisibility(View.GONE);
    	edIndication.setVisibility(View.GONE);
    	btnDelete.setVisibility(View.GONE);
    	btnSave.setVisibility(View.GONE);
    	
    	tvCounter.setText("");
    	tvCounter.setVisibility(View.GONE);
    	tvCounterSerial.setText("");
    	tvCounterSerial.setVisibility(View.GONE);
    	tvCounterIndicationDateOfRemoval.setText("");
    	tvCounterIndicationDateOfRemoval.setVisibility(View.GONE);
    	tvCounterIndicationType.setText("");
    	tvCounterIndicationType.setVisibility(View.GONE);
    	tvCounterSealNumber.setText("");
    	tvCounterSealNumber.setVisibility(View.GONE);
    	
    	R1.setVisibility(View.GONE);
    	R2.setVisibility(View.GONE);
    	R3.setVisibility(View.GONE);
    	
    	lbCounter.setVisibility(View.GONE);
    	lbCounterSerial.setVisibility(View.GONE);
    	lbCounterIndication.setVisibility(View.GONE);
    	lbCounterIndicationDateOfRemoval.setVisibility(View.GONE);
    	lbCounterIndicationType.setVisibility(View.GONE);
    	lbCounterSealNumber.setVisibility(View.GONE);
    	return;
    }
		    		
        // Local mode starts by reopening the photo cursor, before the gallery adapter is created,
        // so the adapter's first count reflects this account's photos.
        if (cursor_photo!=null) {cursor_photo.close();}
        
          cursor_photo = DBAndroidActivity.db.getPhotos(uid);
        
          ga = (Gallery) ll.findViewById(R.id.gallery1);
          IM = new ImageAdapter(fa);
        		  
        // A long press opens the pressed photo at full size; returning false leaves the event
        // unconsumed.
        ga.setAdapter(new ImageAdapter(fa));
        ga.setOnItemLongClickListener(new OnItemLongClickListener() {
        public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
             loadPhoto((ImageView) arg1, 300, 300, arg2);
             return false;
           } 
        });
        
        // Positions the cursor on the first photo when there is one; getView and loadPhoto move it
        // to the needed position anyway.
        if (cursor_photo.getCount()>0) {cursor_photo.moveToFirst();}
  
        // Every account row is processed in turn. Each row overwrites the same views and fields,
        // so the last row's values are the ones left, while no_info keeps appending across rows.
        cr1 = DBAndroidActivity.db.getAccountAllData(uid, DBAndroidActivity.ClosingDate);
        no_info = "";                  
        if (cr1.moveToFirst()) {
        	do {
        		// A "0" in column 26 or 27 adds the matching missing-data message.
        		if (cr1.getString(26).equals("0"))  {no_info+=res.getString(R.string.no_info_area);}
        		if (cr1.getString(27).equals("0"))  {no_info+=res.getString(R.string.no_info_flats);}
        		// A non-null column 23 shows imageBO. That visibility is what later makes
        		// GetConsumption return the larger limits.
        		if (cr1.getString(23)!=null)  {((ImageView)ll.findViewById(R.id.imageBO)).setVisibility(View.VISIBLE);} else {((ImageView)ll.findViewById(R.id.imageBO)).setVisibility(View.GONE);}
                        		
        		
        		SaldoDate = cr1.getString(24);
        		ObhodFrom = cr1.getString(25);
        		if (cr1.getString(21) == null) {
        			laDisconnection.setVisibility(View.GONE); laDisconnection1.setVisibility(View.GONE);
        		} else {laDisconnection.setVisibility(View.VISIBLE); laDisconnection1.setVisibility(View.VISIBLE);
        			// Column 21 is non-null in this branch, so the "" fallback is never used here.
        			String dtStart = cr1.getString(21); if (dtStart==null) {dtStart="";}
        						SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        						String newdateB = "";
        						try {date = fullDate.parse(dtStart);
        						SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy");  
        						newdateB = newformat.format(date);} catch (ParseException e) {e.printStackTrace();}
       		
        			tvDisconnectionDate.setText(newdateB + "; ");tvDisconnectionDate.setTextColor(Color.MAGENTA);
        		
        		
        				// The reason is looked up with the raw column 21 text, and the first row
        				// of cr3 is shown.
        				cr3 = DBAndroidActivity.db.getDisconnectionReason(uid, dtStart);
        		if (cr3.moveToFirst()) {tvDisconnectionReason.setText(cr3.getString(0));tvDisconnectionReason.setTextColor(Color.MAGENTA);} else {tvDisconnectionReason.setText("");tvDisconnectionReason.setTextColor(Color.MAGENTA);}
        		}
        		
        		tvAccount.setText(cr1.getString(19));
        		
        	    // The account number is extended only when ObhodFrom parses into a date; otherwise
        	    // it stays as set just above.
        	    if (ObhodFrom!=null) {
        	    								SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");        	    								
        	    								String newdateB = "";
        	    								try {Date date1 = fullDate.parse(ObhodFrom);
        	    	    							SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy");  
        	    	    							newdateB = newformat.format(date1);} catch (ParseException e) {e.printStackTrace();}
        	    								if (!newdateB.equals(""))  {  
        	    								tvAccount.setText(cr1.getString(19)+" ("+res.getString(R.string.obhod)+" "+newdateB+")");}        	    								
        	    								}
        		
        		IDPlace = Integer.parseInt(cr1.getString(1));
        		tvFIO.setText(cr1.getString(7));
        		tvLocation.setText(cr1.getString(2));		
        		tvStreetName.setText(cr1.getString(3)+"; ");
        		tvHouse.setText(cr1.getString(4)+"; ");		
        		tvFlat.setText(cr1.getString(6));
        		// The contract date from column 22 is reformatted to "dd.MM.yyyy". When the
        		// contract number in column 10 is null, the field is cleared whatever the date
        		// holds.
        		String dtContract = cr1.getString(22);
        		SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        		if (dtContract==null) {dtContract=""; }
        		String newdateB = "";
        				try {date = fullDate.parse(dtContract);
        
        				SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy");  
        				newdateB = newformat.format(date);} catch (ParseException e) {e.printStackTrace();}
        		if (cr1.getString(10) == null) {tvContract.setText("");}
        		else {tvContract.setText(cr1.getString(10) + " " + res.getString(R.string.from) + " " + newdateB);}
        		tvSaldo.setText(String.format("%.2f",cr1.getFloat(15)) + "; ");
        		tvCalculation.setText(String.format("%.2f",cr1.getFloat(17)) + "; ");
        		tvCorrection.setText(String.format("%.2f",cr1.getFloat(20)) + "; ");
        		tvPayments.setText(String.format("%.2f",cr1.getFloat(13)) + "; ");
        		// Same sum as the SOAP branch, taken from columns 15, 17, 20 and 13. Here a Rest
        		// above 1 turns yellow instead of red.
        		Float Rest = cr1.getFloat(15)+cr1.getFloat(17)+cr1.getFloat(20)-cr1.getFloat(13);
        		tvRest.setText(String.format("%.2f",Rest));
        		         		
        		if (Rest>1) {tvRest.setTextColor(Color.YELLOW); tvRest.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5);  tvRest.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
        		}
        		// A saldo above 1 alone turns the saldo text red, bold and larger; e.g. 1.50
        		// qualifies, 1.00 does not.
        		if (cr1.getFloat(15)>1) {tvSaldo.setTextColor(Color.RED); tvSaldo.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5); tvSaldo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
        		}
        		
        		// The counter id read here selects the indications loaded into cr2.
        		IDCounter = cr1.getInt(18);
                		
        	}  while (cr1.moveToNext());
        }

        // Reset before reading indications. Each row sets or clears these again, so the outcome of
        // the last row is what stays.
        IDCounterIndication = 0;
        btnDelete.setVisibility(View.INVISIBLE);
        cr2 = DBAndroidActivity.db.getIndicationsData(IDCounter);
        
        tvCounterIndication.setText("");		                                               		
        if (cr2.moveToFirst()) {
        	do {
        		// The literal "Neidentificat" in column 5 adds the counter-type message. A serial
        		// in column 0 shorter than 3 characters, and a blank seal in column 4, each add
        		// no_info_seal_counter.
        		if (cr2.getString(5).equals("Neidentificat")) {no_info+=res.getString(R.string.no_info_type_counter);}
        		
        		if (cr2.getString(0)==null || cr2.getString(0).length()<3) {no_info+=res.getString(R.string.no_info_seal_counter);}
        		
        		if (cr2.getString(4)==null || cr2.getString(4).trim().equals("")) {no_info+=res.getString(R.string.no_info_seal_counter);}
        		
        		// All counter views and the type buttons are made visible for every row, undoing
        		// any hiding left from an earlier load.
        		tvCounter.setVisibility(View.VISIBLE);tvCounterSerial.setVisibility(View.VISIBLE);tvCounterIndicationDateOfRemoval.setVisibility(View.VISIBLE);tvCounterIndicationType.setVisibility(View.VISIBLE);tvCounterSealNumber.setVisibility(View.VISIBLE);R1.setVisibility(View.VISIBLE);R2.setVisibility(View.VISIBLE);R3.setVisibility(View.VISIBLE);
                
        		tvCounter.setText(cr2.getString(5));
        		tvCounterSerial.setText(cr2.getString(0));
		
        		// The indication is underlined and drawn 5 pixels larger than the base font.
        		SpannableString content = new SpannableString(cr2.getString(1));
        		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        		tvCounterIndication.setText(content);		
		
        		tvCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5);
        		tvCounterIndicationDateOfRemoval.setText(cr2.getString(2));		
        		tvCounterIndicationType.setText(cr2.getString(3));
        		tvCounterSealNumber.setText(cr2.getString(4));
		
        		String dtStart = cr2.getString(2);
        		if (dtStart==null) {dtStart=""; }
        		SimpleDateFormat fullDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
        		// The raw "yyyy-MM-dd HH:mm:ss" value is shown as "dd.MM.yyyy HH:mm:ss"; a parse
        		// failure leaves the text empty.
        		String newdateB = "";try {date = fullDate.parse(dtStart);
        		SimpleDateFormat newformat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");  
        		newdateB = newformat.format(date);} catch (ParseException e) {e.printStackTrace();}
        		// Current time, used below to allow deletion only for a reading taken today.
        		Date Now = new Date();
        		tvCounterIndicationDateOfRemoval.setText(newdateB);
                
        		// readings of types 13, 14 and 15 from the closing month are shown to everybody, others only to admins and masters
        		if (!(cr2.getString(7).equals("13") || cr2.getString(7).equals("14") || cr2.getString(7).equals("15")) || ((date.getMonth() != DBAndroidActivity.ClosingDate.getMonth()))) {
        			
        			if (DBAndroidActivity.IsAdmin(DBAndroidActivity.IDOperator) || DBAndroidActivity.IsMaster(DBAndroidActivity.IDOperator)) {
        			laIndication.setVisibility(View.VISIBLE);
                    laDateIndication.setVisibility(View.VISIBLE);
         	        laTypeIndication.setVisibility(View.VISIBLE);
         	        } else {
         	        laIndication.setVisibility(View.GONE);
                    laDateIndication.setVisibility(View.GONE);
         	        laTypeIndication.setVisibility(View.GONE);
         	        }
        		} else {
        			laIndication.setVisibility(View.VISIBLE);
     	            laDateIndication.setVisibility(View.VISIBLE);
         	        laTypeIndication.setVisibility(View.VISIBLE);
        		} 
                
        		// A null operator column leaves 0, so such a row matches only when
        		// DBAndroidActivity.IDOperator is also 0.
        		int IDOperator = 0;
        		if (cr2.getString(8)!=null) {IDOperator = Integer.parseInt(cr2.getString(8));}
        		
        		// A row is deletable when its type is 13, 14 or 15, its date is later than
        		// ClosingDate, and it belongs to the current operator. Its identifying values are
        		// then copied into the *_remove fields for the delete handler.
        		if ((Integer.parseInt(cr2.getString(7))==13 || Integer.parseInt(cr2.getString(7))==14 || Integer.parseInt(cr2.getString(7))==15) && (date.after(DBAndroidActivity.ClosingDate)) && IDOperator == DBAndroidActivity.IDOperator) { 
        		
                	IDCounterIndication = Integer.parseInt(cr2.getString(6));
                	IDPlace_remove = String.valueOf(IDPlace);
                	Indication_remove = content.toString();
                	IDCounter_remove = cr2.getString(10);
                	IDIndicationType_remove = cr2.getString(7);
                	DateOfRemoval_remove = newdateB;
                    		                      
        		// Even a deletable row shows the delete button only when its day, month and year
        		// match today; otherwise the button is removed from the layout.
        		if (Now.getMonth() == date.getMonth() && Now.getYear() == date.getYear() && Now.getDate() == date.getDate()) {btnDelete.setVisibility(View.VISIBLE);} 
        			else {btnDelete.setVisibility(View.GONE);}
        			
				tvCounterIndication.setTextColor(Color.GREEN);
				
        		} else {IDCounterIndication = 0;
                        btnDelete.setVisibility(View.INVISIBLE);
        		}
        	}  while (cr2.moveToNext());
        } else {
            		// No indication rows: the input and counter views are hidden, as in the SOAP
            		// branch.
            		lbNewCounterIndication.setVisibility(View.GONE);
            		R1.setVisibility(View.GONE);R2.setVisibility(View.GONE);R3.setVisibility(View.GONE);	
            		edIndication.setVisibility(View.GONE);
            		btnDelete.setVisibility(View.GONE);
            		btnSave.setVisibility(View.GONE);
            		
            	
            		tvCounter.setText("");
                    tvCounter.setVisibility(View.GONE);
                    tvCounterSerial.setText("");
                    tvCounterSerial.setVisibility(View.GONE);
                    tvCounterIndicationDateOfRemoval.setText("");
                    tvCounterIndicationDateOfRemoval.setVisibility(View.GONE);
                    tvCounterIndicationType.setText("");
                    tvCounterIndicationType.setVisibility(View.GONE);
                    tvCounterSealNumber.setText("");
                    tvCounterSealNumber.setVisibility(View.GONE);  
                    
                    lbCounter.setVisibility(View.GONE);
                    lbCounterSerial.setVisibility(View.GONE);
                    lbCounterIndication.setVisibility(View.GONE);
                    lbCounterIndicationDateOfRemoval.setVisibility(View.GONE);
                    lbCounterIndicationType.setVisibility(View.GONE);
                    lbCounterSealNumber.setVisibility(View.GONE);
                         
        		 }
               		           
               // The three data cursors are closed as soon as they have been read; cursor_photo
               // stays open because the gallery keeps reading it.
               if (cr1 != null && !cr1.isClosed()) {cr1.close();}
               if (cr2 != null && !cr2.isClosed()) {cr2.close();}
               if (cr3 != null && !cr3.isClosed()) {cr3.close();}
           
               // The icon follows the text collected in this load: it is hidden when nothing was
               // appended.
               if (no_info.equals("")) {((ImageView) ll.findViewById(R.id.ImageNoInfo)).setVisibility(View.GONE);} 
               	else {((ImageView) ll.findViewById(R.id.ImageNoInfo)).setVisibility(View.VISIBLE);}       
	}
		                                   
	/**
	 * Shows a one-button dialog. Pressing the button always starts ViewInfoAccount, so every
	 * success and error message in this class leads there once acknowledged.
	 */
	public void alertboxNeutral(String title, String mymessage ,String positive)      
	   {  
	       AlertDialog.Builder alertbox = new AlertDialog.Builder(fa);
	       alertbox.setTitle(title);
	       alertbox.setMessage(mymessage);             
	       alertbox.setPositiveButton(positive,
	                       new DialogInterface.OnClickListener() {
	                             public void onClick(DialogInterface arg0, int arg1) {
	                            	  Intent i = new Intent(fa, ViewInfoAccount.class);
	                                  startActivity(i);
	                             }
	                       });    

	     alertbox.show();
	}
	
	/**
	 * Closes the photo cursor and any data cursor still open; ImageAdapter then reports 0 items
	 * until onResume reopens the photo cursor.
	 */
	@Override
	public void onPause() { // вызывается при скрывании активити (фрагмента)
		super.onPause();
		
	    if (cursor_photo != null && !cursor_photo.isClosed()) {
	    	cursor_photo.close();
		}
	    if (cr1 != null && !cr1.isClosed()) {
            cr1.close();}
        if (cr2 != null && !cr2.isClosed()) {
            cr2.close();}
        if (cr3 != null && !cr3.isClosed()) {
            cr3.close();}
		
		Log.v("Pausing", String.format("Pausing with DetailAccount")); // пишем об этом в лог
		
	}
	
	/**
	 * Reopens the photo cursor and refreshes the gallery. This relies on ga having been set by
	 * processExtraData during onCreateView, which runs before the first onResume.
	 */
	@Override
	public void onResume() { // вызывается при отображении активити
	    super.onResume();
        if (cursor_photo!=null) {cursor_photo.close();}
        cursor_photo = DBAndroidActivity.db.getPhotos(ListAccountsActivity.uid);  
        ((ImageAdapter)ga.getAdapter()).notifyDataSetChanged();
        // Clearing and then requesting focus puts the focus back into the indication box.
        edIndication.clearFocus();
        edIndication.requestFocus();
	    }
	
	/**
	 * Gallery adapter over the shared cursor_photo. It holds no rows of its own: each call reads
	 * the cursor's current state.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context ctx;
		int imageBackground;
    
	   	/**
	   	 * Reads the gallery item background from the Gallery1 styleable and recycles the
	   	 * TypedArray right away.
	   	 */
	   	public ImageAdapter(Context c) 	{ ctx = c;
		TypedArray ta = fa.obtainStyledAttributes(R.styleable.Gallery1);
	    // The background is the Gallery1 styleable's galleryItemBackground, with 1 as the fallback.
	    imageBackground = ta.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1); ta.recycle(); }
	    
	   	/**
	   	 * Reports 0 while the cursor is null or closed, so the gallery asks for no views in that
	   	 * state.
	   	 */
	   	@Override
        public int getCount() {if (cursor_photo!=null && !cursor_photo.isClosed()) return cursor_photo.getCount(); else return 0;}
	        	
	    /**
	     * Item and id are both the plain position, which loadPhoto also uses as the cursor row.
	     */
	    @Override    
	    public Object getItem(int arg0) {return arg0;}

		@Override
	    public long getItemId(int arg0) {return arg0;}

		/**
		 * Creates a new view for every call: it moves the cursor to the row, decodes the "Photo"
		 * blob and shows it as a 150 by 120 pixel item stretched to fit.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
	            ImageView iv = new ImageView(ctx);  
	            if (cursor_photo!=null && !cursor_photo.isClosed()) {
	            cursor_photo.moveToPosition(position);
		 		byte[] data = cursor_photo.getBlob(cursor_photo.getColumnIndex("Photo"));
		        Bitmap bitmap1 = BitmapFactory.decodeByteArray(data, 0, data.length);
	            iv.setImageBitmap(bitmap1);  
	            iv.setScaleType(ImageView.ScaleType.FIT_XY);  
	            iv.setLayoutParams(new Gallery.LayoutParams(150, 120));
	            iv.setBackgroundResource(imageBackground); 
	             } else { iv = null;} 
	            return iv;
	        }
	}	
	
	/**
	 * Shows the photo at cursor row p in a dialog built from custom_fullimage_dialog, stretched to
	 * fit, with one button that closes it. Nothing is shown when the cursor is null or closed.
	 */
	private void loadPhoto(ImageView v, int w, int h, int p) {       
        photoDrawable = v.getDrawable();
			final AlertDialog.Builder zoomphoto = new AlertDialog.Builder(fa);

			LayoutInflater inflater = (LayoutInflater) fa
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Resources res = getResources();

			final View relativeLayout = inflater.inflate(
					R.layout.custom_fullimage_dialog, (ViewGroup) ll
							.findViewById(R.id.layout_root));

			ImageView image = (ImageView) relativeLayout
					.findViewById(R.id.fullimage);

			if (cursor_photo!=null && !cursor_photo.isClosed()){
			cursor_photo.moveToPosition(p);

			// The blob is decoded again at full size, not taken from the smaller gallery view that
			// was pressed.
			byte[] data = cursor_photo.getBlob(cursor_photo
					.getColumnIndex("Photo"));
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			image.setImageBitmap(bitmap);

			image.setScaleType(ScaleType.FIT_XY);

			zoomphoto.setView(relativeLayout);
			zoomphoto.setPositiveButton(res.getString(R.string.yes),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							dialog.dismiss();

						}
					});

			zoomphoto.create();

			zoomphoto.show();
		}
         
    }
                               
    /**
     * Posts the toast to the UI thread, so it may be called from any thread; from a click handler
     * it runs at once.
     */
    public void showToastFromBackground(final String message){
        fa.runOnUiThread(new Runnable() {
            public void run() {                
                Toast.makeText(fa, message, Toast.LENGTH_LONG).show();
            }
        });
    }
    
    /**
     * A detached fragment with a view uses the view's context and one without a view throws
     * IllegalStateException; an attached fragment uses the activity's application context.
     */
    @Override
    public final Context getContext()
    {
        Context mInnerContext;
    	if ( isDetached() ) {
            if ( getView() == null ) {
                throw new IllegalStateException( "..." );
            } else {
                mInnerContext = getView().getContext();
            }
        } else {
        	mInnerContext = this.getActivity().getApplicationContext();
        }
        return mInnerContext;
    }
    
    /**
     * Only forwards to the superclass; no view is rebuilt here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Runs DBAndroidActivity.db.TransferIndications on a background thread. The optional progress
     * dialog is shown before and dismissed after; with null, as passed by the save handler,
     * neither happens.
     */
    public class MyTaskTransferIndication extends AsyncTask<Void, Void, Void> {
        
        private ProgressDialog progress;
		public MyTaskTransferIndication(ProgressDialog progress) {
			this.progress = progress;
		}
        
        @Override
        public void onPreExecute() {
			  if (progress!=null) {progress.show();}		      		  
		  		}
        
        @Override
        public Void doInBackground(Void... unused) {
        
        DBAndroidActivity.db.TransferIndications(null);
		
		return null;

        }
        
        @Override
        public void onPostExecute(Void unused) {
            if (progress!=null) {progress.dismiss();}
       }
        }
        
        /**
         * Returns the allowed rise for a new indication. Months 0–2 and 9–11 use
         * MaxQuantityWinterCazan when Pribory is true; months 3–8 use MaxQuantitySummerCazan.
         * Without Pribory the answer is MaxQuantityCooker for every month. Example: month 9 with
         * Pribory gives 1500.
         */
        public int GetConsumption(boolean Pribory) {		  
    		// Calendar.MONTH counts from 0, so 0 is January and 11 is December.
    		int Month = (new GregorianCalendar()).get(Calendar.MONTH);
    		

    		switch (Month) {
    		case 0 : {
    			  if (Pribory) return MaxQuantityWinterCazan;
    		   else return MaxQuantityCooker; }
    		case 1 : {
    			  if (Pribory) return MaxQuantityWinterCazan;
    		   else return MaxQuantityCooker; }
    		case 2 : {
    			  if (Pribory) return MaxQuantityWinterCazan;
    		   else return MaxQuantityCooker; }
    		case 3 : {
    			  if (Pribory) return MaxQuantitySummerCazan;
    		   else return MaxQuantityCooker; }
    		case 4 : {
    			  if (Pribory) return MaxQuantitySummerCazan;
    		   else return MaxQuantityCooker; }
    		case 5 : {
    			  if (Pribory) return MaxQuantitySummerCazan;
    		   else return MaxQuantityCooker; }
    		case 6 : {
    			  if (Pribory) return MaxQuantitySummerCazan;
    		   else return MaxQuantityCooker; }
    		case 7 : {
    			  if (Pribory) return MaxQuantitySummerCazan;
    		   else return MaxQuantityCooker; }
    		case 8 : {
    			  if (Pribory) return MaxQuantitySummerCazan;
    		   else return MaxQuantityCooker; }
    		case 9 : {
    			  if (Pribory) return MaxQuantityWinterCazan;
    		   else return MaxQuantityCooker; }
    		case 10 : {
    			  if (Pribory) return MaxQuantityWinterCazan;
    		   else return MaxQuantityCooker; }
    		case 11 : {
    			  if (Pribory) return MaxQuantityWinterCazan;
    		   else return MaxQuantityCooker; }    		
    		}
    		
    	// Fallback after the switch: the summer limit or the cooker limit.
    	if (Pribory) return MaxQuantitySummerCazan;
    	else return MaxQuantityCooker;
    	}
    
}
