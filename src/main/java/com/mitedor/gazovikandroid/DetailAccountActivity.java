/*
 * Shows one account's details (address, contract, money totals, disconnection, meter and its
 * latest reading) and lets the operator add or delete a meter reading and attach photos. onCreate
 * binds and sizes the views, wires the save, delete, camera and info handlers, then calls
 * processExtraData. processExtraData fills the screen either from XML returned by
 * DBAndroidActivity.RunQuery when DBAndroidActivity.SOAP is set, or from local cursors otherwise.
 * The fields it fills (IDPlace, IDCounter, IDCounterIndication, the *_remove strings, no_info,
 * SaldoDate) are what the click handlers read later, so those handlers depend on it having run
 * first. Photos are taken by an external camera app into one fixed file, passed to InsertPhoto,
 * and listed in a Gallery whose ImageAdapter reads cursor_photo; onResume reopens that cursor and
 * onPause, onStop and onDestroy close it.
 */
package com.mitedor.gazovikandroid;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs in portrait with the screen kept on. The static instance, tvAccount and tvFIO fields always
 * point at the views of the most recently created instance.
 */
public class DetailAccountActivity extends Activity {

	/**
	 * Cursors opened only by the local branch of processExtraData: cr1 holds getAccountAllData
	 * rows, cr2 holds getIndicationsData rows and cr3 holds getDisconnectionReason rows. Each is
	 * closed at the end of that branch and again, where checked, on pause, stop and destroy.
	 */
	Cursor cr1;
	Cursor cr2;
	Cursor cr3;
	/**
	 * Photo rows for ListAccountsActivity.uid. ImageAdapter, loadPhoto and the save handler all
	 * read it. It is closed and a new cursor assigned each time it is refreshed, so no code should
	 * keep a reference of its own to it.
	 */
	Cursor cursor_photo;

	TextView tvContract;
	TextView tvSaldo;
	TextView tvCalculation;
	TextView tvCorrection;
	TextView tvPayments;
	TextView tvRest;

	TextView tvCounter;
	TextView tvCounterSerial ;
	TextView tvMetrologicalDate;
	TextView tvCounterIndication ;
	TextView tvCounterIndicationDateOfRemoval ;
	TextView tvCounterIndicationType;
	TextView tvCounterSealNumber;

	static TextView tvAccount;
	static TextView tvFIO;
	TextView tvLocation;
	TextView tvStreetName;
	TextView tvHouse;
	TextView tvFlat;

	Rect ib;
	Resources res;

	TextView lbDisconnectionDate;
	TextView tvDisconnectionDate;
	TextView tvDisconnectionReason;

	TextView lbAccount; 
	TextView lbFIO;

	TextView lbCounter;
	TextView lbCounterSerial; 
	private TextView lbMetrologicalDate;
	TextView lbCounterSealNumber ; 
	TextView lbCounterIndication ;
	TextView lbCounterIndicationDateOfRemoval;
	TextView lbCounterIndicationType ;

	/**
	 * Keys taken from the current account. IDCounterIndication stays 0 unless the latest reading
	 * qualifies for deletion, in which case it holds that reading's id for the delete handler.
	 */
	int IDCounter;
	int IDCounterIndication;
	int IDPlace;
	int IDLocation;
	int IDStreet;
	/**
	 * Raw yyyy-MM-dd HH:mm:ss text from column 24 of the account row. The balance click handler
	 * reformats it and does nothing while it is null.
	 */
	String SaldoDate;

	/**
	 * Filled by the local branch only when the latest reading is deletable, then passed to
	 * RunQueryDelIndication and deleteIndicationFull. DateOfRemoval_remove holds the dd.MM.yyyy
	 * HH:mm:ss display form, not the stored yyyy-MM-dd form.
	 */
	private String IDPlace_remove;
	private String IDCounter_remove;
	private String Indication_remove;
	private String IDIndicationType_remove;
	/**
	 * Warning text built up by the local branch from missing-data checks. An empty value hides the
	 * info icon, and a non-empty value is what a tap on that icon shows.
	 */
	private String no_info;
	private String DateOfRemoval_remove;
	/**
	 * Reset to 0 on every onCreate.
	 */
	public static int CountAttempts=0;
	String hobby=""; 

	static Activity instance;
	Drawable photoDrawable;

	TextView lbNewCounterIndication;
	EditText edIndication; 
	RadioButton R1, R2, R3;
	protected Button _button;

	Button btnSave;
	Button btnDelete;

	/**
	 * Limits on how much a new reading may exceed the previous one before the save handler demands
	 * a photo and a confirmation. GetConsumption chooses one of them by calendar month and by
	 * whether the imageBO icon is visible.
	 */
	int MaxQuantityWinterCazan=1500;
	int MaxQuantitySummerCazan=500;

	int MaxQuantityCooker=31;
	private ImageView ImageNo_Info;
	LinearLayout laDisconnection; 
	LinearLayout laDisconnection1;

	LinearLayout laIndication; 
	LinearLayout laDateIndication; 
	LinearLayout laTypeIndication; 

	/**
	 * Static camera state. _path is the file the camera app writes to and onPhotoTaken reads back.
	 * _taken records that a photo was handled, so onSaveInstanceState can store it.
	 */
	protected static ImageView _image;
	protected static TextView _field;
	protected static String _path;
	protected static boolean _taken;

	/**
	 * Bundle key under which onSaveInstanceState stores _taken and onRestoreInstanceState reads it
	 * back.
	 */
	protected static final String PHOTO_TAKEN = "photo_taken";	

	/**
	 * BitmapFactory sample size for a new photo. A value of 2 keeps every second pixel in each
	 * direction, so a 2000x1500 file decodes to 1000x750, a quarter of the memory.
	 */
	private static int ImageQuality = 2;

	/**
	 * Column 25 of the account row. When it parses as a date, it is appended to the account number
	 * in dd.MM.yyyy form.
	 */
	private String ObhodFrom;

	Gallery ga;
	Intent intent;

	@Override
	public void onBackPressed() { 
		// finish() is called before the default back handling, which ends the activity as well.
		Log.v("onBackPressed", String.format("Back pressed from DetailAccount"));
		finish();
		super.onBackPressed(); 
	} 

	@Override		
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log.v("onCreate", String.format("Creating with DetailAccount"));
		setContentView(R.layout.detail_account);  

		// Published through the static field before any view is looked up.
		instance=this;
		Log.v("onCreate", String.format("after ContentView"));		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// _field starts hidden and onPhotoTaken hides it again. _button opens the camera through
		// ButtonClickHandler.
		_image = (ImageView) findViewById(R.id.image1);
		_field = (TextView) findViewById(R.id.field);
		_field.setVisibility(View.GONE);
		_button = (Button) findViewById(R.id.button);
		_button.setOnClickListener(new ButtonClickHandler());
		// Every photo overwrites this same file under the external storage root. onPhotoTaken
		// decodes from _path, so the camera output and the decode must use this one value.
		_path = Environment.getExternalStorageDirectory() + "/gazovik/make_machine_example.jpg";
		res = getResources(); 
		CountAttempts = 0;

		laDisconnection =  (LinearLayout) findViewById(R.id.laDisconnection); 
		laDisconnection1 =  (LinearLayout) findViewById(R.id.laDisconnection1); 

		laIndication =  (LinearLayout) findViewById(R.id.LLlbIndication); 
		laDateIndication =  (LinearLayout) findViewById(R.id.LLDatalbIndication); 
		laTypeIndication =  (LinearLayout) findViewById(R.id.LLTypeIndication); 
		// Keeps the display on for as long as this window is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	     

