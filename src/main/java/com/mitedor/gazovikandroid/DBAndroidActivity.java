/*
 * Drives the main search screen: the operator picks branch, location and street from the local
 * database (or from a SOAP query service when SOAP is set), and the chosen filters are stored in
 * static fields before ListAccountsActivity starts. onCreate maps an MD5 hash of device values to
 * an operator, fills the lists and starts a location source whose fixes reach locationResult,
 * which stores each point with battery state and launches background transfers. onResume downloads
 * a missing database over FTP and checks network, GPS, operator and the server closing date, and
 * any failure ends in an exit dialog. Static flags keep GPS rows from being written during
 * transfers or database swaps.
 */
package com.mitedor.gazovikandroid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.SimpleAdapter;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.littlefluffytoys.littlefluffylocationlibrary.LocationBroadcastService;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibrary;
import com.littlefluffytoys.littlefluffylocationlibrary.LocationLibraryConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBAndroidActivity extends Activity {
	/**
	 * Chooses between moving the database files as ZIP archives (packed with Compress, unpacked
	 * with Decompress) and as plain .db files. Every download and upload task branches on it, so
	 * both forms must exist on the server side for whichever value is used.
	 */
	public boolean TransferZIP = true;
	/**
	 * Coordinates of the latest fix, static so that both callbacks in locationResult write the
	 * same pair that insertGPS then stores with the battery values.
	 */
	static double Lat;
	static double Lon;
	/**
	 * Satellite and count values stored with each fix. The LittleFluffy path and the ICS fallback
	 * in gotLocation set them to 100 and 0, while the MyLocation path copies them from
	 * my_location.
	 */
	static int NrSat;
	static int NrCounts;
	/**
	 * Set by onCreate and onResume when the GPS provider is off and the operator is not exempt;
	 * onResume then shows the no-GPS exit dialog instead of loading the lists.
	 */
	static boolean ErrorGPS;
	/**
	 * Single FTP session shared by every ftp helper below. ftpConnect replaces it with a fresh
	 * client each time, so any helper called afterwards works on the most recent connection,
	 * whichever task opened it.
	 */
	public FTPClient mFTPClient = null;

	/**
	 * Set in onStart and cleared in onStop, so instance() returns the activity only while it is
	 * started and null at any other time.
	 */
	private static DBAndroidActivity mInst;
	 
	/**
	 * Upper bound for LocationInfo.lastAccuracy in gotLocationInfo: a LittleFluffy fix reporting
	 * 80 or more is not stored. gotLocation applies no such test.
	 */
	protected static final int Accepted_Accuracy = 80;
	private LocationManager locationManager = null;
	private Boolean flag = false;
	private TelephonyManager TelephonyMgr = null;
	private AlertDialog ErrorDlg;
	private AlertDialog ErrorDlgGPS;
	/**
	 * Set in onCreate when the database file is missing and Wi-Fi had to be switched on; onResume
	 * then shows the no-Wi-Fi error and exits instead of starting a download.
	 */
	private boolean ErrorBase = false;
    static final int PROGRESS_DIALOG = 1;
    static final int DATE_DIALOG_ID = 0;
    private static final String TAG = "Gazovik";
	
	boolean ToLoadBase = true;
	protected boolean autoExportPhotos = false;
	/**
	 * Receives fixes from every location source: LittleFluffy broadcasts arrive through
	 * gotLocationInfo, MyLocation fixes through gotLocation. Both store the point and start
	 * transfers only while no export, import, database download or app update is running.
	 */
	public MyLocation.LocationResult locationResult = new MyLocation.LocationResult() {
		// Handles a LittleFluffy fix. A null LocationInfo is ignored; otherwise the coordinates
		// are stored as shared state and, when all gates pass and the fix is accurate enough, a
		// GPS row is written and the transfer tasks are started.
		@Override
		public void gotLocationInfo(LocationInfo location){
			if (location != null)
			{
				Log.v(TAG, "LittleFluffy");
				Lon = location.lastLong;
				Lat = location.lastLat;
				Log.v(TAG, location.toString());
				Log.v(TAG, "Provider = " + location.lastProvider);
				NrSat = 100;
				NrCounts = 0;
				// Each flag marks work that touches the database or the FTP session: db.export and
				// export_thread for uploads, db.importdb and download for replacing the database,
				// UpdateApp for the update check. Skipping the insert keeps rows away from a
				// database that MyTaskTransferFromFTP has closed.
				if (db != null && 
						!db.export &&
						!db.importdb && 
						!download && 
						!UpdateApp && 
						!export_thread && 
						location.lastAccuracy < Accepted_Accuracy
						) {
					String ChargeStat = null;
					IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					// registerReceiver with a null receiver only returns the sticky battery
					// broadcast, so the current battery state is read without registering anything
					// that would need unregistering.
					Intent batteryStatus = DBAndroidActivity.this.getBaseContext().registerReceiver(null, ifilter);
					int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					// Example: level 37 on scale 100 gives 0.37, rounded to 37 percent. If both
					// extras are missing they default to -1, and -1 divided by -1 gives 1.0, which
					// is stored as 100.
					float batteryPct = level / (float)scale;
					int BatteryStat = Math.round(batteryPct * 100);
					int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
					boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
					// ChargeStat stays null when the device runs on battery or on any plug type
					// other than USB and AC, and null is what insertGPS then receives.
					if (usbCharge) ChargeStat = "USB";
					else if (acCharge) ChargeStat = "AC";

					// The row is written before any transfer starts, so the GPS transfer launched
					// just below can already include this point.
					db.insertGPS(Lat, Lon, NrSat, NrCounts, BatteryStat, ChargeStat);

					// A new transfer task starts only when the DBAdapter flag for that kind of
					// transfer is clear, so a slow transfer is not doubled by the next fix. A null
					// progress dialog means the task runs silently.
					if (!db.TransferInd)
						new MyTaskTransferIndication(null).execute();
					if (!db.TransferGPS)
						new MyTaskTransferGPS(null).execute();

					// Photo upload is attempted only when autoExportPhotos is on, Wi-Fi is
					// associated with an access point, and the database lists at least one photo
					// not yet exported.
					if (!db.export && !export_thread && autoExportPhotos)
					{
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						SupplicantState netState = wifiInfo.getSupplicantState();
						if (netState == SupplicantState.COMPLETED && wifiInfo.getBSSID() != null && wifiManager.isWifiEnabled()) 
						{   
							Cursor CC = db.getNotExportedPhoto();

							// The cursor is needed only for its row count, so it is closed on both
							// branches before the upload task starts its own work.
							if (CC.getCount()>0)
							{
								CC.close();
								showToastFromBackground(getResources().getString(R.string.transfer_photos));
								// Runs with a null dialog, so MyTaskTransferToFTP reports no
								// result; only the toast above tells the operator that photos are
								// being sent.
								new MyTaskTransferToFTP(null).execute();
							} else CC.close();
						} 
					}
					// Sends an explicit broadcast to GPSSimpleBroadcater after every stored point;
					// it is skipped whenever the insert is skipped.
					DBAndroidActivity.this.getApplicationContext().sendBroadcast(new Intent(DBAndroidActivity.this.getApplicationContext(), GPSSimpleBroadcater.class));
				} 
				else Log.v(TAG, "Not insert because updating, exporting...");
			}
		}//gotLocationInfo

		// Handles a plain Location fix from MyLocation. It copies the satellite values from
		// my_location when one exists, applies the same activity gates as gotLocationInfo but no
		// accuracy test, and then stores the point and starts the same transfers.
		@Override
		public void gotLocation(Location location){
			if (location != null)
			{
				Lon = location.getLongitude();
				Log.v(TAG, "Simple Location");
				String string = "Longitude: " + Lon;
				Log.v(TAG, string);
				Lat = location.getLatitude();
				string = "Latitude: " + Lat;
				// With my_location present its nrsat and nrcounts are copied; without it,
				// ICE_CREAM_SANDWICH and later record 100 and 0, older releases 0 and 0.
				if (my_location != null)
				{
					NrSat = my_location.nrsat;
					NrCounts = my_location.nrcounts;
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						NrSat = 100;
						NrCounts = 0;
					} else {
						NrSat = 0;
						NrCounts = 0;
					}
				}
				Log.v(TAG, string);
				// On releases before ICE_CREAM_SANDWICH a fix is stored only when my_location
				// exists; from ICE_CREAM_SANDWICH on only the activity flags decide.
				if (((my_location != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)) &&
						db != null && 
						!db.export &&
						!db.importdb &&
						!download &&
						!UpdateApp &&
						!export_thread
						) 
				{
					String ChargeStat = null;
					IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
					Intent batteryStatus = DBAndroidActivity.this.getBaseContext().registerReceiver(null, ifilter);
					int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
					int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
					int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
					float batteryPct = level / (float)scale;
					int BatteryStat = Math.round(batteryPct * 100);
					int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
					boolean usbCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_USB;
					boolean acCharge = chargePlug == BatteryManager.BATTERY_PLUGGED_AC;
					if (usbCharge) ChargeStat = "USB";
					else if (acCharge) ChargeStat = "AC";

					db.insertGPS(Lat, Lon, NrSat, NrCounts, BatteryStat, ChargeStat);
					if (!db.TransferInd)
						new MyTaskTransferIndication(null).execute();
					if (!db.TransferGPS)
						new MyTaskTransferGPS(null).execute();

					if (!db.export && !export_thread && autoExportPhotos)
					{
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						SupplicantState netState = wifiInfo.getSupplicantState();
						if (netState == SupplicantState.COMPLETED && wifiInfo.getBSSID() != null && wifiManager.isWifiEnabled()) 
						{   
							Cursor CC = db.getNotExportedPhoto();

							if (CC.getCount()>0)
							{
								CC.close();
								showToastFromBackground(getResources().getString(R.string.transfer_photos));
								new MyTaskTransferToFTP(null).execute();
							}
							else CC.close();
						}
					}
					DBAndroidActivity.this.getApplicationContext().sendBroadcast(new Intent(DBAndroidActivity.this.getApplicationContext(), GPSSimpleBroadcater.class));
				}
				else Log.v(TAG, "Not insert because updating, exporting...");
			}
		}//gotLocation
	};//locationResult

	/**
	 * Bridges the LittleFluffy periodic broadcasts into locationResult. onCreate registers it only
	 * on the LittleFluffy path and onDestroy unregisters it.
	 */
	private final BroadcastReceiver lftBroadcastReceiver = new BroadcastReceiver() {
		// The LocationInfo arrives as a serializable extra under the library's class-name key; a
		// missing extra yields null, which gotLocationInfo ignores.
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("Gazovik-BroadcastReceiver", "!!!!!!!onReceive: received location update");
			LocationInfo locationInfo = (LocationInfo) intent.getSerializableExtra("com.littlefluffytoys.littlefluffylocationlibrary.LocationInfo");
			locationResult.gotLocationInfo(locationInfo);
		}
	};

	private void batteryLevel() {
	}

	/**
	 * Returns the started activity or null, following mInst.
	 */
	public static DBAndroidActivity instance() {
	  return mInst;
	}
	 
	@Override
	public void onStart() {
	  super.onStart();
	  // Set the static instance so we can access the activity
	  mInst = this;
	}
	 
	/**
	 * Cleared before super.onStop so callers of instance() stop receiving the activity as soon as
	 * it leaves the started state.
	 */
	@Override
	public void onStop() {
	  mInst = null;
	  super.onStop();
	}//onStop

	/**
	 * Hands this instance to the one recreated after a configuration change; onCreate takes
	 * taskimport from it so a running import keeps reporting. my_location is told to stop because
	 * the new instance sets the static field to null and may build its own.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (my_location != null)
			my_location.terminate = true;
	    return this;
	}
	  
	/**
	 * Static, so it outlives an activity instance; terminate is set whenever the activity using it
	 * is going away or restarting.
	 */
	static MyLocation my_location;

	private boolean ErrorGSM;
	static Cursor branches;
	static Spinner branchesList;
	private boolean LoadBase;
	private boolean LoadExport;
	
	private Intent ServiceLocation;
	Intent i;
    /**
     * Operator id lists that grant roles: admin, master, read-only, no-exit, all-branches and
     * no-GPS. Each Is method sorts its list before searching it.
     */
    private static int[] Admins = { 703, 711, 802 };
    private static int[] Masters = { 123, 162, 172, 907, 1540, 1619, 695, 360, 1759 };
    private static int[] ReadOnly = { 310, 696, 198, 292, 1217, 259, 1150, 571};
    private static int[] NotExit = { 292, 1217, 259, 1150 };
    private static int[] AllFilials = { 198, 1619, 172, 1540, 162, 2109 };
    private static int[] NOGPS = { 198, 571, 695 };
    
    /**
     * Selects the Google Play background location service on ICE_CREAM_SANDWICH and later;
     * onCreate also uses it to decide whether MyLocation is created.
     */
    public static boolean UseGooglePlay = false;
    /**
     * When Google Play is not used, selects the LittleFluffy alarm and receiver over MyLocation.
     */
    private static boolean UseLittleFluffy = true;
    public static boolean ViewGroups = false;
    
    /**
     * Binary search only gives a correct answer on a sorted array, so the list is sorted first;
     * sorting an already sorted array leaves it unchanged, so repeated calls are consistent.
     * Returns true exactly when IDOperator is in the list.
     */
    public static boolean IsNonGPS(int IDOperator) {	
    	Arrays.sort(NOGPS); 
    	if (Arrays.binarySearch(NOGPS, IDOperator)>=0)
    		return true;
    	else return false;
    } 

    /**
     * Same sorted lookup against AllFilials; a match makes onCreate set IDBranchOperator to 6.
     */
    public static boolean IsAllFilials(int IDOperator) {	
    	Arrays.sort(AllFilials); 
    	if (Arrays.binarySearch(AllFilials, IDOperator)>=0)
    		return true;
    	else return false;
    } 
    
	/**
	 * Admins skip the GPS and network checks in onResume and CheckAutoDate, always get import_db
	 * enabled, and may finish the app on exit.
	 */
	public static boolean IsAdmin(int IDOperator) {	
    	Arrays.sort(Admins); 
    	if (Arrays.binarySearch(Admins, IDOperator)>=0)
    		return true;
    	else return false;
    } 
    
	/**
	 * Masters are exempt only from the network check in onResume.
	 */
	public static boolean IsMaster(int IDOperator) {	
    	Arrays.sort(Masters); 
    	if (Arrays.binarySearch(Masters, IDOperator)>=0)
    		return true;
    	else return false;
    } 

	/**
	 * Read-only operators are exempt from the network check and, like admins, may really finish
	 * the app on exit.
	 */
	public static boolean IsReadOnly(int IDOperator) {	
    	Arrays.sort(ReadOnly); 
    	if (Arrays.binarySearch(ReadOnly, IDOperator)>=0)
    		return true;
    	else return false;
    } 
	
	/**
	 * A match forces exit to only move the task to the back, overriding the admin and read-only
	 * rule.
	 */
	public static boolean IsNotExit(int IDOperator) {	
    	Arrays.sort(NotExit); 
    	if (Arrays.binarySearch(NotExit, IDOperator)>=0)
    		return true;
    	else return false;
    } 

    /**
     * FTP host, read from the gazovik.host system property with a built-in fallback. The SOAP URLs
     * below are built from it too, so changing it moves both services.
     */
    final private static String host = System.getProperty("gazovik.host", "203.0.113.10");
    final private static int port = 21;
	/**
	 * IMEI from TelephonyManager; part of the hashed device ID. When the phone reports none it is
	 * null and hashes as the text null.
	 */
	static String m_szImei;
    /**
     * Language code from preferences; onCreate and onResume apply it to the resource
     * configuration.
     */
    static String languageToLoad;
    public static String oldLang;

    /**
     * True while a database download runs; the GPS callbacks skip inserts while it is set, and
     * MyTaskTransferFromFTP clears it when its background work ends.
     */
    protected static boolean download = false;

    static Spinner locationsList;

    static Spinner streetsList;
    static AutoCompleteTextView streetsList1;
    /**
     * Assigned in onCreate and read by the static helpers isConnected and GetURL, so RunQuery and
     * the other SOAP calls must not run before onCreate.
     */
    static WifiManager wifiManager;
    static String android_id;
    /**
     * 0 unless the operator is in AllFilials, when it becomes 6; onCreate derives the starting
     * idbranch from it and MyTaskImportPayments chooses map files by it.
     */
    public static int IDBranchOperator = 0;
    /**
     * Cursor adapters serve the local-database mode and StreetsSimpleAdapter ones the SOAP mode.
     * onResume calls changeCursor on the cursor adapters, so they must exist whenever that code
     * runs.
     */
    public static SimpleCursorAdapter adapter_br;
    public static StreetsSimpleAdapter adapter_br1;
    public static SimpleCursorAdapter adapter_loc;
    public static StreetsSimpleAdapter adapter_loc1;
    TextView selection;

    public static SimpleCursorAdapter adapter_str;
    public static StreetsSimpleAdapter adapter_str1;

    static Cursor locations;
    static Cursor streets1;

    /**
     * Shared database adapter. MyTaskTransferFromFTP replaces it after an import, so code should
     * read this field each time rather than keep its own copy.
     */
    static DBAdapter db;
	/**
	 * Compared as a float with the first line of the version file during the update check.
	 */
	static String Ver = "2.101";
	static String DateVer = "17.03.2021";
	static int BatteryStat = 0;
	static String ChargeStat = null;
	static Boolean EnableImport = false;
	/**
	 * True while the update check runs on the main thread; the GPS callbacks skip inserts while it
	 * is set.
	 */
	static boolean UpdateApp = false;
    static TextView tIndCount;
    private SharedPreferences settings;
	private static final String SOAP_ACTION = "http://tempuri.org/RunQuery";
	private static final String SOAP_ACTION_GPS = "http://tempuri.org/RegGPS";
	private static final String SOAP_ACTION_DELINDICATION = "http://tempuri.org/DelIndication";
	private static final String SOAP_ACTION_INDICATION = "http://tempuri.org/RegIndication";
	private static final String SOAP_ACTION_CLOSEDATE = "http://tempuri.org/GetPeriod";
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String METHOD_NAME = "RunQuery";
	private static final String METHOD_NAME_GPS = "RegGPS";
	private static final String METHOD_NAME_DELINDICATION = "DelIndication";
	private static final String METHOD_NAME_INDICATION = "RegIndication";
	private static final String METHOD_NAME_CLOSEDATE = "GetPeriod";
	
	/**
	 * URL and URL1 are identical; GetURL always returns URL1, and only RunQueryWS uses URL2.
	 */
	private static final String URL = "http://" + host + ":88/Android/sInterfaceObject.asmx";
	private static final String URL1 = "http://" + host + ":88/Android/sInterfaceObject.asmx";
	private static final String URL2 = "http://" + host + ":88/wsAppServerTest/sInterfaceObject.asmx";
	
	/**
	 * When true RunQueryGPS sends the battery fields and RunQueryIndication the position fields;
	 * when false those properties are left out of the request.
	 */
	public static boolean IndGPS = true;
	public static boolean NewTransfer = true;
	/**
	 * When true RunQueryGPS adds the FirstRun property to each request.
	 */
	public static boolean TransferFirstRun = true;
	/**
	 * Set by every error dialog. onCreate checks it between setup stages, so once a dialog is
	 * showing the later stages are skipped.
	 */
	static boolean Error = false;
	/**
	 * Read from preferences and then forced to false in onCreate, so the local-database branches
	 * run; the SOAP branches would fill the lists from the query service instead.
	 */
	static boolean SOAP = false;
	static boolean ZONE = false;
	static Boolean AUTOLOADDB = true;
	static boolean ANIMATION_MENU = true;
	/**
	 * When true the FTP menu actions return at once without doing anything.
	 */
	static boolean BLOCKFTP = false;
	static boolean Emulator = false;
	
	/**
	 * -1 until onCreate reads the count from the database; onResume clamps a negative value to 0
	 * before showing it.
	 */
	public static int CountIndications = -1;
	/**
	 * Closing date of the last closed period, from the local database or the query service; the
	 * strict removal date is derived from it.
	 */
	public static Date ClosingDate = null;
	/**
	 * Current choices: idstreet, idbranch and idlocation hold list ids, and House, Flat, FIO and
	 * SealNumber hold the trimmed, upper-cased search text written by the search buttons just
	 * before ListAccountsActivity starts.
	 */
	static long idstreet = 0;
	static long idbranch = 0;
	static long idlocation = 0;
	static String House ="";
	static String Flat ="";
    static String FIO ="";
    static String SealNumber ="";
    /**
     * Operator and worker ids looked up by device ID in onCreate; IDOperator selects the roles,
     * IDWorkerAndroid builds the FTP login.
     */
    static int IDOperator = 0;
    static int IDWorkerAndroid = 0;
	/**
	 * Text size in pixels. It starts at 10 and onCreate replaces it with the preference, default
	 * 25; COMPLEX_UNIT_PX means it does not scale with screen density.
	 */
	static int FontSize = 10;
	static Boolean NoIndication = false;
	static Boolean NoAndroidIndication = false;
	static Boolean WithRest = false;
	static boolean WithPhoto = false;
	static boolean WithoutObhod = false;
	static boolean WithoutContract = false;
	static Boolean WithState = false;
	static Boolean WithPart = false;
	/**
	 * True while MyTaskTransferToFTP uploads; it blocks GPS inserts, further automatic photo
	 * uploads and a real exit.
	 */
	static boolean export_thread = false;
	/**
	 * FTP login for the menu transfers; onCreate replaces both values with ones built from
	 * IDWorkerAndroid.
	 */
	private static String username = "operator";
	private static String password = "PASSWORD_PLACEHOLDER";
	static Date GPSDate = null;

	/**
	 * True when CheckCloseDate finds the local closing date differs from the server's; the search
	 * buttons are then hidden and the menu enables import_db instead of import_payments.
	 */
	private boolean NewBase = false;
	/**
	 * Non-null once a base download has started; onResume then skips all its checks for the rest
	 * of this instance.
	 */
	private MyTaskDownloadBase TaskDownloadBase = null;
	/**
	 * Set by restartInLanguage, which has already closed the database, so onDestroy does not close
	 * it a second time.
	 */
	private boolean LANG_CHANGED = false;
	private MyTaskDownloadExport TaskDownloadExport = null;

	/**
	 * Location spinner listener: records the chosen id and clears the street, because streets
	 * belong to a location. In SOAP mode list rows are HashMaps, so the id is parsed from their
	 * _id entry instead of taking the id argument.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
			int pos, long id) {
			if (SOAP) {
				   id = Integer.parseInt((String) ((HashMap) parent.getItemAtPosition(pos)).get("_id"));
			}
			if(parent.equals(streetsList1))
				idstreet = id;
			if(parent.equals(branchesList))
				idbranch = id;
			// Without SOAP the street list is refreshed by the FilterQueryProvider set in
			// onCreate, which reads idlocation on every filter, so only the SOAP branch must
			// rebuild the adapter here.
			if(parent.equals(locationsList))
			{
				idlocation = id;
				idstreet = 0;
				streetsList1.setText("");
	            if (SOAP) {
					String[] from_str1 = new String[] {"StreetName"};
				    int[] to_str1 = new int[] {android.R.id.text1};
					// The numeric idlocation is placed straight into the SQL text sent to the
					// service.
					adapter_str1=  XML_Adapter("select IDStreet as _id, StreetName from Streets where IDLocation=" + String.valueOf(idlocation), from_str1, to_str1, "StreetName", true);
					streetsList1.setAdapter(adapter_str1);
	            }
			}
			
		}
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		  // Do nothing.
		}
	}
	
	/**
	 * Branch spinner listener. Without SOAP it swaps a fresh location cursor into the existing
	 * adapter, and changeCursor closes the previous cursor; in SOAP mode it builds a new adapter
	 * from a query on the chosen branch.
	 */
	public class MyOnItemSelectedListener1 implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
		    int pos, long id) {
	           if (!SOAP) {
		            idbranch = id;
			        Cursor locations1 = db.getLocations((int) idbranch);
			        ((SimpleCursorAdapter) locationsList.getAdapter()).changeCursor(locations1);
	           } else {
	        	    idbranch = Integer.parseInt((String) ((HashMap) parent.getItemAtPosition(pos)).get("_id"));
					String[] from_loc = new String[] {"Location"};
				    int[] to_loc = new int[] {android.R.id.text1};
				    adapter_loc1 = XML_Adapter("select IDLocation as _id, Location from Locations where idbranch=" + String.valueOf(idbranch), from_loc, to_loc, "Location", true);
					locationsList.setAdapter(adapter_loc1);
	           }
		}//onItemSelected
	
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		  // Do nothing.
		}
	}
	
	/**
	 * Runs the query through RunQuery and turns each Table element of the returned XML into a map
	 * holding _id and the Field column. Street lists get the mysimple row layout; other lists get
	 * spinner layouts, an optional dropdown layout and a binder. An empty reply shows the exit
	 * dialog and returns null, so callers must check for null.
	 */
	public StreetsSimpleAdapter XML_Adapter(String query, String[] from, int[] to, String Field, boolean dropdown) 
	{ 
       String result = RunQuery(query);
	   if(result!="")
	   {
		   ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
		   
		   Document doc = XMLfunctions.XMLfromString(result);
		   NodeList nodes;
           nodes = doc.getElementsByTagName("Table");
		   
		   // Example: a reply with three Table elements gives three maps, each pairing _id with
		   // the row id and Field with its text, in document order.
		   for(int i=0;i<nodes.getLength();i++){
			   HashMap<String, String> map = new HashMap<String, String>(); 
	           Element e = (Element)nodes.item(i);
	           map.put("_id", XMLfunctions.getValue(e, "_id")); 
	           map.put(Field, XMLfunctions.getValue(e, Field)); 
	           mylist.add(map);
	       }
	   
		   // The binder writes textRepresentation into the row and returns true, so SimpleAdapter
		   // does no binding of its own.
		   SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {
			   @Override
			   public boolean setViewValue(View view, Object data, String textRepresentation)
			   {
				   TextView textView = (TextView) view;
				   textView.setText(textRepresentation);
				   return true;
			   }
		   };
		   if (Field == "StreetName")
		   {
			  StreetsSimpleAdapter adapter = new StreetsSimpleAdapter(this, 
					 mylist, 
	                 R.layout.mysimple, 
	                 from, 
	                 to);
			  return adapter;
		   } else {
	           StreetsSimpleAdapter adapter = new StreetsSimpleAdapter(this, 
	        		 mylist, 
	                 android.R.layout.simple_spinner_item, 
	                 from, 
	                 to);
			   if(dropdown)
				   adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			   adapter.setViewBinder(viewBinder);
		 	  return adapter;
		   }
       } else {
    	   // ErrorAndExit sets Error, which onCreate tests after each stage that uses this
    	   // adapter.
    	   ErrorAndExit(true);
    	   return null;
       }
    }
	
	MyTaskImportPayments taskimport;

	/**
	 * Builds the screen in stages: language, retained import task, preferences, network state,
	 * file checks, device ID, operator lookup, the three lists, the form, the closing date and
	 * finally the location source. Each stage runs only while Error is still false.
	 */
	@SuppressLint("DefaultLocale")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // permitAll lets network work such as RunQuery and the update check in the menu run on the
        // main thread without StrictMode stopping it.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        
		final Resources res = getBaseContext().getResources();

        settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        languageToLoad = settings.getString(res.getString(R.string.pref_language),"ru");
        oldLang = languageToLoad;
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        // Applies the saved language before setContentView so the layout is inflated with that
        // locale's strings; oldLang keeps it so onResume can detect a later change to
        // languageToLoad.
        if(!conf.locale.getLanguage().equals(languageToLoad)){
            conf.locale = new Locale(languageToLoad);
            res.updateConfiguration(conf, dm); 
        }
		// A launch that only brings an existing task to the front finishes this new instance at
		// once, leaving the existing screen in place.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
		    // Activity was brought to front and not created, finish it.
		    finish();
		} else {
	        Error = false;
	    	setContentView(R.layout.main);	
	        
	    	// After a configuration change the previous instance comes back here; its running
	    	// import task is linked to a new progress dialog below so the dialog follows the new
	    	// window.
	    	DBAndroidActivity old = (DBAndroidActivity) getLastNonConfigurationInstance();
	    	if (old != null)
	    	{
	    		my_location = null;
		    	taskimport = old.taskimport;
	    	}
	    	else {
		    	taskimport = null;
	    		my_location = null;
	    	}
	    	
	    	if (taskimport != null)
	    	{
	    		ProgressDialog progress_imp = new ProgressDialog(this);
	    		progress_imp.setMessage(res.getString(R.string.mess_import_payments));
	    	    progress_imp.setCancelable(false);
	    	    progress_imp.setIndeterminate(true);
	    	    progress_imp.show();
	    	    taskimport.link(progress_imp);
	    	}

			batteryLevel(); 	

	        SOAP = settings.getBoolean(res.getString(R.string.pref_soap),true);
	        ZONE = settings.getBoolean(res.getString(R.string.pref_zone),true);
            AUTOLOADDB = settings.getBoolean(res.getString(R.string.pref_autoloaddb), true);
	
	        ANIMATION_MENU = settings.getBoolean(res.getString(R.string.pref_animation),true);
            // FontSize defaults to 25 pixels when the preference is missing.
            FontSize = settings.getInt(res.getString(R.string.pref_fontsize),25);
    	
            // The preference value is overridden, so the rest of onCreate and the listeners take
            // the local-database branches.
            SOAP = false;
            // wifiManager is set here, before any static helper that reads it can run.
            wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
            ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            try{
                // Only logs the mobile network state. A device without a mobile network gets null
                // from getNetworkInfo, and the catch absorbs the resulting exception.
                NetworkInfo.State mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
                Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + mobile);
                if (mobile.compareTo(NetworkInfo.State.CONNECTED) != 0)
                	mobile.compareTo(NetworkInfo.State.CONNECTING);
            } catch(Exception e){
                Log.e("CONECTIVITY",e.toString());
            }

            // MyLocation is created unless the Google Play service will be used; gotLocation reads
            // its satellite values.
            if (my_location == null && (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH || !UseGooglePlay))
            	my_location = new MyLocation();
	        
	        locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
	        // A missing export file schedules its download in onResume; a missing main database
	        // either sets ErrorBase or schedules its download, depending on the Wi-Fi test below.
	        if (!(new File(Environment.getExternalStorageDirectory()+"/gazovik/", DBAdapter.DB_EXPORT_NAME)).exists())
	        	LoadExport = true;
	        if (!(new File(Environment.getExternalStorageDirectory()+"/gazovik/", DBAdapter.DB_NAME)).exists())
	        {
	             WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	             SupplicantState netState = wifiInfo.getSupplicantState();
	             IDOperator = 0;
			     // In the case this condition selects, Wi-Fi is switched on and ErrorBase makes
			     // onResume show the no-Wi-Fi error and exit.
			     if (netState == SupplicantState.COMPLETED && wifiInfo.getBSSID() != null && !wifiManager.isWifiEnabled()) 
			     {
			    	 wifiManager.setWifiEnabled(true);
	    			 ErrorBase = true;
			     } else {
			    	 // An old backup is renamed out of the way before a new base arrives; LoadBase
			    	 // follows the autoload preference, so with autoload off nothing is
			    	 // downloaded.
			    	 File file2=new File(Environment.getExternalStorageDirectory()+"/gazovik/", "Balti-gaz.bak");
				     if (file2.exists()) 
				     {
				    	 File file3=new File(Environment.getExternalStorageDirectory()+"/gazovik/", "Balti-gaz.bk1");
				    	 file2.renameTo(file3);
				     }
		        	 LoadBase = AUTOLOADDB;
			     }
	        }//if no base
	        else {
                // With SOAP forced off this check does not fire; in SOAP mode a missing Wi-Fi link
                // shows the exit dialog and Error stops the stages below.
                if (SOAP && !Emulator && !connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                    ErrorAndExit(false);
                }
                
			     if (!Error){
			         TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			         m_szImei =  TelephonyMgr.getDeviceId(); 
			         
			         getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			         
			         // Builds a 15-character string: 35 followed by one digit per build field,
			         // each the field length modulo 10. Example: a BOARD of 7 characters
			         // contributes 7, a BRAND of 12 contributes 2.
			         String m_szDevIDShort = "35" + 
			        	     Build.BOARD.length()%10 + Build.BRAND.length()%10 +
			        	     Build.CPU_ABI.length()%10 + Build.DEVICE.length()%10 +
			        	     Build.DISPLAY.length()%10 + Build.HOST.length()%10 +
			        	     Build.ID.length()%10 + Build.MANUFACTURER.length()%10 +
			        	     Build.MODEL.length()%10 + Build.PRODUCT.length()%10 +
			        	     Build.TAGS.length()%10 + Build.TYPE.length()%10 +
			        	     Build.USER.length()%10 ; //13 digits
			         
			         String m_szAndroidID = Settings.Secure.getString(getContentResolver(), 
			                          Settings.Secure.ANDROID_ID); 
			         String m_szWLANMAC = null;

			         BluetoothAdapter m_BluetoothAdapter = BluetoothAdapter.getDefaultAdapter(); // Local Bluetooth adapter
			         String m_szBTMAC = null;
			         if (m_BluetoothAdapter!= null)
			        	 m_szBTMAC = m_BluetoothAdapter.getAddress();
			         // Null parts concatenate as the text null, so a device without Bluetooth
			         // still yields a stable string; m_szWLANMAC is always null here.
			         String m_szLongID = m_szImei + m_szDevIDShort + m_szAndroidID + m_szWLANMAC + m_szBTMAC;
			         MessageDigest m= null;
					try {
						m = MessageDigest.getInstance("MD5");
					} catch (NoSuchAlgorithmException e) {
						e.printStackTrace();
					}
			         m.update(m_szLongID.getBytes(),0,m_szLongID.length());
			         byte p_md5Data[] = m.digest();

			         String m_szUniqueID = new String();
			         // The 16-byte MD5 digest is written as 32 hex digits: a byte below 16 gets a
			         // leading zero, so 0x0A becomes 0a, while 0xFF becomes ff. The result is then
			         // upper-cased.
			         for (int i=0;i<p_md5Data.length;i++) {
			             int b =  (0xFF & p_md5Data[i]);
			             if (b <= 0xF) 
			            	 m_szUniqueID+="0";
			             m_szUniqueID+=Integer.toHexString(b);
			         }

			         // This hex ID keys the operator lookup below and names the upload folder in
			         // MyTaskTransferToFTP; it stays the same as long as the hashed values do.
			         android_id = m_szUniqueID.toUpperCase();
		             Log.d(TAG, android_id); 

			         // The adapter is created in both modes but opened only in the local-database
			         // branch below.
			         db = new DBAdapter(this);
			         
			         if (!Error)
			         {
			              branches=null;
    
			              String from_br[] = new String[] {"Branch"};
				          int to_br[] = new int[] {android.R.id.text1};
				          branchesList = (Spinner) findViewById(R.id.cmbBranch);

				          if (!SOAP) {
				              db.open();
				              
				              db.CreateTableIndicationCounts();
				 	    		
				              // Both lookups key on the device ID; IDOperator 0 means the device
				              // is unknown, which onResume reports as an illegal copy.
				              IDOperator = db.get_operator(android_id); 
				              IDWorkerAndroid = db.get_operator_id(android_id); 
						      if (IsAllFilials(IDOperator))
								 IDBranchOperator = 6; // all branches
						          
						      branches = db.getBranches();
						      // startManagingCursor ties the cursor to the activity lifecycle
						      // until stopManagingCursor is called before leaving the screen.
						      startManagingCursor(branches);
						      adapter_br = new CustomSimpleCursorAdapter(
						    	 this, 
						    	 android.R.layout.simple_spinner_item, 
						    	 branches, 
						    	 from_br, 
						    	 to_br);
						      adapter_br.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						      branchesList.setAdapter(adapter_br);
				          } else
				          {
				        	  IDOperator = db.get_operator(android_id);
				        	  IDWorkerAndroid = db.get_operator_id(android_id);
				        	  // In SOAP mode only branches with ids 9 to 13 are offered, and the
				        	  // lookups still read the local adapter, which is not opened on this
				        	  // path.
				        	  adapter_br1 = XML_Adapter("select idbranch as _id, Branch from BRANCHES where idbranch >=9 and idbranch<=13", from_br, to_br, "Branch", true);
				        	  // A null adapter means the query failed and the exit dialog is
				        	  // already showing, so the spinner is left without an adapter.
				        	  if (adapter_br1 != null)
				        		  branchesList.setAdapter(adapter_br1);
				          }//if (!SOAP)
			        			   
			              if(!Error)
			              {
			            	   // The FTP login name and password for this device are both derived
			            	   // from IDWorkerAndroid and replace the static defaults; the menu
			            	   // transfers use them.
			            	   username = "u" + IDWorkerAndroid;
			            	   password =  Integer.toString(IDWorkerAndroid);
			            	   CountIndications = db.getCountIndications();

			        		   String from_loc[] = new String[] {"Location"};
			        		   int to_loc[] = new int[] {android.R.id.text1};
			        		   locationsList = (Spinner) findViewById(R.id.cmbLocation);
			        		   // Starting choice: no street, location 1, and branch 9 for
			        		   // all-branch operators or IDBranchOperator otherwise.
			        		   idstreet = 0;
			        		   idlocation = 1;
			        		   if (IDBranchOperator == 6)
			        			   idbranch = 9;
			        		   else idbranch = IDBranchOperator;
			        		   if (!SOAP)
			        		   {
			        			   locations = db.getLocations((int) idbranch);
			        			   startManagingCursor(locations);
										   
			        			   adapter_loc = new CustomSimpleCursorAdapter(
			        					   this, 
			        					   android.R.layout.simple_spinner_item, 
			        					   locations, 
			        					   from_loc, 
			        					   to_loc);
										   
			        			   // The filter ignores the typed text and always reloads the
			        			   // locations of whatever branch idbranch holds at the time of
			        			   // filtering.
			        			   adapter_loc.setFilterQueryProvider(new FilterQueryProvider(){
			        				   @Override
			        				   public Cursor runQuery(CharSequence constraint){		 
			        					   Cursor cursor  = db.getLocations((int) idbranch);
			        					   return cursor;
			        				   }//runQuery
			        			   });          							   
			        			   adapter_loc.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			        			   locationsList.setAdapter(adapter_loc);
			        		   } else
			        		   {
			        			   String query = "select IDLocation as _id, Location from Locations where IDBranch=9"; 
			        			   adapter_loc1 = XML_Adapter(query, from_loc, to_loc, "Location", true);
			        			   if (adapter_loc1 != null)
			        				   locationsList.setAdapter(adapter_loc1);
			        		   }//if (!SOAP)
									
			        		   if(!Error)
			        		   {    
			        			   branchesList.setOnItemSelectedListener(new MyOnItemSelectedListener1());
						        	   
			        			   locationsList.setOnItemSelectedListener(new MyOnItemSelectedListener());
			        			   streetsList1 = (AutoCompleteTextView) findViewById(R.id.cmbStreetA);
			        			   streetsList1.setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
					    			   
			        			   String from_str1[] = new String[] {"StreetName"};
			        			   int to_str1[] = new int[] {android.R.id.text1};
			        			   if (!Error)
			        			   {
			        				   if (!SOAP)
			        				   {		
			        					   streets1 = db.getStreets((int) idlocation);
			        					   startManagingCursor(streets1);
			        					   adapter_str = new CustomSimpleCursorAdapter(
			        							   this, 
			        							   R.layout.mysimple, 
			        							   streets1, 
			        							   from_str1, 
			        							   to_str1);
		                                   
			        					   // Makes the adapter put the StreetName column into the
			        					   // text box when a suggestion is picked.
			        					   adapter_str.setStringConversionColumn(streets1.getColumnIndexOrThrow("StreetName"));
			        					   // Filters the streets of the current idlocation by the
			        					   // trimmed typed text; a null constraint passes null to
			        					   // getStreets.
			        					   adapter_str.setFilterQueryProvider(new FilterQueryProvider(){
			        						   @Override
			        						   public Cursor runQuery(CharSequence constraint){ 	
			        							   String partialItemName = null;
		
			        							   if (constraint != null) partialItemName = constraint.toString().trim();
			                  		
			        							   Cursor cursor  = db.getStreets((int) idlocation, partialItemName);
			        							   return cursor;
			        						   }//runQuery
			        					   });          							   
			        					   streetsList1.setAdapter(adapter_str);
			        				   } else
			        				   {
			        					   // The SOAP path fetches only the first street of the
			        					   // location as the initial list.
			        					   String query = "select top 1 IDStreet as _id, StreetName from Streets where IDLocation=" + String.valueOf(idlocation); 
			        					   adapter_str1 = XML_Adapter(query, from_str1, to_str1, "StreetName", true);
			        					   if (adapter_str1 != null)
			        						   streetsList1.setAdapter(adapter_str1);
			        				   }//if (!SOAP)
					        	   
			        				   if (!Error)
			        				   {
			        					   // any typing drops the street picked from the list
			        					   streetsList1.addTextChangedListener(new TextWatcher(){
			        						   @Override
			        						   public void onTextChanged(CharSequence s, int start, int before, int count){
			        							   idstreet = 0;
			        						   }

			        						   @Override
			        						   public void beforeTextChanged(CharSequence s, int start, int count, int after){
			        							   idstreet = 0;
			        						   }

			        						   @Override
			        						   public void afterTextChanged(Editable s) {
			        							   idstreet = 0;
			        						   }
			        					   });
		    					    	
			        					   // Picking a suggestion sets idstreet; any later typing
			        					   // resets it through the watcher above, so the id
			        					   // matches the text only until the next edit.
			        					   streetsList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			        						   @Override
			        						   public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			        							   if (!SOAP)
			        								   idstreet = arg3;
			        							   else idstreet = Integer.parseInt((String) ((HashMap) arg0.getItemAtPosition(arg2)).get("_id"));
			        						   }
			        					   });
		    					    	
			        					   // tIndCount is static and is also written by
			        					   // MyTaskTransferIndication and
			        					   // updateCounterFromBackground.
			        					   tIndCount  = (TextView) findViewById(R.id.indcount);
			        					   tIndCount.setText(String.valueOf(CountIndications));   
			    					    
			        					   ((EditText) findViewById(R.id.edHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((EditText) findViewById(R.id.edHouse)).setOnKeyListener(new View.OnKeyListener() {
			        						   // Enter on the house or flat field moves focus to
			        						   // the next field down instead of being typed; other
			        						   // keys fall through with false.
			        						   @Override
			        						   public boolean onKey(View v, int keyCode, KeyEvent event) {
			        							   // If the event is a key-down event on the "enter" button
			        							   if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			        									   (keyCode == KeyEvent.KEYCODE_ENTER)) {
			        								   v.requestFocus(View.FOCUS_DOWN);
			        								   v.focusSearch(View.FOCUS_DOWN);
			        								   return true;
			        							   }
			        							   return false;
			        						   }
			        					   });

			        					   ((EditText) findViewById(R.id.edFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((EditText) findViewById(R.id.edFlat)).setOnKeyListener(new View.OnKeyListener() {
			        						   @Override
			        						   public boolean onKey(View v, int keyCode, KeyEvent event) {
			        							   // If the event is a key-down event on the "enter" button
			        							   if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
			        									   (keyCode == KeyEvent.KEYCODE_ENTER)) {
			        								   v.requestFocus(View.FOCUS_DOWN);
			        								   v.focusSearch(View.FOCUS_DOWN);
			        								   return true;
			        							   }
			        							   return false;
			        						   }
			        					   });
			        					   ((EditText) findViewById(R.id.edFIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((EditText) findViewById(R.id.edSealNumber)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbWithOutIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbWithOutAndroidIndication)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbWithRest)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbWithPhotos)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbWithoutObhod)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbWithoutContract)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.mess)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((Button) findViewById(R.id.btnSearch)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((Button) findViewById(R.id.btnSearch1)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelBranch)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelLocation)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelStreet)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelHouse)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelFlat)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelFIO)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((TextView) findViewById(R.id.LabelSeal)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbState)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbState)).setChecked(true);
			        					   ((CheckBox) findViewById(R.id.cbPart)).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
			        					   ((CheckBox) findViewById(R.id.cbPart)).setChecked(true);
			
			        					   if (!Error)
			        					   {
			        						   // Both search buttons copy the form into the static
			        						   // fields and start ListAccountsActivity with the
			        						   // same intent; btnSearch also refuses to search when
			        						   // neither State nor Part is ticked, btnSearch1 does
			        						   // not.
			        						   final Intent listIntent = new Intent(this, ListAccountsActivity.class);
			        						   Button save = (Button) findViewById(R.id.btnSearch);        
			        						   save.setOnClickListener(new View.OnClickListener() {		        
			        							   @Override
			        							   public void onClick(View v) {
			        								   // Example: a house entry of 12a with surrounding
			        								   // spaces is stored as 12A.
			        								   House = ((EditText) findViewById(R.id.edHouse)).getText().toString().trim().toUpperCase();
			        								   Flat = ((EditText) findViewById(R.id.edFlat)).getText().toString().trim().toUpperCase();
			        								   FIO = ((EditText) findViewById(R.id.edFIO)).getText().toString().trim().toUpperCase();
			        								   SealNumber = ((EditText) findViewById(R.id.edSealNumber)).getText().toString().trim().toUpperCase();
			        								   NoIndication = ((CheckBox) findViewById(R.id.cbWithOutIndication)).isChecked();
			        								   NoAndroidIndication = ((CheckBox) findViewById(R.id.cbWithOutAndroidIndication)).isChecked();
			        								   WithRest = ((CheckBox) findViewById(R.id.cbWithRest)).isChecked();
			        								   WithPhoto = ((CheckBox) findViewById(R.id.cbWithPhotos)).isChecked();
			        								   WithoutObhod = ((CheckBox) findViewById(R.id.cbWithoutObhod)).isChecked();
			        								   WithoutContract = ((CheckBox) findViewById(R.id.cbWithoutContract)).isChecked();
			        								   WithState = ((CheckBox) findViewById(R.id.cbState)).isChecked();
			        								   WithPart = ((CheckBox) findViewById(R.id.cbPart)).isChecked();
										              
			        								   if (!WithState && !WithPart)
			        								   {
			        									   showToastFromBackground(res.getString(R.string.NOCHECK_mess));
			        									   return;
			        								   }
									   			      
			        								   // The cursors stop being managed before leaving, so
			        								   // the activity no longer handles them on its
			        								   // lifecycle changes; onResume loads fresh ones.
			        								   if (branches != null)
			        									   stopManagingCursor(branches);
			        								   if (locations != null)
			        									   stopManagingCursor(locations);
			        								   if (streets1 != null)
			        									   stopManagingCursor(streets1);
			        								   startActivity(listIntent);
			        								   if (ANIMATION_MENU)
			        									   overridePendingTransition(R.anim.anim1, R.anim.anim2);
			        							   }
			        						   });
										   		  
			        						   Button save1 = (Button) findViewById(R.id.btnSearch1);        
			        						   save1.setOnClickListener(new View.OnClickListener() {		        
			        							   @Override
			        							   public void onClick(View v) {
			        								   House = ((EditText) findViewById(R.id.edHouse)).getText().toString().trim().toUpperCase();
			        								   Flat = ((EditText) findViewById(R.id.edFlat)).getText().toString().trim().toUpperCase();
			        								   FIO = ((EditText) findViewById(R.id.edFIO)).getText().toString().trim().toUpperCase();
			        								   SealNumber = ((EditText) findViewById(R.id.edSealNumber)).getText().toString().trim().toUpperCase();
			        								   NoIndication = ((CheckBox) findViewById(R.id.cbWithOutIndication)).isChecked();
			        								   NoAndroidIndication = ((CheckBox) findViewById(R.id.cbWithOutAndroidIndication)).isChecked();
			        								   WithRest = ((CheckBox) findViewById(R.id.cbWithRest)).isChecked();
			        								   WithPhoto = ((CheckBox) findViewById(R.id.cbWithPhotos)).isChecked();
			        								   WithoutObhod = ((CheckBox) findViewById(R.id.cbWithoutObhod)).isChecked();
			        								   WithoutContract = ((CheckBox) findViewById(R.id.cbWithoutContract)).isChecked();
			        								   WithState = ((CheckBox) findViewById(R.id.cbState)).isChecked();
			        								   WithPart = ((CheckBox) findViewById(R.id.cbPart)).isChecked();
										              
			        								   if (branches != null)
			        									   stopManagingCursor(branches);
			        								   if (locations != null)
			        									   stopManagingCursor(locations);
			        								   if (streets1 != null)
			        									   stopManagingCursor(streets1);
										              
			        								   startActivity(listIntent);
			        								   if (ANIMATION_MENU)
			        									   overridePendingTransition(R.anim.anim1, R.anim.anim2);
			        							   }
			        						   });

			        						   if (!Error)
			        						   {
			        							   if (!SOAP)
			        							   {
			        								   ClosingDate = db.get_closedate();
			        							   } else
			        							   {
			        								   // The SOAP path asks the service for the first
			        								   // calculated and closed period; an empty reply ends
			        								   // setup through the exit dialog.
			        								   String result = RunQuery("select top 1 ClosingDate from ClosingPeriods where IsCalculation<>0 and IsClosing<>0");
			        								   ClosingDate = null;
			        								   if (result == "")
			        								   {
			        									   ErrorAndExit(true);
			        									   return;
			        								   }
			        								   Document dom = XMLfunctions.XMLfromString(result);
			        								   NodeList nodes = dom.getElementsByTagName("Table");
			        								   Element e = (Element)nodes.item(0);
			        								   // Keeps the first ten characters, the yyyy-MM-dd
			        								   // part, and appends midnight so the pattern below
			        								   // parses the whole string.
			        								   String dtStart = XMLfunctions.getValue(e, "ClosingDate").substring(0,10);
			        								   dtStart += " 00:00:00";
			        								   SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			        								   Date RealClosingDate;
			        								   try {
			        									   RealClosingDate = simpleDateFormat.parse(dtStart);
			        									   System.out.println(RealClosingDate);
			        								   } catch (ParseException e1) {
			        									   e1.printStackTrace();
			        									   ErrorAndExit(true);
			        									   return;
			        								   }
			        								   ClosingDate = RealClosingDate;
			        							   }
								        			   
			        							   Calendar now = new GregorianCalendar();
			        							   // The deprecated Date getters return the year offset
			        							   // by 1900; new Date with Cal's year adds the offset
			        							   // back, so the year round-trips.
			        							   Calendar Cal = new GregorianCalendar(ClosingDate.getYear(), ClosingDate.getMonth(), ClosingDate.getDate(), 0,0);
			        							   // the month following the closed period
			        							   int month = Cal.get(Calendar.MONTH) + 1; if (month == 12) month = 0;
			        							   // Example: a closing date in MONTH 11 gives 12,
			        							   // wrapped to 0; if now is in MONTH 0, the strict
			        							   // date becomes the last day of MONTH 11 of the
			        							   // closing year, otherwise it is null.
			        							   if (month==now.get(Calendar.MONTH))
			        								   StrictDateOfRemoval = new Date(Cal.get(Calendar.YEAR), Cal.get(Calendar.MONTH), Cal.getActualMaximum(Calendar.DAY_OF_MONTH), 0,0);
			        							   else StrictDateOfRemoval = null;

			        							   // Non-admins cannot go on without the GPS provider:
			        							   // setup stops before any location source starts, and
			        							   // onResume shows the no-GPS error.
			        							   flag = displayGpsStatus();
			        							   if (!flag && !IsAdmin(IDOperator))
			        							   {
			        								   ErrorGPS = true;
			        								   return;
			        							   }
			        							   Log.v(TAG, "onClick");
			        							   // Exactly one location source is started: the Google
			        							   // Play background service, the LittleFluffy alarm
			        							   // with its broadcast receiver, or MyLocation. With
			        							   // the initial field values the LittleFluffy branch
			        							   // runs.
			        							   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && UseGooglePlay)
			        							   {
			        								   ServiceLocation = new Intent(this, BackgroundLocationService.class);
			        								   ServiceLocation.putExtra("mykey", "Hello");
			        								   startService(ServiceLocation);
			        							   } else if (UseLittleFluffy)
			        							   {
			        								   LocationLibrary.startAlarmAndListener(getBaseContext());
			        								   IntentFilter lftIntentFilter = new IntentFilter(LocationLibraryConstants.getLocationChangedPeriodicBroadcastAction());
			        								   registerReceiver(lftBroadcastReceiver, lftIntentFilter);
			        							   } else
			        								   my_location.init(this, locationResult);
			        						   }
			        					   }
			        				   }
			        			   }
			        		   }
			              }
			         }//if (!Error)
			     }//if (!Error)
            }
		}
    }
	
	/**
	 * Shows each fix in a toast and logs its coordinates; it stores nothing.
	 */
	private class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
				Toast.makeText(getBaseContext(), "Location changed : Lat: " +
				loc.getLatitude() + " Lng: " + loc.getLongitude(), Toast.LENGTH_SHORT).show();
				String string = "Longitude: " +loc.getLongitude();
				Log.v(TAG, string);
				string = "Latitude: " + loc.getLatitude();
				Log.v(TAG, string);
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}	

	@Override
	@SuppressLint("ParserError")
	public void onPause(){
		// Records the language in force when leaving, so onResume restarts only if languageToLoad
		// changes while the screen is away.
		oldLang = languageToLoad;
	    super.onPause();
	    // Dialogs still showing when the activity is destroyed would leak their windows, so both
	    // error dialogs are dismissed on pause.
	    if (ErrorDlg != null)
	    	ErrorDlg.dismiss();
	    if (ErrorDlgGPS != null)
	    	ErrorDlgGPS.dismiss();
	    if (branches != null && !branches.isClosed())
	    	stopManagingCursor(branches);
	    if (locations != null && !locations.isClosed())
	    	stopManagingCursor(locations);
	    if (streets1 != null && !streets1.isClosed())
	    	stopManagingCursor(streets1);
	    Log.v("Pausing",
	       String.format("Pausing with search"));
	}//onPause
	
    /**
     * The setting defaults to 0, so a missing setting counts as off.
     */
    private boolean isAutoTimeEnabled(){
   	  int status = Settings.System.getInt(getContentResolver(), Settings.System.AUTO_TIME, 0);
   	  return status > 0 ? true : false ;
    }

    @SuppressLint("InlinedApi")
	private boolean isAutoZoneEnabled(){
   	  int status = Settings.System.getInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
   	  return status > 0 ? true : false ;
    }
    
   /**
    * For non-admins, switches on automatic time and, if the automatic zone is off, sets this
    * process's default zone to Europe/Athens and switches the automatic zone on. Admins keep their
    * settings.
    */
   public void CheckAutoDate()
   {
	   if (!IsAdmin(IDOperator)) 
	   {
            if (!isAutoTimeEnabled())
             Settings.System.putInt(getContentResolver(), Settings.System.AUTO_TIME, 1) ;

            if (!isAutoZoneEnabled())
            {
                    TimeZone.setDefault(TimeZone.getTimeZone("Europe/Athens"));   
                    Settings.System.putInt(getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1) ;
            }
       }
   }    

   /**
    * Closes the database and stops the location helper before finishing, then restarts the same
    * intent so onCreate inflates the layout with the new locale; LANG_CHANGED keeps onDestroy from
    * closing the database again.
    */
   public void restartInLanguage() {
	   Intent intent = getIntent();
	   if (db != null)
	   {
		   if (branches != null)
			   stopManagingCursor(branches);
		   if (locations != null)
			   stopManagingCursor(locations);
		   if (streets1 != null)
			   stopManagingCursor(streets1);
		   db.close();
	   }
	   if (my_location != null)
		   my_location.terminate = true;
	   LANG_CHANGED = true;
	   finish();
	   startActivity(intent);
   }

   /**
    * On HONEYCOMB and later recreate rebuilds the activity; older releases get the same effect by
    * finishing and restarting the same intent. A null activity is ignored.
    */
   @SuppressLint("NewApi")
   public static void resetScreen(Activity activity) {
	   if (activity != null) {
		   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			   activity.recreate();
		   } else {
			   Intent intent = activity.getIntent();
			   activity.finish();
			   activity.startActivity(intent);
		   }
	   }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
	   super.onConfigurationChanged(newConfig);
   }

   /**
    * Order of checks: language change, first-run downloads, then counter, GPS, network, base,
    * closing date, operator, and finally reloading the lists. Any failure shows an error dialog.
    */
   @Override
   @SuppressLint("InlinedApi")
   public void onResume() {
	   Log.v("Resuming", String.format("Resuming with search"));
	   super.onResume();
	   Resources res = getBaseContext().getResources();
	   DisplayMetrics dm = res.getDisplayMetrics();
	   Configuration conf = res.getConfiguration();
	   // A language change restarts the screen and skips every check below.
	   if (!oldLang.equals(languageToLoad)) {
		   conf.locale = new Locale(languageToLoad);
		   res.updateConfiguration(conf, dm);
		   restartInLanguage();
	   } else if (TaskDownloadBase == null) {
		   if (LoadExport && TaskDownloadExport == null)
		   {
			   ProgressDialog progress_imp = new ProgressDialog(this);
			   progress_imp.setMessage(getBaseContext().getResources().getString(R.string.mess_download_base));
			   progress_imp.setCancelable(false);
			   progress_imp.setIndeterminate(true);
			   // Keeping the task in a field stops further onResume calls from starting the same
			   // download twice.
			   TaskDownloadExport = new MyTaskDownloadExport(progress_imp);
			   TaskDownloadExport.execute();
		   } else if (LoadBase && TaskDownloadBase == null)
		   {
			   ProgressDialog progress_imp = new ProgressDialog(this);
			   progress_imp.setMessage(getBaseContext().getResources().getString(R.string.mess_download_base));
			   progress_imp.setCancelable(false);
			   progress_imp.setIndeterminate(true);
			   TaskDownloadBase = new MyTaskDownloadBase(progress_imp);
			   TaskDownloadBase.execute();
		   } else {
			   if (CountIndications < 0)
				   CountIndications = 0;
			   if (tIndCount != null)
				   tIndCount.setText(String.valueOf(CountIndications));
			   // Operators in NOGPS are exempt here as well as admins, unlike the check in
			   // onCreate.
			   flag = displayGpsStatus();
			   if (!flag && !IsAdmin(IDOperator) && !IsNonGPS(IDOperator))
				   ErrorGPS = true;
			   else ErrorGPS = false;
			   ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			   NetworkInfo.State mobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
			   Log.d(TAG, "TYPE_MOBILE_HIPRI network state: " + mobile);
			   NetworkInfo.State wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
			   Log.d(TAG, "TYPE_WIFI network state: " + wifi);
			   // Example: mobile and Wi-Fi both disconnected for an ordinary operator sets
			   // ErrorGSM and tries to switch mobile data on; any connected or connecting link, or
			   // an admin, master or read-only operator, clears it.
			   if (mobile.compareTo(NetworkInfo.State.CONNECTED) != 0 &&
					   mobile.compareTo(NetworkInfo.State.CONNECTING) != 0 &&
					   wifi.compareTo(NetworkInfo.State.CONNECTED) != 0 &&
					   wifi.compareTo(NetworkInfo.State.CONNECTING) != 0 &&
					   !IsAdmin(IDOperator) && !IsMaster(IDOperator) && !IsReadOnly(IDOperator))
			   {
				   ErrorGSM = true;
				   setMobileDataEnabled(getApplicationContext(), true);
			   } else ErrorGSM = false;
			   if (ErrorBase)
			   {
				   ErrorMessAndExit(true, getResources().getString(R.string.error_base_no_wifi));
			   } else {
				   // Updates NewBase, which hides the search buttons; the message below does not
				   // close the app, so the operator can still reimport.
				   CheckCloseDate(ClosingDate);
				   if (NewBase)
					   ErrorMessAndExit(false, getResources().getString(R.string.error_base_month_close));
				   if (db != null && db.isOpen())
				   {
					   CheckAutoDate();
					   // An unknown device gets the illegal-copy message with its ID, and
					   // db.NewOperator runs without waiting for the dialog to be answered.
					   if (IDOperator == 0)
					   {
						   ErrorMessAndExit(true, getResources().getString(R.string.error_illegal_copy) + android_id);
						   db.NewOperator();
					   } else if (ErrorGPS)
					   {
						   ErrorMessAndExit(true, getResources().getString(R.string.error_no_gps));
					   } else {
						   if (branches != null && !branches.isClosed())
							   stopManagingCursor(branches);
						   if (locations != null && !locations.isClosed())
							   stopManagingCursor(locations);
						   if (streets1 != null && !streets1.isClosed())
							   stopManagingCursor(streets1);
						   // Fresh cursors replace the ones given up in onPause or before leaving
						   // the screen; changeCursor closes each old cursor. Three preferences
						   // are then reread.
						   branches = db.getBranches();
						   adapter_br.changeCursor(branches);
						   locations = db.getLocations((int) idbranch);
						   adapter_loc.changeCursor(locations);
						   streets1 = db.getStreets((int) idlocation);
						   adapter_str.changeCursor(streets1);
						   ZONE = settings.getBoolean(res.getString(R.string.pref_zone),true);
						   AUTOLOADDB = settings.getBoolean(res.getString(R.string.pref_autoloaddb), true);
						   ANIMATION_MENU = settings.getBoolean(res.getString(R.string.pref_animation),true);
					   }
				   }
			   }
		   }
	   }
   }//onResume

   /**
    * Releases the cursors and database unless a language restart already did, then stops the
    * location service, receiver and LittleFluffy alarm.
    */
   @Override
   protected void onDestroy() {
	   Log.v("DBAndroidActivity", "onDestroy()");
	   if (!LANG_CHANGED && db != null)
	   {
		   if (branches != null && !branches.isClosed())
			   stopManagingCursor(branches);
		   if (locations != null && !locations.isClosed())
			   stopManagingCursor(locations);
		   if (streets1 != null && !streets1.isClosed())
			   stopManagingCursor(streets1);
		   my_location = null;
		   db.close();
	   }
	   if (ServiceLocation != null)
		   stopService(ServiceLocation);
	   // The receiver is registered only on the LittleFluffy path, and unregisterReceiver throws
	   // IllegalArgumentException for a receiver that was never registered, so the call is
	   // wrapped.
	   try {
		   if (lftBroadcastReceiver != null)
			   unregisterReceiver(lftBroadcastReceiver);
	   } catch (Exception e) {
		   System.out.println(e.toString());
		   e.printStackTrace();
	   }
	   // The library alarm is stopped on every destroy, including language restarts.
	   LocationLibrary.stopAlarmAndListener(getBaseContext());
	   super.onDestroy();
   }//onDestroy
    
    /**
     * Scans the running services for the LittleFluffy LocationBroadcastService by class name.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationBroadcastService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    } //isMyServiceRunning

    /**
     * Returns the supplicant state, but DISCONNECTED whenever no BSSID is known. As a side effect
     * Wi-Fi is switched on if it is off; that does not change the state already read.
     */
    public static SupplicantState isConnected() {
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        SupplicantState netState = wifiInfo.getSupplicantState();
	    if (wifiInfo.getBSSID() == null) netState = SupplicantState.DISCONNECTED;
	    if (!wifiManager.isWifiEnabled())
		    	wifiManager.setWifiEnabled(true);
		    	 
	    return netState;
	}
    
    /**
     * All three error dialogs share one pattern: set Error, disable both search buttons, and on
     * Yes with exit_app release the cursors, close the database, stop my_location and finish. This
     * one then opens the location source settings.
     */
    public void ErrorGPSAndExit(final boolean exit_app){
    	Error = true;
	    ((Button) findViewById(R.id.btnSearch)).setEnabled(false);
        ((Button) findViewById(R.id.btnSearch1)).setEnabled(false);
    	ErrorDlgGPS = new AlertDialog.Builder(this)
	        .setIcon(R.drawable.alert_dialog_warning)
	        .setTitle(R.string.title_error)
    	    .setMessage(getResources().getString(R.string.error_no_gps))
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        if (exit_app) {
			        	if (db != null)
			        	{
				        	if (branches != null)
				         	   stopManagingCursor(branches);
				        	if (locations != null)
				         	   stopManagingCursor(locations);
				        	if (streets1 != null)
				          	   stopManagingCursor(streets1);
		                   
			        		db.close();
			        	}
	         		    ErrorDlgGPS.dismiss();
	         		    if (my_location != null)
	         		    	my_location.terminate = true;
	         		    
			        	DBAndroidActivity.this.finish();
			        	
	                    Intent myIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	   		                startActivity(myIntent);
			        }//if exit
			    }
			})
			.show();
    }
    
    /**
     * Shows the fixed no-Wi-Fi message; XML_Adapter and the SOAP closing-date step use it when a
     * query returns nothing.
     */
    public void ErrorAndExit(final boolean exit_app){
    	Error = true;
	    ((Button) findViewById(R.id.btnSearch)).setEnabled(false);
        ((Button) findViewById(R.id.btnSearch1)).setEnabled(false);
    	new AlertDialog.Builder(this)
	        .setIcon(R.drawable.alert_dialog_warning)
	        .setTitle(R.string.title_error)
	        .setMessage(R.string.mes_no_wifi_exit)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        if (exit_app) {
			        	if (db != null)
			        	{
				        	if (branches != null)
				         	   stopManagingCursor(branches);
			        		if (locations != null)
				         	   stopManagingCursor(locations);
	          		    	if (streets1 != null)
				          	   stopManagingCursor(streets1);
	          		    	db.close();
			        	}
			        	
			        	if (my_location != null)
		         		   my_location.terminate = true;
	         		    
			        	DBAndroidActivity.this.finish();
			        }//if exit
			    }
			})
			.show();
    }
    
    /**
     * Keeps its dialog in ErrorDlg so onPause can dismiss it; the text is supplied by the caller.
     */
    public void ErrorMessAndExit(final boolean exit_app, String mes) {
    	Error = true;
	    ((Button) findViewById(R.id.btnSearch)).setEnabled(false);
        ((Button) findViewById(R.id.btnSearch1)).setEnabled(false);
    	ErrorDlg = new AlertDialog.Builder(this)
	        .setIcon(R.drawable.alert_dialog_warning)
	        .setTitle(R.string.title_error)
	        .setMessage(mes)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        if (exit_app) {
			        	if (db != null)
                        {
	                        if (branches != null)
	                            stopManagingCursor(branches);
	                        if (locations != null)
	                            stopManagingCursor(locations);
	                        if (streets1 != null)
	                            stopManagingCursor(streets1);
	                        db.close();
                        }
			        	if (ErrorDlg != null)
			        		ErrorDlg.dismiss();
	         		    if (my_location != null)
		         		    my_location.terminate = true;
	         		    
			        	DBAndroidActivity.this.finish();
		        }//if exit
			    }
			})
			.show();
    }
    
    /**
     * Shows an information dialog and returns false unless isConnected reports COMPLETED; the menu
     * transfers return at once on false.
     */
    public boolean WiFiConnected(){
        if(!isConnected().equals(SupplicantState.COMPLETED)) 
	     {
	         new AlertDialog.Builder(this)
		        .setIcon(R.drawable.alert_dialog_warning)
		        .setTitle(R.string.title_error)
		        .setMessage(R.string.mes_no_wifi)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int which) {
				    }
				})
				.show();
	         
	         return false;
	     } else return true;
    }

    
	/**
	 * Makes a new FTPClient on every call, with a buffer of 1024 * 1000 bytes. Returns the login
	 * result after a positive connect reply, and false on a negative reply or any exception, which
	 * also shows a toast.
	 */
	public boolean ftpConnect(String host, String username, String password, int port) {
		try {
			mFTPClient = new FTPClient();
			mFTPClient.setBufferSize(1024 * 1000); 
			// connecting to the host
			mFTPClient.connect(host, port);

			// now check the reply code, if positive mean connection success
			if (FTPReply.isPositiveCompletion(mFTPClient.getReplyCode())) {
				// login using username & password
				boolean status = mFTPClient.login(username, password);
				return status;
			}
		} catch (Exception e) {
			Log.d(TAG, "Error: could not connect to host " + host);
			showToastFromBackground(getResources().getString(R.string.error_failed_to_connect_ftp) + " " + host);
		}
		return false;
	}

	/**
	 * Logs out and disconnects the shared client; returns false with a toast if either step
	 * throws.
	 */
	public boolean ftpDisconnect() {
		try {
			mFTPClient.logout();
			mFTPClient.disconnect();
			return true;
		} catch (Exception e) {
			Log.d(TAG, "Error occurred while disconnecting from ftp server.");
			showToastFromBackground(getResources().getString(R.string.error_failed_to_disconnect_ftp));
		}
		return false;
	}

	/**
	 * Relative paths are resolved against the session's current directory; a missing directory
	 * gives false without an exception.
	 */
	public boolean ftpChangeDirectory(String directory_path) {
		try {
			return mFTPClient.changeWorkingDirectory(directory_path);
		} catch (Exception e) {
			Log.d(TAG, "Error: could not change directory to " + directory_path);
	        showToastFromBackground(getResources().getString(R.string.error_failed_to_changedir_ftp) + " " + directory_path);
		}

		return false;
	}

	/**
	 * Logs each entry as file or directory; failures are logged and shown in a toast.
	 */
	public void ftpPrintFilesList(String dir_path) {
		try {
			FTPFile[] ftpFiles = mFTPClient.listFiles(dir_path);
			int length = ftpFiles.length;
			for (int i = 0; i < length; i++) {
				String name = ftpFiles[i].getName();
				boolean isFile = ftpFiles[i].isFile();

				if (isFile) {
					Log.i(TAG, "File : " + name);
				} else {
					Log.i(TAG, "Directory : " + name);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "System exception: " + e.toString());
			showToastFromBackground(getResources().getString(R.string.error_failed_system_error) + " " + e.toString());
		}
	}

	public boolean ftpMakeDirectory(String new_dir_path) {
		try {
			return mFTPClient.makeDirectory(new_dir_path);
		} catch (Exception e) {
			Log.d(TAG, "Error: could not create new directory named " + new_dir_path);
			showToastFromBackground(getResources().getString(R.string.error_failed_mkdir_ftp)  + " " + new_dir_path);
		}

		return false;
	}

	public boolean ftpRemoveDirectory(String dir_path) {
		try {
			return mFTPClient.removeDirectory(dir_path);
		} catch (Exception e) {
			Log.d(TAG, "Error: could not remove directory named " + dir_path);
			showToastFromBackground(getResources().getString(R.string.error_failed_remove_ftp) + " " + dir_path);
		}

		return false;
	}

	/**
	 * Unlike the other helpers, a failure here is only printed, with no toast.
	 */
	public boolean ftpRemoveFile(String filePath) {
		boolean status = false;
		try {
			status = mFTPClient.deleteFile(filePath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return status;
	}

	public boolean ftpRenameFile(String from, String to) {
		boolean status = false;
		try {
			status = mFTPClient.rename(from, to);
		} catch (Exception e) {
			Log.d(TAG,"Could not rename file: " + from + " to: " + to);
			showToastFromBackground(getResources().getString(R.string.error_failed_rename_ftp) + " " + from + " " + getResources().getString(R.string.in) + " " + to);
		}

		return status;
	}

	/**
	 * Download a single file from the "Update" directory of the FTP server
	 * 
	 * @param srcFilePath
	 *            : Path of the file in the FTP server
	 * @param desFilePath
	 *            : Path on the local filesystem where the file will be saved.
	 * @return true if downloaded successfully, false otherwise
	 */

	public boolean ftpDownload(String srcFilePath, String desFilePath) {
		// Returns the retrieveFile result; any exception, including a local file that cannot be
		// created, gives false with a toast.
		boolean status = false;
		try {
			mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
			// The result of changing into Update is not checked, so if that directory is not below
			// the current one the file is read from the current directory.
			mFTPClient.changeWorkingDirectory("Update");
			
			// The local file is created or truncated before the transfer, so a failed download
			// leaves an empty or partial file at desFilePath.
			OutputStream desFileStream = new FileOutputStream(desFilePath);
			try {
				// Passive mode makes the client open the data connection to the server instead of
				// waiting for an inbound one.
				mFTPClient.enterLocalPassiveMode();
				status = mFTPClient.retrieveFile(srcFilePath, desFileStream);
			} finally {
				desFileStream.close();
			}
			// Returning to the root means the next call starts from / again; an exception skips
			// this step.
			mFTPClient.changeWorkingDirectory("/");

		} catch (Exception e) {
			Log.d(TAG,"download failed");
			showToastFromBackground(getResources().getString(R.string.error_failed_download_ftp));
		}

		return status;
	}

	/**
	 * Upload a single file to the FTP server
	 * 
	 * @param srcFilePath
	 *            : Path of the file in the local filesystem
	 * @param desFileName
	 *            : Name of the file on the FTP server
	 * @param desDirectory
	 *            : Directory on the FTP server
	 * @return true if uploaded successfully, false otherwise
	 */

	public boolean ftpUpload(String srcFilePath, String desFileName, String desDirectory) {
		// Returns true only when the directory change and storeFile both succeed; any exception
		// gives false with a toast.
		boolean status = false;
		try {
			FileInputStream srcFileStream = new FileInputStream(srcFilePath);

			// change working directory to the destination directory
			try {
				// Nothing is uploaded when the directory change fails; status stays false and the
				// finally block still closes the stream.
				if (ftpChangeDirectory(desDirectory)) {
					mFTPClient.setFileType(FTP.BINARY_FILE_TYPE);
					mFTPClient.enterLocalPassiveMode();
					status = mFTPClient.storeFile(desFileName, srcFileStream);
				}
			} finally {
				srcFileStream.close();
			}
		} catch (Exception e) {
			Log.d(TAG,"upload failed");
			showToastFromBackground(getResources().getString(R.string.error_failed_upload_ftp));
		}

		return status;
	}

	/**
	 * Shows a one-button dialog whose button starts a new DBAndroidActivity, so the screen is
	 * built again through onCreate after each reported result.
	 */
	public void alertboxNeutral(String title, String message, String positive)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle(title);
        // set the message to display
        alertbox.setMessage(message);
        alertbox.setPositiveButton(positive,new DialogInterface.OnClickListener() {
 
            @Override
            public void onClick(DialogInterface dialog, int id) {
            Intent i = new Intent(DBAndroidActivity.this, DBAndroidActivity.class);
				startActivity(i);
            }
        });
 
        // show the alert box
        alertbox.show();		
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The soap item is always hidden. With SOAP on, the import and transfer items are hidden
		// too. NewBase enables import_db and disables import_payments, the reverse otherwise, and
		// admins always get import_db.
		MenuItem Item = menu.findItem(R.id.soap);
		if (Item != null)
			Item.setVisible(false);
		if (SOAP)
		{
			Item = menu.findItem(R.id.import_db);
			if (Item != null)
				Item.setVisible(false);
			Item = menu.findItem(R.id.import_payments);
			if (Item != null)
				Item.setVisible(false);
			Item = menu.findItem(R.id.transfer);
			if (Item != null)
				Item.setVisible(false);
		}
		if (NewBase)
		{
			Item = menu.findItem(R.id.import_payments);
			if (Item != null)
				Item.setEnabled(false);
			Item = menu.findItem(R.id.import_db);
			if (Item != null)
				Item.setEnabled(true);
		} else {
			Item = menu.findItem(R.id.import_payments);
			if (Item != null)
				Item.setEnabled(true);
			Item = menu.findItem(R.id.import_db);
			if (Item != null)
				Item.setEnabled(false);
		}
		Item = menu.findItem(R.id.import_db);
		if (IsAdmin(IDOperator))
			Item.setEnabled(true);
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any exception in the handlers becomes a toast, and the item still counts as handled.
		try {
			final Resources res = getResources();
			switch (item.getItemId()) {
			case R.id.action_bar:
			{
				Intent mainIntent = new Intent(this, MainActivity.class);
				if (branches != null)
					stopManagingCursor(branches);
				if (locations != null)
					stopManagingCursor(locations);
				if (streets1 != null)
					stopManagingCursor(streets1);
				startActivity(mainIntent);
				break;
			}
			case R.id.import_payments:
			{
				// Importing payments waits while readings are being transferred.
				if (db.TransferInd)
				{
					showToastFromBackground(getResources().getString(R.string.mess_transferring_indications));
					return true;
				}
				if (BLOCKFTP) return false;
				if (!WiFiConnected()) return false;
				final ProgressDialog progress2 = new ProgressDialog(this);
				progress2.setMessage(res.getString(R.string.mess_import_payments));
				progress2.setCancelable(false);
				progress2.setIndeterminate(true);
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_warning)
					.setTitle(R.string.confirm_import_indication)
					.setMessage(R.string.realy_delete_indication_by_import)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The answer only sets the static DBAdapter.ImportIndications flag;
							// the same import task runs either way.
							DBAdapter.ImportIndications = true;
							taskimport = new MyTaskImportPayments(progress2);
							taskimport.execute();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							DBAdapter.ImportIndications = false;
							taskimport = new MyTaskImportPayments(progress2);
							taskimport.execute();
						}
					})
					.show();
				break;
			}
			case R.id.import_db:
			{
				if (BLOCKFTP) return false;
				if (!WiFiConnected()) return false;
				final ProgressDialog progress_imp = new ProgressDialog(this);
				progress_imp.setCancelable(false);
				progress_imp.setIndeterminate(true);
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_warning)
					.setTitle(R.string.confirm_import_indication)
					.setMessage(R.string.realy_delete_indication_by_import_db)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							progress_imp.setMessage(res.getString(R.string.mess_import));
							// Replaces the local database; the task closes the current one first.
							new MyTaskTransferFromFTP(progress_imp).execute();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				break;
			}
			case R.id.transfer:
			{
				if (BLOCKFTP) return false;
				if (!WiFiConnected()) return false;
				ProgressDialog progress = new ProgressDialog(this);
				progress.setCancelable(false);
				progress.setIndeterminate(true);
				progress.setMessage(res.getString(R.string.mess_transfer));
				// Manual upload; because a dialog is passed, the result is reported in a dialog
				// afterwards.
				new MyTaskTransferToFTP(progress).execute();
				break;
			}
			case R.id.soap:
			{
				Intent soapIntent = new Intent(this, DummyAppAndroid.class);
				if (branches != null)
					stopManagingCursor(branches);
				if (locations != null)
					stopManagingCursor(locations);
				if (streets1 != null)
					stopManagingCursor(streets1);
				startActivity(soapIntent);
				break;
			}
			case R.id.update_app:
				if (BLOCKFTP) return false;
				if (!WiFiConnected()) return false;
				if (db.TransferInd)
				{
					showToastFromBackground(getResources().getString(R.string.mess_transferring_indications));
					return true;
				}
				// The update check runs on the main thread; UpdateApp keeps the GPS callbacks from
				// writing rows meanwhile.
				UpdateApp = true;
				if (ftpConnect(host, username, password, port))
				{
					ftpChangeDirectory("Update");
					if (ftpDownload("GazovikAndroid.txt", Environment.getExternalStorageDirectory()+"/gazovik/GazovikAndroid.txt"))
					{
						File file = new File(Environment.getExternalStorageDirectory()+"/gazovik/", "GazovikAndroid.txt");
						if (file.exists())
						{
							ArrayList<String> readed = new ArrayList<String>();
							try {
								BufferedReader br = new BufferedReader(new FileReader(file));
								String line;
								while ((line = br.readLine()) != null)
									readed.add(line);
								br.close();
							} catch (IOException e) {
							}
							// first line holds the published version
							if (readed.isEmpty()) {
								ftpDisconnect();
								alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_update_app_error), res.getString(R.string.yes));
							} else if (Float.parseFloat(readed.get(0)) > Float.parseFloat(Ver))
							{
								// Reached only when the published version, parsed as a float, is
								// higher: a first line of 2.2 beats 2.101, while 2.1 does not. A
								// non-numeric line throws NumberFormatException, which the catch
								// around the switch turns into a toast.
								if (ftpDownload("GazovikAndroid.apk", Environment.getExternalStorageDirectory()+"/gazovik/GazovikAndroid.apk"))
								{
									ftpDisconnect();
									File file1 = new File(Environment.getExternalStorageDirectory()+"/gazovik/", "GazovikAndroid.apk");
									// The downloaded package reaches the installer only if it has
									// this app's package name and the same signatures; otherwise
									// it is deleted.
									if (hasSameSigner(file1.getAbsolutePath()))
									{
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setDataAndType(Uri.fromFile(file1), "application/vnd.android.package-archive");
										startActivity(intent);
									} else {
										file1.delete();
										alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_update_app_error), res.getString(R.string.yes));
									}
								} else
									ftpDisconnect();
							} else {
								ftpDisconnect();
								alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.mess_update_app_no), res.getString(R.string.yes));
							}
						}
					} else
						alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_update_app_error), res.getString(R.string.yes));
				} else
					alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_update_app_error), res.getString(R.string.yes));
				// Cleared on every branch above, so the GPS callbacks resume storing points.
				UpdateApp = false;
				break;
			case R.id.exit:
			{
				new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_warning)
					.setTitle(R.string.quit)
					.setMessage(R.string.really_quit)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (db != null)
							{
								if (branches != null)
									stopManagingCursor(branches);
								if (locations != null)
									stopManagingCursor(locations);
								if (streets1 != null)
									stopManagingCursor(streets1);
							}
							// Ordinary operators and NotExit operators only move the task to the
							// back, keeping the activity and its location receiver alive; admins
							// and read-only operators finish only when no reading, GPS or photo
							// transfer is running.
							if ((!IsAdmin(IDOperator) && !IsReadOnly(IDOperator)) || IsNotExit(IDOperator))
							{
								moveTaskToBack(true);
							} else if (!db.TransferInd && !db.TransferGPS && !export_thread && !db.export)
							{
								if (my_location != null)
									my_location.terminate = true;
								DBAndroidActivity.this.finish();
							} else
								showToastFromBackground(getResources().getString(R.string.mess_transferring_data));
						}
					})
					.setNegativeButton(R.string.no, null)
					.show();
				break;
			}
			case R.id.prefs:
			{
				Intent i = new Intent(this, SettingsScreen.class);
				if (branches != null)
					stopManagingCursor(branches);
				if (locations != null)
					stopManagingCursor(locations);
				if (streets1 != null)
					stopManagingCursor(streets1);
				startActivity(i);
				if (ANIMATION_MENU)
					overridePendingTransition(R.anim.anim1, R.anim.anim2);
				break;
			}
			case R.id.map:
			{
				Intent tracksIntent = new Intent(this, ListOfTracks.class);
				if (branches != null)
					stopManagingCursor(branches);
				if (locations != null)
					stopManagingCursor(locations);
				if (streets1 != null)
					stopManagingCursor(streets1);
				startActivity(tracksIntent);
				if (ANIMATION_MENU)
					overridePendingTransition(R.anim.anim1, R.anim.anim2);
				break;
			}
			case R.id.report:
			{
				Intent reportIntent = new Intent(this, ListReport.class);
				if (branches != null)
					stopManagingCursor(branches);
				if (locations != null)
					stopManagingCursor(locations);
				if (streets1 != null)
					stopManagingCursor(streets1);
				startActivity(reportIntent);
				if (ANIMATION_MENU)
					overridePendingTransition(R.anim.anim1, R.anim.anim2);
				break;
			}
			default:
				return super.onOptionsItemSelected(item);
			}
		} catch (Exception e) {
			Log.d(TAG, "System exception: " + e.toString());
			showToastFromBackground("System exception: " + e.toString());
		}
		return true;
	}//onOptionsItemSelected

	/**
	 * The back key asks the same question as the exit menu item and follows the same rules;
	 * returning true consumes the key so the default handling does not finish the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_warning)
				.setTitle(R.string.quit)
				.setMessage(R.string.really_quit)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (db != null)
						{
							if (branches != null)
								stopManagingCursor(branches);
							if (locations != null)
								stopManagingCursor(locations);
							if (streets1 != null)
								stopManagingCursor(streets1);
						}
						if ((!IsAdmin(IDOperator) && !IsReadOnly(IDOperator)) || IsNotExit(IDOperator))
						{
							moveTaskToBack(true);
						} else if (!db.TransferInd && !db.TransferGPS && !export_thread && !db.export)
						{
							if (my_location != null)
								my_location.terminate = true;
							DBAndroidActivity.this.finish();
						} else
							showToastFromBackground(getResources().getString(R.string.mess_transferring_data));
					}
				})
				.setNegativeButton(R.string.no, null)
				.show();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sends the same settings-widget broadcast in both directions, and only when the
	 * allowed-provider list disagrees with the requested state.
	 */
	private void turnGPSOnOff(boolean enabled) {
		String provider = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (enabled) {
			if (!provider.contains(LocationManager.GPS_PROVIDER)) {
				Intent poke = new Intent();
				poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
				poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
				poke.setData(Uri.parse("3"));
				sendBroadcast(poke);
			}
		} else if (provider.contains(LocationManager.GPS_PROVIDER)) {
			Intent poke = new Intent();
			poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
			poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
			poke.setData(Uri.parse("3"));
			sendBroadcast(poke);
		}
	}

	/**
	 * Broadcasts GPS_ENABLED_CHANGE with the requested state as the enabled extra.
	 */
	private void turnGPS(boolean enabled) {
		if (enabled) {
			Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", true);
			sendBroadcast(intent);
		} else {
			Intent intent = new Intent("android.location.GPS_ENABLED_CHANGE");
			intent.putExtra("enabled", false);
			sendBroadcast(intent);
		}
	}

	/**
	 * Arrays.equals compares the signature arrays in order, element by element; an unreadable
	 * archive, a missing signature list, a different package name or a missing installed package
	 * all return false.
	 */
	private boolean hasSameSigner(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * True when the settings package exports the widget provider receiver that turnGPSOnOff
	 * addresses.
	 */
	private boolean canToggleGPS() {
		PackageManager pacman = getPackageManager();
		PackageInfo pacInfo;
		try {
			pacInfo = pacman.getPackageInfo("com.android.settings", PackageManager.GET_RECEIVERS);
			if (pacInfo == null)
				return false;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		for (ActivityInfo actInfo : pacInfo.receivers) {
			if (actInfo.name.equals("com.android.settings.widget.SettingsAppWidgetProvider") && actInfo.exported)
				return true;
		}
		return false;
	}

	/**
	 * Reports only whether the GPS provider is enabled, not whether a fix is available.
	 */
	private Boolean displayGpsStatus() {
		boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gpsStatus)
			return true;
		else return false;
	}

	/**
	 * Shows a fixed GPS-disabled dialog; Gps On opens the security settings screen and Cancel only
	 * closes it.
	 */
	protected void alertbox(String title, String mymessage) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Your Device's GPS is Disable")
			.setCancelable(false)
			.setTitle("** Gps Status **")
			.setPositiveButton("Gps On", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					Intent myIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
					startActivity(myIntent);
					dialog.cancel();
				}
			})
			.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * A null provider list counts as empty, so GPS then reads as off.
	 */
	private boolean getGPSStatus() {
		String allowedLocationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (allowedLocationProviders == null)
			allowedLocationProviders = "";
		return allowedLocationProviders.contains(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Rebuilds the allowed-provider list from scratch: network is kept if present and ,gps
	 * appended when requested. Example: network,gps with false becomes network; an empty list with
	 * true becomes ,gps. updateProviders is then invoked by reflection, and any failure is only
	 * logged.
	 */
	private void setGPSStatus(boolean pNewGPSStatus) {
		String allowedLocationProviders = Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if (allowedLocationProviders == null)
			allowedLocationProviders = "";
		boolean networkProviderStatus = allowedLocationProviders.contains(LocationManager.NETWORK_PROVIDER);
		allowedLocationProviders = "";
		if (networkProviderStatus)
			allowedLocationProviders += LocationManager.NETWORK_PROVIDER;
		if (pNewGPSStatus)
			allowedLocationProviders += ",gps";
		Settings.Secure.putString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED, allowedLocationProviders);
		try {
			Method m = locationManager.getClass().getMethod("updateProviders");
			m.setAccessible(true);
			m.invoke(locationManager);
		} catch (Exception e) {
			Log.e("\u041f\u0440\u043e\u0438\u0437\u043e\u0448\u043b\u043e \u0438\u0441\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435: ", e.getClass().getName());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Exports the local data on a worker thread and reports success or failure in a dialog whose
	 * button restarts the screen.
	 */
	public class MyTaskExport extends AsyncTask<Void, Void, Void> {
		boolean OK = false;
		private ProgressDialog progress;

		public MyTaskExport(ProgressDialog progress) {
			this.progress = progress;
		}//Constructor

		@Override
		public void onPreExecute() {
			OK = false;
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);

			progress.show();
		} //onPreExecute

		@Override
		public Void doInBackground(Void... unused) {
			OK = db.exportData();
			return null;
		}

		@Override
		public void onPostExecute(Void unused) {
			progress.dismiss();
			Resources res = getResources();
			if (OK)
			{
				alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.mess_import_db_ok), res.getString(R.string.yes));
			} else {
				alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_import_db_error), res.getString(R.string.yes));
			}
		}//onPostExecute
	}
	
    /**
     * Fetches the main database on first run with its own fixed FTP login, and always ends in an
     * exit dialog, so the next launch opens the new file.
     */
    public class MyTaskDownloadBase extends AsyncTask<Void, Void, Void> {
		boolean OK = false;
        private ProgressDialog progress;
 
        public MyTaskDownloadBase(ProgressDialog progress) {
            this.progress = progress;
            this.progress.setCancelable(false);
            this.progress.setIndeterminate(true);
        }//Constructor
 
        @Override
        public void onPreExecute() {
        	OK = false;
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
			progress.show();
        } //onPreExecute
 
        @Override
        public Void doInBackground(Void... unused) {
                if (ftpConnect(host, "u1", "FTP_PASSWORD_PLACEHOLDER", port)){
                	File dir = new File(Environment.getExternalStorageDirectory()+"/gazovik");
                	if(!dir.exists())
                		dir.mkdir();
                	
                	if (TransferZIP)
              		{
	                    // The ZIP branch unpacks the archive into gazovik/, and the rename below
	                    // expects it to contain balti-gaz.tmp; the plain branch downloads straight
	                    // to that name.
	                    OK = ftpDownload("balti-gaz.zip", Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.zip");
	                    if (OK)
	                    {
		                  	 String zipFile = Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.zip";
		                  	 String unzipLocation = Environment.getExternalStorageDirectory()+"/gazovik/";
		                  
		                  	 Decompress d = new Decompress(zipFile, unzipLocation);
		                  	 d.unzip();
	                    }//Zip ok
              		} else {
	                    OK = ftpDownload("balti-gaz.db", Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.tmp");  
              		}
		            if (OK)
		            {
	                	File A = new File(Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.tmp");
	                    File B = new File(Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.db");
	                                            
	                    // The old database is deleted first because File.renameTo may fail when
	                    // the target exists, depending on the platform.
	                    B.delete();
	                    A.renameTo(B);
		            }//if (OK)
		            // The session is closed after both outcomes; a failed connect leaves OK false.
		            ftpDisconnect();
                }//if ftpConnect
    			return null;
        }//doInBackground
  
        @Override
        public void onPostExecute(Void unused) {
            progress.dismiss();
		    Resources res = getResources();
	            if (OK)
	            {
		    		ErrorMessAndExit(true, res.getString(R.string.DownloadBaseSuccess));
	            } else {
		    		ErrorMessAndExit(true, res.getString(R.string.DownloadBaseInsuccess));
	   		    }
        }//onPostExecute
    }//MyTaskDownloadBase
    
    /**
     * Like MyTaskDownloadBase, but fetches export.db directly, with no ZIP branch and no rename.
     */
    public class MyTaskDownloadExport extends AsyncTask<Void, Void, Void> {
		boolean OK = false;
        private ProgressDialog progress;
 
        public MyTaskDownloadExport(ProgressDialog progress) {
            this.progress = progress;
            this.progress.setCancelable(false);
            this.progress.setIndeterminate(true);
        }//Constructor
 
        @Override
        public void onPreExecute() {
        	OK = false;
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
			progress.show();
        } //onPreExecute
 
        @Override
        public Void doInBackground(Void... unused) {
                if (ftpConnect(host, "u1", "FTP_PASSWORD_PLACEHOLDER", port)){
                	File dir = new File(Environment.getExternalStorageDirectory()+"/gazovik");
                	if(!dir.exists())
                		dir.mkdir();
                	
                    OK = ftpDownload("export.db", Environment.getExternalStorageDirectory()+"/gazovik/export.db");  
            	    ftpDisconnect();
                }//if ftpConnect
    			return null;
        }//doInBackground
  
        @Override
        public void onPostExecute(Void unused) {
            progress.dismiss();
		    Resources res = getResources();
	            if (OK)
	            {
		    		ErrorMessAndExit(true, res.getString(R.string.DownloadBaseSuccess));
	            } else {
		    		ErrorMessAndExit(true, res.getString(R.string.DownloadBaseInsuccess));
	   		    }
        }//onPostExecute
    }//MyTaskDownloadExport

	/**
	 * Downloads map files and the payments import file, then imports it into the local database.
	 * link and unLink let a recreated activity attach a new progress dialog, and onPostExecute
	 * checks progress for null because unLink may have cleared it.
	 */
	public class MyTaskImportPayments extends AsyncTask<Void, Void, Void> {
		boolean OK = false;
		private ProgressDialog progress;

		public MyTaskImportPayments(ProgressDialog progress) {
			this.progress = progress;
		}//Constructor

		@Override
		public void onPreExecute() {
			OK = false;
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
			progress.show();
		} //onPreExecute

		void link(ProgressDialog progress) {
			this.progress = progress;
		}

		void unLink() {
			if (progress != null)
				progress.dismiss();
			progress = null;
		}

		/**
		 * Downloads the named map file into osmdroid/ only if it is missing, creating the folder
		 * first; a failed mkdir skips the download.
		 */
		public void DownloadMap(String Map) {
			String fileUrl = "/osmdroid/" + Map;
			String file = Environment.getExternalStorageDirectory().getPath() + fileUrl;
			File f = new File(file);
			if (!f.exists())
			{
				File dir = new File(Environment.getExternalStorageDirectory()+"/osmdroid");
				if (!dir.exists())
				{
					if (dir.mkdir())
						ftpDownload(Map, file);
				} else
					ftpDownload(Map, file);
			}
		}

		@Override
		public Void doInBackground(Void... unused) {
			if (ftpConnect(host, username, password, port)) {
				// Operators whose IDBranchOperator is neither 9 nor 6 get the two SRL1 map files;
				// the others get Balti.zip.
				if (IDBranchOperator != 9 && IDBranchOperator != 6)
				{
					DownloadMap("SRL1.gemf");
					DownloadMap("SRL1.gemf-1");
				} else
					DownloadMap("Balti.zip");
				if (TransferZIP)
				{
					OK = ftpDownload("import.zip", Environment.getExternalStorageDirectory()+"/gazovik/import.zip");
					if (OK)
					{
						String zipFile = Environment.getExternalStorageDirectory()+"/gazovik/import.zip";
						String unzipLocation = Environment.getExternalStorageDirectory()+"/gazovik/";

						Decompress d = new Decompress(zipFile, unzipLocation);
						d.unzip();
					}
				} else {
					OK = ftpDownload("import.db", Environment.getExternalStorageDirectory()+"/gazovik/import.db");
				}
				ftpDisconnect();
				// The import runs only after a successful download and after the FTP session is
				// closed.
				if (OK)
					OK = db.importPayments();
			}
			return null;
		}//doInBackground

		@Override
		public void onPostExecute(Void unused) {
			if (progress != null)
				progress.dismiss();
			Resources res = getResources();
			if (OK)
			{
				alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.mess_import_db_ok), res.getString(R.string.yes));
			} else {
				alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_import_db_error), res.getString(R.string.yes));
			}
		}//onPostExecute
	}//MyTaskImportPayments
	
	/**
	 * Packs and uploads the exported data to a new folder Import/device ID/timestamp on the FTP
	 * server, then marks the rows exported. The menu starts it with a dialog; the GPS callbacks
	 * pass null, which suppresses every dialog.
	 */
	public class MyTaskTransferToFTP extends AsyncTask<Void, Void, Void> {
        boolean good = false;
        private ProgressDialog progress;
        
        public MyTaskTransferToFTP(ProgressDialog progress) {
            this.progress = progress;
        }//Constructor
 
        @Override
        public void onPreExecute() {
			// If Wi-Fi is off it is only switched on: export_thread is not set and no dialog
			// shows, but doInBackground still runs.
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
			else {
        		Log.d(TAG, "Inceput transfer photos");
                export_thread = true;
			    if (progress != null)
			    	progress.show();
			}
        } //onPreExecute
 
        @Override
        public Void doInBackground(Void... unused) {
        		String FolderName = "Import/"+android_id + "/" +DateFormat.format("yyyy-MM-dd kk_mm_ss",new Date());

        		// Nothing is uploaded unless exportData succeeds; a failed connection resets
        		// db.export so the GPS callbacks resume storing points.
        		if (db.exportData()){
        			String[] files={DBAdapter.dbfile_export};
        			Compress c= new Compress(files, DBAdapter.dbfile_export_zip);
        			c.zip();
        		
        		    if (!ftpConnect(host, username, password, port)){
	     	         db.export = false;
        		    } else {
            		   	// The upload proceeds only if ftpUpload can change into this folder
            		   	// afterwards.
            		   	ftpMakeDirectory(FolderName);
            		   	if (TransferZIP)
            		   	{
   	      				 // good is set only after the upload succeeds and the rows are marked
   	      				 // exported, so a failed upload leaves them for the next run.
   	      				 if (ftpUpload(DBAdapter.dbfile_export_zip, "export.zip", FolderName)) {
   	                         db.UpdateExportedData();
   	                         good = true;
   	      				 }
            		   	} else {
            		   		if (ftpUpload(DBAdapter.dbfile_export, "export.db", FolderName)){
            		   			db.UpdateExportedData();
            		   			good = true;
            		   		}
            		   	}
		     			ftpDisconnect();
        		    }
        		}
      return null;
   }//doInBackground
        
        
        @Override
        public void onPostExecute(Void unused) {
	        if (progress != null)
	        	progress.dismiss();
	        // only a transfer started from the menu reports its result
	        if (progress != null){
  		     		    Resources res = getResources();
			            if (good)
			            {
						    alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.mess_transfer_ok), res.getString(R.string.yes));
			            } else {
							alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_transfer_error), res.getString(R.string.yes));
			   		    }
	        }
	        // Cleared on every outcome, which lets the GPS callbacks store points and start
	        // uploads again.
	        export_thread = false;
	        Log.d(TAG, "Sfirsit transfer photo");
        }//onPostExecute
    }//MyTaskTransferToFTP
	
	/**
	 * Sends stored GPS points through db.TransferGPS on a worker thread; the location callbacks
	 * start it with a null dialog.
	 */
	public class MyTaskTransferGPS extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress;
        
        public MyTaskTransferGPS(ProgressDialog progress) {
            this.progress = progress;
        }//Constructor
 
        @Override
        public void onPreExecute() {
        	if (progress != null)
        	    progress.show();
        	
        } //onPreExecute
 
        @Override
        public Void doInBackground(Void... unused) {
 	   		db.TransferGPS();
        return null;
        }//doInBackground
        
        @Override
        public void onPostExecute(Void unused) {
            if (progress != null)
        	    progress.dismiss();
        }//onPostExecute
	}//MyTaskTransferGPS	
	
	/**
	 * Sends stored readings through db.TransferIndications, passing this activity, and then shows
	 * CountIndications in the counter.
	 */
	public class MyTaskTransferIndication extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress;
        
        public MyTaskTransferIndication(ProgressDialog progress) {
            this.progress = progress;
        }//Constructor
 
        @Override
        public void onPreExecute() {
        	if (progress != null)
        	    progress.show();
        } //onPreExecute
 
        @Override
	    public Void doInBackground(Void... unused) {
 	   		db.TransferIndications(DBAndroidActivity.this);
		    return null;
       }//doInBackground
       
       @Override
	      public void onPostExecute(Void unused) {
	            if (progress != null)
	        	    progress.dismiss();
		    	// onPostExecute runs on the main thread, so the counter view can be updated
		    	// directly; tIndCount must already be set by onCreate.
		    	tIndCount.setText(String.valueOf(CountIndications));   
	      }//onPostExecute
	}//MyTaskTransferIndication	
	
	/**
	 * Replaces the local database from FTP: the database is closed and importdb set first so the
	 * GPS callbacks stop inserting, then the file is swapped, and a new DBAdapter is opened
	 * afterwards.
	 */
	public class MyTaskTransferFromFTP extends AsyncTask<Void, Void, Void> {
        private ProgressDialog progress;
        boolean OK = false;
        public MyTaskTransferFromFTP(ProgressDialog progress) {
            this.progress = progress;
        }//Constructor
 
        @Override
        public void onPreExecute() {
        	OK = false;
	        if(db!=null)
	        {
	           if (branches != null)
	             stopManagingCursor(branches);
	           if (locations != null)
	             stopManagingCursor(locations);
	           if (streets1 != null)
	             stopManagingCursor(streets1);
  	 
	           db.close();
	           // The flag is set on the closed adapter; the callbacks read it through the same
	           // static db until onPostExecute replaces the adapter.
	           db.importdb = true;
	        }//if(db
			if (!wifiManager.isWifiEnabled())
				wifiManager.setWifiEnabled(true);
		    progress.show();
        } //onPreExecute
 
        @Override
        public Void doInBackground(Void... unused) {
			if (ftpConnect(host, username, password, port)){
                if (TransferZIP) 
                {
	    	        OK = ftpDownload("balti-gaz.zip", Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.zip");
	            	if (OK)
	            	{
	            		String zipFile = Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.zip";
	                  	String unzipLocation = Environment.getExternalStorageDirectory()+"/gazovik/";
	                  
	                  	Decompress d = new Decompress(zipFile, unzipLocation);
	                  	d.unzip();
	                } 
                }else {
        	        OK = ftpDownload("balti-gaz.db",Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.tmp");
                }
	            if (OK)
	            {
	                    File A = new File(Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.tmp");
	                    File B = new File(Environment.getExternalStorageDirectory()+"/gazovik/balti-gaz.db");
	                                                
	                    B.delete();
	                    A.renameTo(B);
            	}  
	            ftpDisconnect();
			}//if ftpConnect
			// Cleared whether or not the download succeeded.
			download = false;

      		return null;

   }//doInBackground
        
        
        @Override
        public void onPostExecute(Void unused) {
            progress.dismiss();
  		    Resources res = getResources();
            // The new adapter replaces the static db on both outcomes, so the app keeps working on
            // whichever file is now in place.
            db = new DBAdapter(DBAndroidActivity.this);
            db.open();
	        if (OK)
	        {
	    		alertboxNeutral(res.getString(R.string.title_message), res.getString(R.string.mess_import_db_ok), res.getString(R.string.yes));
	           ClosingDate = db.get_closedate();
	           // Clearing GetClosedDate makes CheckCloseDate ask the server now instead of waiting
	           // for the next day; StrictDateOfRemoval is then recomputed the same way as in
	           // onCreate.
	           GetClosedDate = null;
	           CheckCloseDate(ClosingDate);
				
			   Calendar now = new GregorianCalendar();
			   Calendar Cal = new GregorianCalendar(ClosingDate.getYear(), ClosingDate.getMonth(), ClosingDate.getDate(), 0,0);
			   int month = Cal.get(Calendar.MONTH) + 1; if (month == 12) month = 0;
			   if (month==now.get(Calendar.MONTH))
	            	 StrictDateOfRemoval = new Date(Cal.get(Calendar.YEAR), Cal.get(Calendar.MONTH), Cal.getActualMaximum(Calendar.DAY_OF_MONTH), 0,0);
			   else StrictDateOfRemoval = null;
	        } else {
	    		alertboxNeutral(res.getString(R.string.title_error), res.getString(R.string.mess_import_db_error), res.getString(R.string.yes));
	        }
	        
			db.importdb = false;
        }//onPostExecute
    }//MyTaskTransferFromFTP        
    
    /**
     * Posts a long toast through runOnUiThread, so the FTP helpers can call it from worker
     * threads.
     */
    public void showToastFromBackground(final String message) {
        runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                          Toast.makeText(getBaseContext(),message, Toast.LENGTH_LONG).show();
                  }
        });
        }
	 
	/**
	 * Same for the counter text; tIndCount must already be set.
	 */
	public void updateCounterFromBackground(final String message) {
        runOnUiThread(new Runnable() {
                  @Override
                  public void run() {
                	tIndCount.setText(message);
                  }
        });
    }

	/**
	 * Reads the eth0 address from sysfs; returns null if the file is missing or unreadable.
	 */
	public String getMac() {
	    StringBuffer fileData = new StringBuffer(1000);
	    try{
	        BufferedReader reader = new BufferedReader(new FileReader("/sys/class/net/eth0/address"));
	        char[] buf = new char[1024];
	        int numRead;
	        while ((numRead = reader.read(buf)) != -1) {
	            String readData = String.valueOf(buf, 0, numRead);
	            fileData.append(readData);
	        }
	        reader.close();
	        return fileData.toString();
	    }
	    catch(FileNotFoundException e){
	    	e.printStackTrace();
	    }
	   catch(IOException e){
	    e.printStackTrace();
	   }
	    return null;
	}

    /**
     * Moment of the last completed server check in CheckCloseDate; null forces a check on the next
     * call.
     */
    static Calendar GetClosedDate = null;
    
    /**
     * Compares the closing date in the local database with the server's. Returns false without
     * checking when the last check was today or it is before 7 o'clock, or when the database or
     * either date is missing. Example: last check at 9:00; a call at 18:00 the same day returns
     * false, the next day at 6:30 false, at 7:10 it queries.
     */
    public boolean CheckCloseDate(Date internal)
    {
    	 Calendar now = new GregorianCalendar();
			  
    	 // the server is asked at most once a day, after 7 o'clock
 		 if (GetClosedDate != null && now.compareTo(GetClosedDate)>0)
		 {
	  		 if (now.get(Calendar.HOUR_OF_DAY)<7) return false;
  		        int mYear1 = now.get(Calendar.YEAR);
  		 	   int mYear2 = GetClosedDate.get(Calendar.YEAR);

  		 	   int mMonth1 = now.get(Calendar.MONTH);
  		 	   int mMonth2 = GetClosedDate.get(Calendar.MONTH);

  		 	   int mDay1 = now.get(Calendar.DAY_OF_MONTH);
  		 	   int mDay2 = GetClosedDate.get(Calendar.DAY_OF_MONTH);

  		 	   if (mYear1 == mYear2 && mMonth1 == mMonth2 && mDay1 == mDay2)
  		 		   return false;
		 }
 		 
 		if (db == null) return false;
 		
    	  Date date = db.get_closedate();
    	  // The server is asked on every call that reaches here, even when the local date turns
    	  // out to be missing.
    	  Date Current = RunQueryGetCloseDate();
    	  if (date == null) return false;
	        if (Current == null) return false;
	        GetClosedDate = null;
	        // The check time is recorded only after both dates were read, so a failed server call
	        // is retried on the next call.
	        GetClosedDate = (Calendar) now.clone();
	        
	        // Any difference, earlier or later, counts as a new base.
	        int compare = date.compareTo(Current); 
	        if (compare!=0) 
	        {
	        	NewBase = true;
	        	((Button) findViewById(R.id.btnSearch)).setVisibility(View.GONE);
	            ((Button) findViewById(R.id.btnSearch1)).setVisibility(View.GONE);
	        } else {	        		
	        	NewBase = false;
	        	((Button) findViewById(R.id.btnSearch)).setVisibility(View.VISIBLE);
	            ((Button) findViewById(R.id.btnSearch)).setEnabled(true);
	            ((Button) findViewById(R.id.btnSearch1)).setVisibility(View.VISIBLE);
	        }//if compare
	        return true;
    }//CheckCloseDate
    
    /**
     * Walks ConnectivityManager by reflection: its mService field, then that object's
     * setMobileDataEnabled(boolean) method, which is invoked with enabled. A missing method
     * returns early; other reflection failures are only printed.
     */
    private void setMobileDataEnabled(Context context, boolean enabled) {
    	    final ConnectivityManager conman = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	    Class conmanClass = null;
			try {
				conmanClass = Class.forName(conman.getClass().getName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    	    Field iConnectivityManagerField = null;
			try {
				iConnectivityManagerField = conmanClass.getDeclaredField("mService");
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
    	    // setAccessible is needed because getDeclaredField also returns non-public fields,
    	    // which cannot be read otherwise.
    	    iConnectivityManagerField.setAccessible(true);
    	    Object iConnectivityManager = null;
			try {
				iConnectivityManager = iConnectivityManagerField.get(conman);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
    	    Class iConnectivityManagerClass = null;
			try {
				iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
    	    Method setMobileDataEnabledMethod = null;
			try {
				setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
    	    if (setMobileDataEnabledMethod == null)
    	    	return;
    	    setMobileDataEnabledMethod.setAccessible(true);

    	    try {
				setMobileDataEnabledMethod.invoke(iConnectivityManager, enabled);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
    }

    /**
     * Applies eight fixed single-character substitutions in sequence; no replacement character is
     * searched for by a later step, so their order does not change the result.
     */
    public static String toROM(String S) {
    	return S.replace("\u0413", "\u0102").replace("\u041e", "\u00ce").replace("\u0404", "\u0218")
    			.replace("\u042e", "\u021a").replace("\u0433", "\u0103").replace("\u043e", "\u00ee")
    			.replace("\u0454", "\u0219").replace("\u044e", "\u021b");
    }

    /**
     * Builds a separate Resources for lang from the current assets and metrics; the Configuration
     * is copied first, so the activity's own resources keep their locale.
     */
    public Resources getCustomResource(String lang) {
    	Locale locale = new Locale(lang);
    	Resources standardResources = getResources();
    	AssetManager assets = standardResources.getAssets();
    	DisplayMetrics metrics = standardResources.getDisplayMetrics();
    	Configuration config = new Configuration(standardResources.getConfiguration());
    	config.locale = locale;
    	Resources res = new Resources(assets, metrics, config);
    	return res;
    }

    /**
     * Applies FontSize in pixels to every list row and dropdown row, so the spinners match the
     * other views sized in onCreate.
     */
    class CustomSimpleCursorAdapter extends SimpleCursorAdapter {
    	public CustomSimpleCursorAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
    		super(context, layout, c, from, to);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View view = super.getView(position, convertView, parent);
    		if (view instanceof TextView)
    			((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
    		return view;
    	}

    	@Override
    	public View getDropDownView(int position, View convertView, ViewGroup parent) {
    		View v = super.getDropDownView(position, convertView, parent);
    		((TextView) v).setTextSize(TypedValue.COMPLEX_UNIT_PX, FontSize);
    		return v;
    	}
    }
    
    /**
     * Same RunQuery SOAP call as RunQuery but against URL2; returns an empty string on any
     * failure.
     */
    public static String RunQueryWS(String query){
    	HttpTransportSE ht = new HttpTransportSE(URL2);
        SoapObject request = null;
        String res = "";
        try{
    	    request = new SoapObject(NAMESPACE, METHOD_NAME);
    	    PropertyInfo CommandText = new PropertyInfo();
    	    CommandText.setName("CommandText");
    	    CommandText.setValue(query);
    	    CommandText.setType(String.class);
    	    request.addProperty(CommandText);
    	    
	    	SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	envelope.dotNet = true;
	    	envelope.setOutputSoapObject(request);
	    	List<HeaderProperty> headerList = new ArrayList<HeaderProperty>(); 
	    	headerList.add(new HeaderProperty("Connection", "close")); 
	    	ht.call(SOAP_ACTION, envelope, headerList);
	    	Object response= null;
	    	response = envelope.getResponse();
	    	res = response.toString();
        }catch (Exception e){
            System.out.println(e.toString()); 
            e.printStackTrace();
        }//catch
        
        return res;
    }//RunQueryWS

    /**
     * Sends query as the CommandText property of the RunQuery method and returns the reply text,
     * the XML that XML_Adapter parses. Any failure, including a null response, returns an empty
     * string, which callers test.
     */
    public static String RunQuery(String query){
    	HttpTransportSE ht = new HttpTransportSE(GetURL());
    	
        SoapObject request = null;
        String res = "";
        try{
    	    request = new SoapObject(NAMESPACE, METHOD_NAME);
    	    PropertyInfo CommandText = new PropertyInfo();
    	    CommandText.setName("CommandText");
    	    CommandText.setValue(query);
    	    CommandText.setType(String.class);
    	    request.addProperty(CommandText);
    	    
    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	// dotNet switches ksoap2 to the encoding that ASP.NET web services expect; the
	    	// Connection: close header asks the server to drop the connection after the reply.
	    	envelope.dotNet = true;
	    	envelope.setOutputSoapObject(request);
	    	
	    	List<HeaderProperty> headerList = new ArrayList<HeaderProperty>(); 
	    	headerList.add(new HeaderProperty("Connection", "close")); 
	    	ht.call(SOAP_ACTION, envelope, headerList);
	    	
	    	Object response= null;
            response = envelope.getResponse();
            res = response.toString();
        }catch (Exception e){
            System.out.println(e.toString()); 
            e.printStackTrace();
        }//catch
        
        return res;
    }//RunQuery
    
    /**
     * The Wi-Fi state is read, but URL1 is returned in every case.
     */
    public static String GetURL(){
      WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	  SupplicantState netState = wifiInfo.getSupplicantState();
	  if (netState == SupplicantState.COMPLETED && wifiInfo.getBSSID() != null && wifiManager.isWifiEnabled())
	  {
		  // Wi-Fi and mobile connections use the same address
	  }
	  
      return URL1;
    }//GetURL   
    
    /**
     * Registers one GPS point; returns the server's integer reply, or -1 when the call fails or
     * the reply is not a number.
     */
    public static int RunQueryGPS(String IDWorker, String Lat, String Lon, String DateOfEvent, String NrSat,  String NrCounts, String BatteryStat, String ChargeStat, String FirstRun){
    	HttpTransportSE ht = new HttpTransportSE(GetURL());

        SoapObject request = null;
        int res = -1;
        try{
    	    request = new SoapObject(NAMESPACE, METHOD_NAME_GPS);
    	    request.addProperty("IDWorker", IDWorker);
    	    request.addProperty("Lat", Lat);
    	    request.addProperty("Lon", Lon);
    	    request.addProperty("DateOfEvent", DateOfEvent);
    	    request.addProperty("NrSat", NrSat);
    	    request.addProperty("NrCounts", NrCounts);
    	    if (IndGPS)
       	    {
    	        request.addProperty("BatteryStat", BatteryStat);
    	        request.addProperty("ChargeStatus", ChargeStat);
       	    }
    	    if (TransferFirstRun)
    	        request.addProperty("FirstRun", FirstRun);
    	    
    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	envelope.dotNet = true;
	    	envelope.setOutputSoapObject(request);
	    	List<HeaderProperty> headerList = new ArrayList<HeaderProperty>(); 
	    	headerList.add(new HeaderProperty("Connection", "close")); 
	    	ht.call(SOAP_ACTION_GPS, envelope, headerList);
	    	Object response= null;
	    	response = envelope.getResponse();
	    	
	    	res = Integer.valueOf(response.toString());
	    	// The transport is reset only after a successful reply.
	    	ht.reset();
        }catch (Exception e){
             System.out.println(e.toString()); 
             e.printStackTrace();
             res = -1;
        }//catch
        
        return res;
    }//RunQueryGPS
    
   /**
    * A failed call yields 999999 here, not the -1 of RunQueryGPS; position and attempt fields are
    * sent only when IndGPS is set.
    */
   public static int RunQueryIndication(String IDPlace, String IDIndicationType, String Indication, String IDCounter, String IDControlor, String DateOfRemoval, String Lat, String Lon, String NrSat, String NrCounts, String CountsAttemps) {
       HttpTransportSE ht = new HttpTransportSE(GetURL());

       SoapObject request = null;
       int res = -1;

       try {
           request = new SoapObject(NAMESPACE, METHOD_NAME_INDICATION);
           request.addProperty("IDPlace", IDPlace);
           request.addProperty("IDIndicationType", IDIndicationType);
           request.addProperty("Indication", Indication);
           request.addProperty("IDCounter", IDCounter);
           request.addProperty("IDControlor", IDControlor);
           request.addProperty("DateOfRemoval", DateOfRemoval);
           if (IndGPS) {
               request.addProperty("Lat", Lat);
               request.addProperty("Lon", Lon);
               request.addProperty("NrSat", NrSat);
               request.addProperty("NrCounts", NrCounts);
               request.addProperty("CountAttempts", CountsAttemps);
           }

           SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
           envelope.dotNet = true;
           envelope.setOutputSoapObject(request);
           List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
           headerList.add(new HeaderProperty("Connection", "close"));
           ht.call(SOAP_ACTION_INDICATION, envelope, headerList);
           Object response = null;
           response = envelope.getResponse();
           res = Integer.valueOf(response.toString());
       } catch (Exception e) {
           System.out.println(e.toString());
           e.printStackTrace();
           res = 999999;
       }

       return res;
   }//RunQueryIndication
   
   /**
    * Deletes a reading on the server using the same key fields as RunQueryIndication; a failed
    * call yields 999999.
    */
   public static int RunQueryDelIndication(String IDPlace, String IDIndicationType, String Indication, String IDCounter, String IDControlor, String DateOfRemoval) {
       HttpTransportSE ht = new HttpTransportSE(GetURL());
       SoapObject request = null;
       int res = -1;

       try {
           request = new SoapObject(NAMESPACE, METHOD_NAME_DELINDICATION);
           request.addProperty("IDPlace", IDPlace);
           request.addProperty("IDIndicationType", IDIndicationType);
           request.addProperty("Indication", Indication);
           request.addProperty("IDCounter", IDCounter);
           request.addProperty("IDControlor", IDControlor);
           request.addProperty("DateOfRemoval", DateOfRemoval);
           
           SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
           envelope.dotNet = true;
           envelope.setOutputSoapObject(request);
           List<HeaderProperty> headerList = new ArrayList<HeaderProperty>();
           headerList.add(new HeaderProperty("Connection", "close"));
           ht.call(SOAP_ACTION_DELINDICATION, envelope, headerList);
           Object response = null;
           response = envelope.getResponse();
           res = Integer.valueOf(response.toString());
       } catch (Exception e) {
           System.out.println(e.toString());
           e.printStackTrace();
           res = 999999;
       }

       return res;
   }//RunQueryDelIndication    

	 /**
	  * Last day of the closed month while the current month is the next one, otherwise null; set
	  * in onCreate and after a database import.
	  */
	 public static Date StrictDateOfRemoval;
	 
	 /**
	  * Asks GetPeriod for the server closing date and keeps the date part of the reply at
	  * midnight. Returns null on any failure, including a reply shorter than ten characters, whose
	  * substring throws into the outer catch.
	  */
	 public static Date RunQueryGetCloseDate(){
		 Log.d(TAG, "Connecting to web-service to get current closing date.... ");
		 
    	HttpTransportSE ht = new HttpTransportSE(GetURL());
        SoapObject request = null;
        String res = "";
        Date ClosingDate = null;
        try{
    	    request = new SoapObject(NAMESPACE, METHOD_NAME_CLOSEDATE);
    	    
    	    SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	envelope.dotNet = true;
	    	envelope.setOutputSoapObject(request);
	    	
	    	List<HeaderProperty> headerList = new ArrayList<HeaderProperty>(); 
	    	headerList.add(new HeaderProperty("Connection", "close")); 
	    	ht.call(SOAP_ACTION_CLOSEDATE, envelope, headerList);
	    	
	    	Object response= null;
            response = envelope.getResponse();
	    	res = response.toString();
    		String dtStart = res.substring(0,10);
    		dtStart+=" 00:00:00";
    		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		      try {
		    	  ClosingDate = simpleDateFormat.parse(dtStart);
		      } catch (ParseException e1) {
                  e1.printStackTrace();
                  
                  ClosingDate = null;
			  }
		      Log.d(TAG, "Connected to web-service, having current closing date.... ");
		    } catch (Exception e){
			    System.out.println(e.toString()); 
			    e.printStackTrace();
			    ClosingDate = null;
			    Log.d(TAG, "Error to connect  web-service.... :(");
			}  
		    
		    return ClosingDate;
    }//RunQueryGetCloseDate

}//DBAndroidActivity