		lbDisconnectionDate = (TextView) findViewById(R.id.lbDisconecctionDate);
		// FontSize is in pixels. Name and FIO fields use FontSize + 5 px.
		lbDisconnectionDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvDisconnectionDate = (TextView) findViewById(R.id.txVwDisconnectionDate);
		((TextView) findViewById(R.id.txVwDisconnectionDate)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvDisconnectionReason = (TextView) findViewById(R.id.txVwDisconnectionReason);	
		((TextView) findViewById(R.id.txVwDisconnectionReason)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvAccount = (TextView) findViewById(R.id.txtVwAccount);
		((TextView) findViewById(R.id.txtVwAccount)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		lbAccount = (TextView) findViewById(R.id.lbAccount);
		((TextView) findViewById(R.id.lbAccount)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvFIO = (TextView) findViewById(R.id.txtVwFIO);
		((TextView) findViewById(R.id.txtVwFIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5);

		lbFIO = (TextView) findViewById(R.id.lbFIO);
		((TextView) findViewById(R.id.lbFIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize + 5);
		tvLocation = (TextView) findViewById(R.id.txtVwLocation);
		((TextView) findViewById(R.id.txtVwLocation)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvStreetName = (TextView) findViewById(R.id.txtVwStreetName);
		((TextView) findViewById(R.id.txtVwStreetName)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvHouse = (TextView) findViewById(R.id.txtVwHouse);
		((TextView) findViewById(R.id.txtVwHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvFlat = (TextView) findViewById(R.id.txtVwFlat);
		((TextView) findViewById(R.id.txtVwFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvContract = (TextView) findViewById(R.id.txtVwContract);
		((TextView) findViewById(R.id.txtVwContract)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvSaldo = (TextView) findViewById(R.id.txtVwSaldo);
		((TextView) findViewById(R.id.txtVwSaldo)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		// Shows when the balance was taken. SaldoDate is parsed as yyyy-MM-dd HH:mm:ss and shown
		// as dd.MM.yyyy. If parsing fails, the dialog still opens with an empty date, and a null
		// SaldoDate makes the tap do nothing.
		tvSaldo.setOnClickListener(new View.OnClickListener() {			 
			@Override
			public void onClick(View v) {

				if ( SaldoDate != null ) {
					SimpleDateFormat myFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					Date date;
					String newDateStr = "";
					try {
						date = myFormater.parse(SaldoDate);
						SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
						newDateStr = postFormater.format(date);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					alertboxNeutral(res.getString(R.string.title_message), 
							res.getString(R.string.saldo_from) + " " + newDateStr, 
							res.getString(R.string.yes));
				}

			}
		});


		ImageNo_Info =  (ImageView) findViewById(R.id.ImageNoInfo); 
		// Shows the accumulated no_info warnings, but only when there is at least one.
		ImageNo_Info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ( ! no_info.equals("")){
					alertboxNeutral(res.getString(R.string.attention), no_info, res.getString(R.string.yes));
				}

			}
		});

		tvCalculation = (TextView) findViewById(R.id.txtVwCalculation);
		((TextView) findViewById(R.id.txtVwCalculation)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCorrection = (TextView) findViewById(R.id.txtVwCorrection);
		((TextView) findViewById(R.id.txtVwCorrection)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvPayments = (TextView) findViewById(R.id.txtVwPayments);
		((TextView) findViewById(R.id.txtVwPayments)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvRest = (TextView) findViewById(R.id.txtVwRest);
		((TextView) findViewById(R.id.txtVwRest)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvCounter = (TextView) findViewById(R.id.txtVwCounter);
		((TextView) findViewById(R.id.txtVwCounter)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterSerial = (TextView) findViewById(R.id.txtVwCounterSerial);
		((TextView) findViewById(R.id.txtVwCounterSerial)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvMetrologicalDate= (TextView) findViewById(R.id.txtMetrologicalDate);
		((TextView) findViewById(R.id.txtMetrologicalDate)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvCounterIndication = (TextView) findViewById(R.id.txtVwCounterIndication);
		((TextView) findViewById(R.id.txtVwCounterIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterIndicationDateOfRemoval = (TextView) findViewById(R.id.txtVwCounterIndicationDateOfRemoval);
		((TextView) findViewById(R.id.txtVwCounterIndicationDateOfRemoval)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterIndicationType = (TextView) findViewById(R.id.txtVwCounterIndicationType);
		((TextView) findViewById(R.id.txtVwCounterIndicationType)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		tvCounterSealNumber = (TextView) findViewById(R.id.txtVwCounterSealNumber);
		((TextView) findViewById(R.id.txtVwCounterSealNumber)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		lbNewCounterIndication = (TextView) findViewById(R.id.lbNewIndication);
		((TextView) findViewById(R.id.lbNewIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		edIndication = (EditText) findViewById(R.id.edIndication);
		((EditText) findViewById(R.id.edIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		R1 = (RadioButton) findViewById(R.id.radio0);
		R1.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		R2 = (RadioButton) findViewById(R.id.radio1);
		R2.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		R3 = (RadioButton) findViewById(R.id.radio2);
		R3.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		tvCounterSerial.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {

			}
		});


		btnDelete = (Button) findViewById(R.id.btnDeleteIndication);
		// Read-only status is checked for DBAndroidActivity.IDOperator once, at creation.
		if (DBAndroidActivity.IsReadOnly(DBAndroidActivity.IDOperator)) {
			btnDelete.setVisibility(View.GONE);
		}
		
		((TextView) findViewById(R.id.lbLocation)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbStreet)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbDisconecctionDate)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbDisconnectionReason)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbContract)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbSaldo)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbCalc)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbCorr)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbPay)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		((TextView) findViewById(R.id.lbRest)).setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbCounter = (TextView) findViewById(R.id.lbCounter);
		lbCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbCounterSerial = (TextView) findViewById(R.id.lbSerialCounter); 
		lbCounterSerial.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbMetrologicalDate= (TextView) findViewById(R.id.lbMetrologicalDate);
		lbMetrologicalDate.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbCounterSealNumber = (TextView) findViewById(R.id.lbSealCounter); 
		lbCounterSealNumber.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbCounterIndication = (TextView) findViewById(R.id.lbIndication) ;
		lbCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbCounterIndicationDateOfRemoval = (TextView) findViewById(R.id.lbDateOfRemoval);
		lbCounterIndicationDateOfRemoval.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbCounterIndicationType = (TextView) findViewById(R.id.lbTypeIndication) ;
		lbCounterIndicationType.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);
		lbNewCounterIndication = (TextView) findViewById(R.id.lbNewIndication); 
		lbNewCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,DBAndroidActivity.FontSize);

		btnSave = (Button) findViewById(R.id.btnAddIndication);
		
		// Read-only operators also lose linearLayout1 and the radio group, so they have no way to
		// choose a reading type.
		if (DBAndroidActivity.IsReadOnly(DBAndroidActivity.IDOperator)) {
			((LinearLayout) findViewById(R.id.linearLayout1)).setVisibility(View.GONE);
			((RadioGroup) findViewById(R.id.radioGroup1)).setVisibility(View.GONE);
		}

		// Validates and stores a new reading typed into edIndication. It compares the reading with
		// the last value shown in txtVwCounterIndication, which processExtraData fills.
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String ind = ((TextView) findViewById(R.id.edIndication)).getText().toString();
				String ind_prev = ((TextView) findViewById(R.id.txtVwCounterIndication)).getText().toString();	

				// The limit depends on today's month and on whether imageBO is visible; the local
				// branch shows imageBO when column 23 of the account row is non-null.
				int MaxQuantity=GetConsumption(((ImageView) findViewById(R.id.imageBO)).getVisibility() == View.VISIBLE);
				// A reading type must be chosen first. The type is 13 for the first radio button,
				// 15 for the second and 14 for the third.
				if  ( R1.isChecked() || R2.isChecked() || R3.isChecked() ) {
					int IDIndicationType=13;
					if ( R2.isChecked()) {
						IDIndicationType=15;
					}else if ( R3.isChecked() ) {
						IDIndicationType=14;
					}

					// An empty field shows the warning_insert_indication error and stores nothing.
					if (!ind.matches("")) {

						// Both texts are parsed as int. The previous value is whatever the
						// last-reading view displays, so its text must stay purely numeric.
						int Indication=Integer.parseInt(ind);
						int IDIndicationType1=IDIndicationType;
						int Indication_prev=Integer.parseInt(ind_prev);

						// An out-of-range reading is accepted only with a photo and after confirmation
						if (Indication-Indication_prev>MaxQuantity || Indication-Indication_prev<0) {
							// Example: a previous reading of 1200 and a new one of 1800 in June
							// with imageBO visible gives a difference of 600 against a limit of
							// 500, so this branch runs. With at least one photo the operator must
							// confirm. Without one, the attempt is recorded and a toast explains
							// the refusal.
							if(cursor_photo.getCount()>0) {
								AlertDialog.Builder builder = new AlertDialog.Builder(DetailAccountActivity.this);
								// The message depends on whether the reading jumped above the
								// limit or went below the previous value.
								if (Indication-Indication_prev>MaxQuantity) {
									builder.setMessage(R.string.really_insert_max_indication);
								} else if (Indication-Indication_prev<0){
									builder.setMessage(R.string.really_insert_min_indication);									 
								}

								builder.setIcon(R.drawable.info_dialog)
								.setTitle(R.string.insert_i)				   
								.setCancelable(false)
								.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {								
										// Without SOAP the reading goes through insertIndication,
										// together with the previous value,
										// DBAndroidActivity.NrSat and NrCounts; -1 means failure.
										// On success an attempt is recorded and
										// MyTaskTransferIndication starts with no progress dialog.
										if (!DBAndroidActivity.SOAP){
											if( DBAndroidActivity.db.insertIndication(IDPlace, Indication, IDCounter, IDIndicationType1,Indication_prev,DBAndroidActivity.NrSat,DBAndroidActivity.NrCounts ) != -1 ){
												DBAndroidActivity.db.InsertAttemps(IDPlace, 1);
												alertboxNeutral(res.getString(R.string.title_message), 
														res.getString(R.string.ok_insert_indication), 
														res.getString(R.string.yes));	
												new MyTaskTransferIndication(null).execute();
											}else{
												alertboxNeutral(res.getString(R.string.title_error), 
														res.getString(R.string.error_insert_indication), 
														res.getString(R.string.yes));	
											}
										} 
										else{
											// With SOAP, insertIndicationSOAP receives the
											// operator id instead, and no background transfer is
											// started afterwards.
											if( DBAndroidActivity.db.insertIndicationSOAP(IDPlace, Indication, IDCounter, DBAndroidActivity.IDOperator, IDIndicationType1) != -1){
												alertboxNeutral(res.getString(R.string.title_message), 
														res.getString(R.string.ok_insert_indication), 
														res.getString(R.string.yes));	
											}else{
												alertboxNeutral(res.getString(R.string.title_error), 
														res.getString(R.string.error_insert_indication), 
														res.getString(R.string.yes));	
											}

										}
									}
								})
								.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								AlertDialog alert = builder.create();
								alert.show();		
							} else {
								// The refused attempt is still recorded through InsertAttemps
								// before the toast is shown.
								DBAndroidActivity.db.InsertAttemps(IDPlace, 1);
								if (Indication-Indication_prev>MaxQuantity)  {
									showToastFromBackground(res.getString(R.string.mess_no_foto_ind));  
								}else if (Indication-Indication_prev<0) {
									showToastFromBackground(res.getString(R.string.mess_no_foto_minind));
								}else {
									showToastFromBackground(res.getString(R.string.mess_no_foto_disconnection));
								}

							}						  
						} 
						else  
						{
							// Inside the limits, a reading is accepted when a photo exists or when
							// the disconnection block is hidden. A disconnected account therefore
							// needs a photo even for an ordinary reading.
							if(cursor_photo.getCount()!=0 || laDisconnection.getVisibility() != View.VISIBLE) {						  
								if (!DBAndroidActivity.SOAP){
									if( DBAndroidActivity.db.insertIndication(IDPlace, Indication, IDCounter, IDIndicationType1,Indication_prev,DBAndroidActivity.NrSat,DBAndroidActivity.NrCounts  ) != -1){
										DBAndroidActivity.db.InsertAttemps(IDPlace, 1);

										alertboxNeutral(res.getString(R.string.title_message), 
												res.getString(R.string.ok_insert_indication), 
												res.getString(R.string.yes));	
										new MyTaskTransferIndication(null).execute();
									}else{
										alertboxNeutral(res.getString(R.string.title_error), 
												res.getString(R.string.error_insert_indication), 
												res.getString(R.string.yes));	
									}
								} 
								else{

									if( DBAndroidActivity.db.insertIndicationSOAP(IDPlace, Indication, IDCounter, DBAndroidActivity.IDOperator, IDIndicationType1) != -1){
										alertboxNeutral(res.getString(R.string.title_message), 
												res.getString(R.string.ok_insert_indication), 
												res.getString(R.string.yes));	
									}else{
										alertboxNeutral(res.getString(R.string.title_error), 
												res.getString(R.string.error_insert_indication), 
												res.getString(R.string.yes));	
									}

								}							
							}else{
								// Here the difference lies between 0 and MaxQuantity, so the toast
								// shown is mess_no_foto_disconnection.
								DBAndroidActivity.db.InsertAttemps(IDPlace, 1);
								if (Indication-Indication_prev>MaxQuantity)  {
									showToastFromBackground(res.getString(R.string.mess_no_foto_ind));  
								}else if (Indication-Indication_prev<0) {
									showToastFromBackground(res.getString(R.string.mess_no_foto_minind));
								}else {
									showToastFromBackground(res.getString(R.string.mess_no_foto_disconnection));
								}							 
							}
						}	 

					}else{
						alertboxNeutral(res.getString(R.string.title_error), 
								res.getString(R.string.warning_insert_indication), 
								res.getString(R.string.yes));	
					}
				}
				else
				{
					// Shown when no radio button is checked, whatever the typed value.
					showToastFromBackground(res.getString(R.string.select_indication_type)); 
				}
			}
		});

		// Deletes the latest reading after a non-cancelable yes/no dialog.
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DetailAccountActivity.this);
				builder.setMessage(R.string.really_delete_indication)
				.setIcon(R.drawable.info_dialog)
				.setTitle(R.string.delete_i)
				.setCancelable(false)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						// Without SOAP the deletion first goes through RunQueryDelIndication,
						// where a return of 999999 counts as failure, and only then through
						// deleteIndicationFull with the same values. A failure at either step
						// shows the same error.
						if (!DBAndroidActivity.SOAP){
							if (DBAndroidActivity.RunQueryDelIndication(IDPlace_remove, IDIndicationType_remove, Indication_remove, IDCounter_remove, String.valueOf(DBAndroidActivity.IDOperator), DateOfRemoval_remove) != 999999){
								if( DBAndroidActivity.db.deleteIndicationFull(IDCounterIndication,
										IDPlace_remove, 
										Indication_remove,
										IDCounter_remove,
										IDIndicationType_remove,
										DateOfRemoval_remove) != -1){
									alertboxNeutral(res.getString(R.string.title_message), 
											res.getString(R.string.ok_delete_indication), 
											res.getString(R.string.yes));	
								}else{
									alertboxNeutral(res.getString(R.string.title_error), 
											res.getString(R.string.error_delete_indication), 
											res.getString(R.string.yes));	
								}
							}else{
								alertboxNeutral(res.getString(R.string.title_error), 
										res.getString(R.string.error_delete_indication), 
										res.getString(R.string.yes));	
							}

						} else{
							// The SOAP path sends only IDCounterIndication and the operator id and
							// treats 0 as success. The *_remove strings, which only the local
							// branch fills, play no part here.
							if( DBAndroidActivity.db.deleteIndicationSOAP(IDCounterIndication, DBAndroidActivity.IDOperator) == 0){
								alertboxNeutral(res.getString(R.string.title_message), 
										res.getString(R.string.ok_delete_indication), 
										res.getString(R.string.yes));	
							}else{
								alertboxNeutral(res.getString(R.string.title_error), 
										res.getString(R.string.error_delete_indication), 
										res.getString(R.string.yes));	
							}
						}
					}
				})
				.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
		// Must run after every view above is bound, and it is where the Gallery first gets its
		// adapter, which onResume relies on.
		processExtraData();
	}

	/**
	 * Asks an external camera app to write a full-size image to _path.
	 */
	protected void startCameraActivity()
	{
		Log.i("MakeMachine", "startCameraActivity()");
		File file = new File(_path);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
				m.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		Uri outputFileUri = Uri.fromFile(file);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra( MediaStore.EXTRA_OUTPUT, outputFileUri );

		// The intent is launched from getParent() rather than from this activity, and request code
		// 0 is never inspected on return.
		getParent().startActivityForResult( intent, 0 );
	} 

	/**
	 * Only the result code matters: RESULT_OK stores the photo and RESULT_CANCELED is logged.
	 */
	@Override 
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.i("MakeMachine", "resultCode: "+ resultCode);

		switch (resultCode) 
		{
		case RESULT_CANCELED:
			Log.i("MakeMachine", "User cancelled");
			break;

		// Any other code is ignored.
		case RESULT_OK:
			onPhotoTaken();
			break;
		}
	}

	/**
	 * Stores the photo now at _path and refreshes the gallery.
	 */
	public void onPhotoTaken()
	{
		Log.i("MakeMachine", "onPhotoTaken");
		_taken = true;

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = ImageQuality;   
		Bitmap bitmap = BitmapFactory.decodeFile(_path, options);
		// The photo is stored with the current uid and DBAndroidActivity.Lat and Lon. The bitmap
		// is recycled right after, so InsertPhoto must be finished with it once it returns.
		DBAndroidActivity.db.InsertPhoto(bitmap, ListAccountsActivity.uid, DBAndroidActivity.Lat, DBAndroidActivity.Lon);

		bitmap.recycle();

		// The cursor is reopened so that the adapter count and the save handler's photo check both
		// see the new row.
		if (cursor_photo != null && !cursor_photo.isClosed()) {
			cursor_photo.close();
		}
		cursor_photo = DBAndroidActivity.db.getPhotos(ListAccountsActivity.uid);
		((ImageAdapter) ga.getAdapter()).notifyDataSetChanged();

		_field.setVisibility( View.GONE );

	}

	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.i("MakeMachine", "onRestoreInstanceState()");
		// When the saved flag is true, onPhotoTaken runs again, decoding _path and passing it to
		// InsertPhoto once more.
		if(savedInstanceState.getBoolean(DetailAccountActivity.PHOTO_TAKEN)) 
		{
			onPhotoTaken();
		}
	}

	protected void onSaveInstanceState(Bundle outState) 
	{
		// Only the photo flag is written to the bundle.
		outState.putBoolean(DetailAccountActivity.PHOTO_TAKEN, _taken);
	}

	/**
	 * Starts the camera whenever the button built in onCreate is pressed.
	 */
	public class ButtonClickHandler implements View.OnClickListener 
	{
		public void onClick( View view )
		{
			Log.i("MakeMachine", "ButtonClickHandler.onClick()");        	
			startCameraActivity(); 

		}
	} 

	protected void onDestroy() 
	{ 
		super.onDestroy(); 
		Log.v("Destroying", String.format("Destroying with DetailAccount"));  

		// These close cursors that onPause may already have closed.
		if (cr1 != null)	{ cr1.close(); }
		if (cr2 != null)	{ cr2.close(); }
		if (cr3 != null)	{ cr3.close(); }	
		if (cursor_photo != null && !cursor_photo.isClosed()) { cursor_photo.close(); }


	} 


	protected void onStop()    { 
		Log.v("Stopping", String.format("Stopping with DetailAccount"));    
		super.onStop(); 

		// Same cleanup as onDestroy, run each time the activity leaves the screen.
		if (cr1 != null)	{ cr1.close(); }
		if (cr2 != null)	{ cr2.close(); }
		if (cr3 != null)	{ cr3.close(); }	
		if (cursor_photo != null && !cursor_photo.isClosed()) { cursor_photo.close(); }

	} 


	/**
	 * Loads the account in ListAccountsActivity.uid and fills the screen, from RunQuery XML under
	 * SOAP or from local cursors otherwise. Both branches reset IDCounterIndication to 0 and hide
	 * the delete button, then bring it back only for a qualifying latest reading.
	 */
	public void processExtraData(){

		Date date = null;
		Intent intent = getIntent(); 
		intent.resolveActivity(getPackageManager());
		int uid = ListAccountsActivity.uid;

		ga = (Gallery) findViewById(R.id.gallery1);

		if (DBAndroidActivity.SOAP) {
			ga.setAdapter(new ImageAdapter(this));
			// ClosingDate limits the account query. Each Table element of the XML reply becomes a
			// map keyed by the column names below, and only the first map is used afterwards.
			String result = DBAndroidActivity.RunQuery(DBAndroidActivity.db.getAccountAllDataSQL(uid, DBAndroidActivity.ClosingDate));
			ArrayList<HashMap<String, String>> mylist1=new ArrayList<HashMap<String,String>>();
			ArrayList<HashMap<String, String>> mylist2=new ArrayList<HashMap<String,String>>();
			ArrayList<HashMap<String, String>> mylist3=new ArrayList<HashMap<String,String>>();	

			Document doc = XMLfunctions.XMLfromString(result);
			NodeList nodes = doc.getElementsByTagName("Table");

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
				// A non-empty disconnection date shows both disconnection rows. The date gets a
				// midnight time so the yyyy-MM-dd HH:mm:ss parser accepts it, and it is shown as
				// dd.MM.yyyy. The same string with the time is the key for the reason query.
				if (mylist1.get(0).get("DisconnectionDate") != "" && mylist1.get(0).get("DisconnectionDate") != null ){
					laDisconnection.setVisibility(View.VISIBLE);
					laDisconnection1.setVisibility(View.VISIBLE);

					String dtStart = mylist1.get(0).get("DisconnectionDate");
					dtStart = dtStart + " 00:00:00";
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						date = format.parse(dtStart);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
					String newDateStr = postFormater.format(date); 

					tvDisconnectionDate.setText(newDateStr + "; ");
					tvDisconnectionDate.setTextColor(Color.MAGENTA); 


					result = DBAndroidActivity.RunQuery(DBAndroidActivity.db.getDisconnectionReasonSQL(uid, dtStart));
					doc = XMLfunctions.XMLfromString(result);
					nodes = doc.getElementsByTagName("Table");
					for (int i = 0; i < nodes.getLength() - 1; i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						Element e = (Element) nodes.item(i);
						map.put("ActionReason", XMLfunctions.getValue(e, "ActionReason"));
						mylist3.add(map);
					} 


					// Only the first reason is shown. With none, the text is cleared but the
					// colour is still set.
					if ( !mylist3.isEmpty() ) {
						tvDisconnectionReason.setText(mylist3.get(0).get("ActionReason"));
						tvDisconnectionReason.setTextColor(Color.MAGENTA);
					} 
					else {
						tvDisconnectionReason.setText("");
						tvDisconnectionReason.setTextColor(Color.MAGENTA);
					}
				}
				else
				{
					laDisconnection.setVisibility(View.GONE);
					laDisconnection1.setVisibility(View.GONE);	
				}

				tvAccount.setText(mylist1.get(0).get("Account"));

				// IDPlace must parse as an int; the save handler sends it with every new reading.
				IDPlace = Integer.parseInt(mylist1.get(0).get("IDPlace"));
				tvFIO.setText(mylist1.get(0).get("FIO"));
				tvLocation.setText(mylist1.get(0).get("Location"));
				tvStreetName.setText(mylist1.get(0).get("StreetName") + "; ");
				tvHouse.setText(mylist1.get(0).get("House") + "; ");
				tvFlat.setText(mylist1.get(0).get("Flat"));			
				tvContract.setText(mylist1.get(0).get("ContractNumber") );
				// Each money field is parsed as a float and shown with two decimals and a trailing
				// separator.
				tvSaldo.setText(String.format("%.2f", Float.parseFloat(mylist1.get(0).get("Saldo_money")) ) + "; " );
				tvCalculation.setText(String.format("%.2f",Float.parseFloat(mylist1.get(0).get("Increment_money"))) + "; " );
				tvCorrection.setText(String.format("%.2f", Float.parseFloat(mylist1.get(0).get("CorrectionSum")) ) + "; ");

				tvPayments.setText(String.format("%.2f", Float.parseFloat(mylist1.get(0).get("PaymentSum"))) + "; ");

				// Rest is balance plus charge plus correction minus payments. For 120.50 + 30.00 +
				// (-5.00) - 100.00 it is 45.50, which is above 1, so it is shown larger, bold and
				// red.
				Float Rest = 	Float.parseFloat(mylist1.get(0).get("Saldo_money")) + 
						Float.parseFloat(mylist1.get(0).get("Increment_money")) +
						Float.parseFloat(mylist1.get(0).get("CorrectionSum")) -
						Float.parseFloat(mylist1.get(0).get("PaymentSum")) ;	

				tvRest.setText( String.format("%.2f",Rest));	

				if ( Rest > 1 ) {
					tvRest.setTextColor(Color.RED);
					tvRest.setTextSize(TypedValue.COMPLEX_UNIT_PX,(DBAndroidActivity.FontSize + 5));
					tvRest.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
				}

				// A missing counter id becomes 0, and that 0 is what getIndicationsDataSQL then
				// receives.
				if (mylist1.get(0).get("IDCounter") != null && mylist1.get(0).get("IDCounter") != "") {						
					IDCounter =  Integer.parseInt(mylist1.get(0).get("IDCounter"));
				} else {
					IDCounter = 0;
				}
			} 
			// The delete button starts hidden, and only the check on the latest reading below can
			// make it visible again.
			IDCounterIndication = 0;
			btnDelete.setVisibility(View.INVISIBLE);

			result = DBAndroidActivity.RunQuery(DBAndroidActivity.db.getIndicationsDataSQL(IDCounter));
			doc = XMLfunctions.XMLfromString(result);
			nodes = doc.getElementsByTagName("Table");
			for (int i = 0; i < nodes.getLength() - 1; i++) {

				HashMap<String, String> map = new HashMap<String, String>();
				Element e = (Element) nodes.item(i);
				map.put("Serial", XMLfunctions.getValue(e, "Serial"));
				map.put("Indication", XMLfunctions.getValue(e, "Indication"));
				map.put("DateOfRemoval", XMLfunctions.getValue(e, "DateOfRemoval"));
				map.put("IndicationType", XMLfunctions.getValue(e, "IndicationType"));
				map.put("SealNumber", XMLfunctions.getValue(e, "SealNumber"));
				map.put("TypeCounter", XMLfunctions.getValue(e, "TypeCounter"));
				map.put("IDCounterIndication", XMLfunctions.getValue(e, "IDCounterIndication"));
				map.put("IDIndicationType", XMLfunctions.getValue(e, "IDIndicationType"));
				map.put("IDOperator", XMLfunctions.getValue(e, "IDOperator"));
				mylist2.add(map);


			}

			// The last reading is cleared first, so an account without readings shows none; the
			// save handler parses this text.
			tvCounterIndication.setText("");
			if (!mylist2.isEmpty()) {
				tvCounter.setText(mylist2.get(0).get("TypeCounter"));

				tvCounterSerial.setText(mylist2.get(0).get("Serial"));

				// The latest reading is underlined and enlarged by 5 px.
				SpannableString content = new SpannableString(mylist2.get(0).get("Indication"));
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				tvCounterIndication.setText(content);		
				tvCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,(DBAndroidActivity.FontSize + 5));

				tvCounterIndicationDateOfRemoval.setText(mylist2.get(0).get("DateOfRemoval"));
				tvCounterIndicationType.setText(mylist2.get(0).get("IndicationType"));
				tvCounterSealNumber.setText(mylist2.get(0).get("SealNumber"));

				String dtStart = mylist2.get(0).get("DateOfRemoval");

				// The three reading rows are made visible for every type.
				if ( !mylist2.get(0).get("IDIndicationType").equals("13")){
					laIndication.setVisibility(View.VISIBLE);
					laDateIndication.setVisibility(View.VISIBLE);
					laTypeIndication.setVisibility(View.VISIBLE);
				} else {
					laIndication.setVisibility(View.VISIBLE);
					laDateIndication.setVisibility(View.VISIBLE);
					laTypeIndication.setVisibility(View.VISIBLE);
				}

				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				// A missing date becomes empty text. Its parse fails and leaves the shown date
				// blank.
				if (dtStart == null ) { dtStart = ""; };
				String newDateStr="";
				try {
					date = format.parse(dtStart);
					SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
					newDateStr = postFormater.format(date); 
				} catch (ParseException e) {
					e.printStackTrace();
				}
				tvCounterIndicationDateOfRemoval.setText(newDateStr);


				// Deletion is offered only when the type is 13, the reading is dated after
				// ClosingDate and it was entered by the current operator.
				if (Integer.parseInt(mylist2.get(0).get("IDIndicationType")) != 13 || !date.after(DBAndroidActivity.ClosingDate) || !(Integer.parseInt(mylist2.get(0).get("IDOperator")) == DBAndroidActivity.IDOperator)) {
					IDCounterIndication = 0;
					btnDelete.setVisibility(View.INVISIBLE);
				} else {
					IDCounterIndication = Integer.parseInt(mylist2.get(0).get("IDCounterIndication"));
					btnDelete.setVisibility(View.VISIBLE);
					tvCounterIndication.setTextColor(Color.GREEN); 
				} 


			} else {
				// Without a reading there is nothing to compare against, so the entry controls and
				// all counter rows are hidden.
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
				tvMetrologicalDate.setText("");
				tvMetrologicalDate.setVisibility(View.GONE);
				R1.setVisibility(View.GONE);
				R2.setVisibility(View.GONE);
				R3.setVisibility(View.GONE);
				lbCounter.setVisibility(View.GONE);
				lbCounterSerial.setVisibility(View.GONE);
				lbCounterIndication.setVisibility(View.GONE);
				lbCounterIndicationDateOfRemoval.setVisibility(View.GONE);
				lbCounterIndicationType.setVisibility(View.GONE);
				lbCounterSealNumber.setVisibility(View.GONE);
				lbMetrologicalDate.setVisibility(View.GONE);

			} 

		} else { 

			// The previous photo cursor is closed before a new one is opened for uid and a new
			// adapter is attached.
			if (cursor_photo != null && !cursor_photo.isClosed()) { 
				cursor_photo.close(); 
				((ImageAdapter) ga.getAdapter()).notifyDataSetChanged();
			}	

			cursor_photo = DBAndroidActivity.db.getPhotos(uid);
			ga.setAdapter(new ImageAdapter(this));

			// A long press shows the photo at full size. Returning false means the long press is
			// not reported as consumed.
			ga.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					loadPhoto((ImageView) arg1, 300, 300, arg2);
					return false;
				}
			});

			if (cursor_photo.getCount() >0 ) {
				cursor_photo.moveToFirst();
			}

			// cr1 holds the account rows for uid, limited by ClosingDate. no_info is reset here
			// before the checks below add to it.
			cr1 = DBAndroidActivity.db.getAccountAllData(uid, DBAndroidActivity.ClosingDate);
			no_info = "";

			// Every row is visited and each one overwrites the same views and fields, so the
			// values of the last row remain.
			if ( cr1.moveToFirst()) {

				do {	

					// A value of "0" in column 26 or 27 adds the no_info_area or no_info_flats
					// text to no_info.
					if ( cr1.getString(26).equals("0")) {
						no_info += res.getString(R.string.no_info_area);
					} 
					if ( cr1.getString(27).equals("0")) {
						no_info += res.getString(R.string.no_info_flats);
					} 

					// A non-null column 23 shows imageBO, which makes GetConsumption use the Cazan
					// limits instead of MaxQuantityCooker.
					if ( cr1.getString(23) != null) {
						((ImageView) findViewById(R.id.imageBO)).setVisibility(View.VISIBLE);
					}else {
						((ImageView) findViewById(R.id.imageBO)).setVisibility(View.GONE);
					}

					SaldoDate  = cr1.getString(24);	
					ObhodFrom  = cr1.getString(25);

					// Column 21 holds the disconnection date; null hides both disconnection rows.
					if (cr1.getString(21) == null) {
						laDisconnection.setVisibility(View.GONE);
						laDisconnection1.setVisibility(View.GONE);	
					}
					else
					{
						laDisconnection.setVisibility(View.VISIBLE);
						laDisconnection1.setVisibility(View.VISIBLE);

						String dtStart = cr1.getString(21);
						if (dtStart == null ) { dtStart = ""; };
						SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						String newDateStr="";
						try {
							date = format.parse(dtStart);
							SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
							newDateStr = postFormater.format(date); 
						} catch (ParseException e) {
							e.printStackTrace();
						}
						tvDisconnectionDate.setText(newDateStr + "; ");
						tvDisconnectionDate.setTextColor(Color.MAGENTA); 

						// The reason lookup uses the raw column text, not the reformatted date.
						cr3 = DBAndroidActivity.db.getDisconnectionReason(uid, dtStart);

						if (cr3.moveToFirst()) {
							tvDisconnectionReason.setText(cr3.getString(0));
							tvDisconnectionReason.setTextColor(Color.MAGENTA);
						} else {
							tvDisconnectionReason.setText("");
							tvDisconnectionReason.setTextColor(Color.MAGENTA);
						}
					}

					tvAccount.setText(cr1.getString(19));

					// The ObhodFrom date is appended in brackets after the account number only
					// when it parses.
					if ( ObhodFrom != null ) {

						SimpleDateFormat myFormater = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

						Date date1;
						String newDateStr = "";
						try {
							date1 = myFormater.parse(ObhodFrom);
							SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy");
							newDateStr = postFormater.format(date1);
						} catch (ParseException e) {
							e.printStackTrace();
						}

						if (! newDateStr.equals("") ) {
							tvAccount.setText(cr1.getString(19) + " (" + res.getString(R.string.obhod) + " " + newDateStr +")" );
						}
					}

					// IDPlace comes from column 1. FIO is passed through DBAndroidActivity.toROM
					// before it is shown.
					IDPlace = Integer.parseInt(cr1.getString(1));   	
					tvFIO.setText(DBAndroidActivity.toROM(cr1.getString(7)));
					tvLocation.setText(cr1.getString(2));								
					tvStreetName.setText(cr1.getString(3) + "; ");								
					tvHouse.setText(cr1.getString(4) + "; ");								
					tvFlat.setText(cr1.getString(6));

					// Column 22 holds the contract date. A null or unparsable value leaves
					// newDateContract empty, so the contract text then ends with the "from" word.
					String dtContract = cr1.getString(22);
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (dtContract == null ) { dtContract = ""; };
					String newDateContract = "";
					try {
						date = format.parse(dtContract);
						SimpleDateFormat postFormaterContract = new SimpleDateFormat("dd.MM.yyyy");
						newDateContract = postFormaterContract.format(date); 
					} catch (ParseException e) {
						e.printStackTrace();
					}

					if ( cr1.getString(10) == null ) {
						tvContract.setText( "");  
					} else {
						tvContract.setText(cr1.getString(10) + " " + res.getString(R.string.from) + " " + newDateContract );  
					}

					// Columns 15, 17, 20 and 13 feed the balance, charge, correction and payments
					// views. Rest combines them as in the SOAP branch but is coloured yellow here.
					tvSaldo.setText( String.format("%.2f", cr1.getFloat(15)) + "; " );
					tvCalculation.setText(String.format("%.2f", cr1.getFloat(17)) + "; " );
					tvCorrection.setText(String.format("%.2f", cr1.getFloat(20)) + "; ");
					tvPayments.setText( String.format("%.2f", cr1.getFloat(13)) + "; ");

					Float Rest = cr1.getFloat(15) + cr1.getFloat(17) + cr1.getFloat(20) - cr1.getFloat(13);
					tvRest.setText( String.format("%.2f",Rest));

					if ( Rest > 1 ) {
						tvRest.setTextColor(Color.YELLOW);
						tvRest.setTextSize(TypedValue.COMPLEX_UNIT_PX,(DBAndroidActivity.FontSize + 5));
						tvRest.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
					}

					// A balance above 1 is enlarged, bolded and coloured red.
					if ( cr1.getFloat(15) > 1 ) {
						tvSaldo.setTextColor(Color.RED);
						tvSaldo.setTextSize(TypedValue.COMPLEX_UNIT_PX,(DBAndroidActivity.FontSize + 5));
						tvSaldo.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL), Typeface.BOLD);
					}

					// The counter id in column 18 keys the readings query below.
					IDCounter = cr1.getInt(18);

				} while ( cr1.moveToNext());
			} 

			IDCounterIndication = 0;
			btnDelete.setVisibility(View.INVISIBLE);

			// cr2 holds the readings of IDCounter, and the last row visited sets what is shown.
			// The last-reading view is cleared first, as in the SOAP branch.
			cr2 = DBAndroidActivity.db.getIndicationsData(IDCounter);
			tvCounterIndication.setText("");
			if (cr2.moveToFirst()) {
				do { 
					// An unidentified counter type, a serial that is null or shorter than 3
					// characters, and a blank seal number each add a warning. The serial and seal
					// checks add the same no_info_seal_counter text.
					if ( cr2.getString(5).equals("Neidentificat")) {
						no_info += res.getString(R.string.no_info_type_counter);
					} 
					if ( cr2.getString(0) == null || cr2.getString(0).length() < 3  ) {
						no_info += res.getString(R.string.no_info_seal_counter);
					}
					if ( cr2.getString(4) == null || cr2.getString(4).trim().equals("")) {
						no_info += res.getString(R.string.no_info_seal_counter);
					}

					tvCounter.setVisibility(View.VISIBLE);
					tvCounterSerial.setVisibility(View.VISIBLE);
					tvCounterIndicationDateOfRemoval.setVisibility(View.VISIBLE);
					tvCounterIndicationType.setVisibility(View.VISIBLE);
					tvCounterSealNumber.setVisibility(View.VISIBLE);
					tvMetrologicalDate.setVisibility(View.VISIBLE);

					R1.setVisibility(View.VISIBLE);
					R2.setVisibility(View.VISIBLE);
					R3.setVisibility(View.VISIBLE);


					tvCounter.setText(cr2.getString(5));

					tvCounterSerial.setText(cr2.getString(0));

					// Column 11 is shown as dd.MM.yyyy when present and left blank otherwise.
					SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String newDateStr1="";

					if (cr2.getString(11) != null ){
						try {
							Date date1 = format1.parse(cr2.getString(11));
							SimpleDateFormat postFormater1 = new SimpleDateFormat("dd.MM.yyyy");
							newDateStr1 = postFormater1.format(date1); 
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
					tvMetrologicalDate.setText(newDateStr1);

					// The reading in column 1 is underlined and enlarged. Its text is later reused
					// as Indication_remove.
					SpannableString content = new SpannableString(cr2.getString(1));
					content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
					tvCounterIndication.setText(content);		
					tvCounterIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX,(DBAndroidActivity.FontSize + 5));
					tvCounterIndicationDateOfRemoval.setText(cr2.getString(2));
					tvCounterIndicationType.setText(cr2.getString(3));
					tvCounterSealNumber.setText(cr2.getString(4));

					// The removal date in column 2 is reformatted to dd.MM.yyyy HH:mm:ss. The
					// parsed date is also used in the checks below.
					String dtStart = cr2.getString(2);

					if (dtStart == null ) { dtStart = ""; };
					SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String newDateStr="";
					try {
						date = format2.parse(dtStart);
						SimpleDateFormat postFormater = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
						newDateStr = postFormater.format(date); 
					} catch (ParseException e) {
						e.printStackTrace();
					}

					Date Now = new Date();

					tvCounterIndicationDateOfRemoval.setText(newDateStr);
					if ( ( (cr2.getString(7).equals("13") ||  cr2.getString(7).equals("14") || cr2.getString(7).equals("15") ) &&
							date.getMonth() == DBAndroidActivity.ClosingDate.getMonth() ) || 
							DBAndroidActivity.IsAdmin(DBAndroidActivity.IDOperator) || 
							DBAndroidActivity.IsMaster(DBAndroidActivity.IDOperator)){ 
						laIndication.setVisibility(View.VISIBLE);
						laDateIndication.setVisibility(View.VISIBLE);
						laTypeIndication.setVisibility(View.VISIBLE);
					} else {
						laIndication.setVisibility(View.VISIBLE);
						laDateIndication.setVisibility(View.VISIBLE);
						laTypeIndication.setVisibility(View.VISIBLE);
					}


					// IDOperator stays 0 when column 8 is null, so such a reading matches only an
					// operator whose id is 0.
					int IDOperator = 0;
					if (cr2.getString(8) != null ) {
						IDOperator = Integer.parseInt(cr2.getString(8));
					}

					// The latest reading is deletable only when its type in column 7 is 13, 14 or
					// 15, it is dated after ClosingDate and the current operator entered it.
					if ( ((Integer.parseInt(cr2.getString(7)) != 13) &&
							(Integer.parseInt(cr2.getString(7)) != 14) &&
							(Integer.parseInt(cr2.getString(7)) != 15)) || 
							(!date.after(DBAndroidActivity.ClosingDate)) || 
							(IDOperator != DBAndroidActivity.IDOperator)) {
						IDCounterIndication = 0;
						btnDelete.setVisibility(View.INVISIBLE);
					} else {

						// These values are kept for the delete handler, which sends them to
						// RunQueryDelIndication and deleteIndicationFull.
						IDCounterIndication = Integer.parseInt(cr2.getString(6));				
						IDPlace_remove = String.valueOf(IDPlace);
						Indication_remove =content.toString();						 
						IDCounter_remove = cr2.getString(10);
						IDIndicationType_remove = cr2.getString(7);
						DateOfRemoval_remove = newDateStr; 

						// Deleting is allowed only on the day the reading was taken
						if (Now.getMonth() != date.getMonth() || Now.getYear() != date.getYear() || Now.getDate() != date.getDate() ){
							btnDelete.setVisibility(View.GONE);
						} else {
							btnDelete.setVisibility(View.VISIBLE);
						}
						// A deletable reading is shown in green, even on a later day when the
						// button stays hidden.
						tvCounterIndication.setTextColor(Color.GREEN); 
					} 

				} while (cr2.moveToNext());
			} else {
				// Without readings, the entry controls and every counter row are hidden, as in the
				// SOAP branch.
				lbNewCounterIndication.setVisibility(View.GONE);
				R1.setVisibility(View.GONE);
				R2.setVisibility(View.GONE);
				R3.setVisibility(View.GONE);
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
				tvMetrologicalDate.setText("");
				tvMetrologicalDate.setVisibility(View.GONE);
				lbCounter.setVisibility(View.GONE);
				lbCounterSerial.setVisibility(View.GONE);
				lbMetrologicalDate.setVisibility(View.GONE);
				lbCounterIndication.setVisibility(View.GONE);
				lbCounterIndicationDateOfRemoval.setVisibility(View.GONE);
				lbCounterIndicationType.setVisibility(View.GONE);
				lbCounterSealNumber.setVisibility(View.GONE);

			}

			// The account cursors are closed once the views are filled; afterwards only
			// cursor_photo stays open.
			if (cr1 != null && !cr1.isClosed()) { cr1.close(); }
			if (cr2 != null && !cr2.isClosed()) { cr2.close(); }	
			if (cr3 != null && !cr3.isClosed()) { cr3.close(); }

			if (no_info.equals("")) {
				((ImageView) findViewById(R.id.ImageNoInfo)).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.ImageNoInfo)).setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Replaces the stored intent and reloads only when the extra load_data is "1"; any other value
	 * leaves the screen unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		setIntent(intent);
		if ("1".equals(getIntent().getStringExtra("load_data"))) {

			processExtraData();
		} 
	}

	/**
	 * Shows a one-button dialog. Pressing the button always starts ViewInfoAccount, for success
	 * and error messages alike.
	 */
	public void alertboxNeutral(String title,String message,String positive)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(title);
		alertbox.setMessage(message);

		alertbox.setPositiveButton(positive, new DialogInterface.OnClickListener() { 

			public void onClick(DialogInterface dialog, int id) {
				Intent i = new Intent(DetailAccountActivity.this, ViewInfoAccount.class);		 
				startActivity(i);	
			}
		});
		alertbox.show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){

		return super.onPrepareOptionsMenu(menu);
	}  	

	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the detail_account menu, whose make_photo item starts the camera.
		getMenuInflater().inflate(R.menu.detail_account, menu);
		return true;
	}

	@Override	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Only make_photo has an action. Any exception is shown as a short toast, and every item
		// returns true.
		try {
			switch (item.getItemId()) {

			case R.id.make_photo: 
				Log.i("MakeMachine", "ButtonClickHandler.onClick()");        	
				startCameraActivity(); 
				break;

			}
		}catch ( Exception e ) {
			Toast.makeText(getBaseContext(), "System exception: " + e.toString(), Toast.LENGTH_SHORT).show(); 		
		}
		return true;
	} 	

	@Override
	public void onPause(){
		// Closing the photo cursor makes ImageAdapter.getCount report 0, and the Gallery is
		// notified of that. The account cursors are closed too.
		super.onPause();
		if (cursor_photo != null) { 
			if (!cursor_photo.isClosed()) cursor_photo.close(); 
			((ImageAdapter) ga.getAdapter()).notifyDataSetChanged();
		}

		if (cr1 != null && !cr1.isClosed()) { cr1.close(); }
		if (cr2 != null && !cr2.isClosed()) { cr2.close(); }	
		if (cr3 != null && !cr3.isClosed()) { cr3.close(); }
		Log.v("Pausing", String.format("Pausing with DetailAccount"));		

	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressWarnings("deprecation")
	private boolean isAutoTimeEnabled() {

		// Reads the AUTO_TIME key through Settings.System and treats a missing value as off.
		return (android.provider.Settings.System.getInt(getContentResolver(),
				Settings.Global.AUTO_TIME, 0) > 0);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private boolean isAutoZoneEnabled() {

		// Same check for AUTO_TIME_ZONE; a missing value counts as off.
		return (android.provider.Settings.System.getInt(getContentResolver(),
				Settings.Global.AUTO_TIME_ZONE, 0) > 0);
	}

	/**
	 * For operators who are not admins, turns automatic time and automatic time zone on when they
	 * are off.
	 */
	public void CheckAutoDate(){

		if (!DBAndroidActivity.IsAdmin(DBAndroidActivity.IDOperator)) {
			if (!isAutoTimeEnabled()){
				android.provider.Settings.System.putInt(getContentResolver(),
						Settings.Global.AUTO_TIME, 1);
			}

			if (!isAutoZoneEnabled()){
				// When the zone was set by hand, the process default TimeZone is changed to
				// Europe/Athens before the setting is written.
				TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));
				android.provider.Settings.System.putInt(getContentResolver(),
						Settings.Global.AUTO_TIME_ZONE, 1);
			}
		}

	}

	@Override
	protected void onResume(){
		// Runs after onCreate, so ga already has its adapter from processExtraData. The photo
		// cursor is reopened here because onPause closed it.
		super.onResume();

		CheckAutoDate();

		if (cursor_photo != null && !cursor_photo.isClosed()) { 
			cursor_photo.close(); 
		}
		((ImageAdapter) ga.getAdapter()).notifyDataSetChanged();

		cursor_photo = DBAndroidActivity.db.getPhotos(ListAccountsActivity.uid);
		((ImageAdapter) ga.getAdapter()).notifyDataSetChanged();

		// Moves focus back to the reading field when it is shown.
		if (edIndication.getVisibility() == View.VISIBLE) {
			edIndication.clearFocus();
			edIndication.requestFocus();
		}

		// Logs the heap size at each resume.
		logMemory();
		Log.v("onResume", String.format("Resuming with DetailAccount"));	
	}

	/**
	 * Gallery adapter whose items are row positions in cursor_photo. It reads the outer cursor
	 * live, so a closed cursor yields an empty gallery.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context ctx;
		int imageBackground;


		public ImageAdapter(Context c ){
			ctx = c;

			// Takes the Gallery1 styleable's galleryItemBackground as the item background, falling
			// back to resource id 1 when it is absent.
			TypedArray ta = obtainStyledAttributes(R.styleable.Gallery1);
			// The item background comes from the galleryItemBackground attribute of the Gallery1
			// styleable; when it is absent, resource id 1 is used.
			imageBackground = ta.getResourceId(R.styleable.Gallery1_android_galleryItemBackground, 1);
			ta.recycle();
		}

		/**
		 * Reports 0 while cursor_photo is null or closed, which keeps getView from reading a
		 * closed cursor after onPause.
		 */
		public int getCount(){
			if (cursor_photo != null && ! cursor_photo.isClosed()) {
				return cursor_photo.getCount();
			} else {
				return 0;
			}
		}
		/**
		 * Items and ids are just the positions; getView reads the row directly.
		 */
		public Object getItem(int arg0) {
			return arg0;
		}

		public long getItemId(int arg0) {
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView iv = null;
			Bitmap bm = null;

			byte[] data = null;

			if (cursor_photo != null && ! cursor_photo.isClosed()){

				// The row is reached by position and its "Photo" blob is decoded with a sample
				// size of 4, so a 2000x1600 photo becomes a 500x400 thumbnail.
				cursor_photo.moveToPosition(position);   
				data = cursor_photo.getBlob(cursor_photo.getColumnIndex("Photo"));

				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inSampleSize=4;					 
				bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);

				// A reused view's old bitmap is recycled before the new one is set, which relies
				// on the view holding a BitmapDrawable this adapter created.
				if(convertView instanceof ImageView) {
					iv = (ImageView) convertView;
					BitmapDrawable bmpDrawable = (BitmapDrawable) iv.getDrawable();
					Bitmap b  = bmpDrawable.getBitmap();
					b.recycle();
					iv.setImageBitmap(bm);
				}
				else {
					// New views are 150x120 pixels and stretched to fit with FIT_XY.
					iv = new ImageView(ctx); 
					iv.setScaleType(ImageView.ScaleType.FIT_XY);
					iv.setLayoutParams(new Gallery.LayoutParams(150, 120)); 
					iv.setBackgroundResource(imageBackground); 
					iv.setImageBitmap(bm);

				}
			}
			return iv; 
		}
	}

	/**
	 * Shows the photo at the given position in a dialog built from custom_fullimage_dialog.
	 */
	private void loadPhoto(ImageView imageView, int width, int height, int position) {
		final Bitmap bm;
		photoDrawable = imageView.getDrawable();

		AlertDialog.Builder imageDialog = new AlertDialog.Builder(this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		Resources resources = getResources();
		View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
				(ViewGroup) findViewById(R.id.layout_root));

		ImageView image = (ImageView) layout.findViewById(R.id.fullimage);

		// Nothing is shown when the cursor is closed or has no rows.
		if (cursor_photo != null && ! cursor_photo.isClosed() && cursor_photo.getCount() > 0){

			cursor_photo.moveToPosition(position);


			byte[] data = cursor_photo.getBlob(cursor_photo.getColumnIndex("Photo"));

			// Decoded without sampling, unlike the gallery thumbnails. The bitmap is recycled when
			// OK is pressed.
			bm = BitmapFactory.decodeByteArray(data, 0, data.length);

			image.setImageBitmap(bm);

			image.setScaleType(ImageView.ScaleType.FIT_XY);

			imageDialog.setView(layout);

			imageDialog.setPositiveButton(resources.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					bm.recycle(); 	
					dialog.dismiss();
				}
			});
			
			imageDialog.create();
			imageDialog.show();
		}
	}

	/**
	 * Posts the toast to the UI thread, so any thread may call it; the save handler calls it from
	 * the UI thread as well.
	 */
	public void showToastFromBackground(final String message){
		this.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getBaseContext(), message, Toast.LENGTH_LONG).show(); 	
			}
		});
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Month is 0-based. Months 0-2 and 9-11 (January to March, October to December) return
	 * MaxQuantityWinterCazan when Pribory is true, and the other months return
	 * MaxQuantitySummerCazan. Without Pribory the result is MaxQuantityCooker, 31, all year. In
	 * November with Pribory it returns 1500; in July, 500.
	 */
	public int GetConsumption(boolean Pribory) {
		int Month= new GregorianCalendar().get(GregorianCalendar.MONTH);    
		int res_quantity=0;

		switch (Month) {
		case 0:
			res_quantity = Pribory ? MaxQuantityWinterCazan : MaxQuantityCooker; 
			break;
		case 1:
			res_quantity = Pribory ? MaxQuantityWinterCazan : MaxQuantityCooker; 
			break;
		case 2:
			res_quantity = Pribory ? MaxQuantityWinterCazan : MaxQuantityCooker; 
			break;
		case 9:
			res_quantity = Pribory ? MaxQuantityWinterCazan : MaxQuantityCooker; 
			break;
		case 10:
			res_quantity = Pribory ? MaxQuantityWinterCazan : MaxQuantityCooker; 
			break;
		case 11:
			res_quantity = Pribory ? MaxQuantityWinterCazan : MaxQuantityCooker; 
			break;
		default:
			res_quantity = Pribory ? MaxQuantitySummerCazan : MaxQuantityCooker; 
			break;
		}   	  	
		return res_quantity;
	}

	/**
	 * Runs TransferIndications(null) off the UI thread. An optional progress dialog is shown
	 * before and dismissed after. The save handler passes null, so no dialog appears.
	 */
	public class MyTaskTransferIndication extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progress = null;

		public MyTaskTransferIndication(ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		public void onPreExecute() {

			if (progress != null) {
				progress.show();
			}
		}

		@Override
		public Void doInBackground(Void... unused) {

			DBAndroidActivity.db.TransferIndications(null); 

			return (null);
		}

		@Override
		public void onPostExecute(Void unused) {
			if (progress != null) {
				progress.dismiss();
			}
		}
	} 

	/**
	 * Logs the total JVM heap in KiB, truncated to an int; 8,388,608 bytes logs as 8192.
	 */
	private void logMemory(){
		Log.i("log", String.format("Total memory = %s", (int) (Runtime.getRuntime().totalMemory()/1024)));
	}
}
