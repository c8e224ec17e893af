/*
 * Keeps the device's SQLite store of accounts, meter readings, GPS track points and photos, and
 * moves that data to and from a server. It does this either row by row through DBAndroidActivity's
 * remote query calls, or in bulk through attached import and export database files. Many methods
 * read and write static state on DBAndroidActivity, such as the operator id, closing date, SOAP
 * mode and GPS flags, so that state must be set before the query builders run. Each builder
 * returns local SQLite text when SOAP is off and a server statement when it is on. The public busy
 * flags keep bulk transfers and row-by-row sends from running over each other, and open must
 * succeed before any method that touches the local database.
 */
package com.mitedor.gazovikandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.net.wifi.SupplicantState;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DBAdapter {

	public static final String KEY_ACCOUNT = "Account";
	public static final String KEY_LOCATION = "Location";
	public static final String KEY_STREETNAME = "StreetName";
	public static final String KEY_HOUSE = "House";
	public static final String KEY_SERIAL = "Serial";
	public static final String KEY_IDSTREET = "IDStreet";
	public static final String KEY_IDLOCATION = "IDLocation";
	public static final String KEY_FLAT = "Flat";
	public static final String KEY_FIO = "FIO";
	public static final String KEY_DATEOFREMOVAL = "DateOfRemoval";
	public static final String KEY_BRANCH = "Branch";
	public static final String KEY_IDBRANCH = "IDBranch";
	public static final String KEY_TYPEOBJECTNAME = "TypeObjectName";
	public static final String KEY_OBJECTNAME = "ObjectName";
	public static final String KEY_NOTES = "Notes";

	public static String DISPLAY_NAME;

	public static final String KEY_NAME = "name";
	private static final String IDWorkerAndroid = "IDWorkerAndroid";
	public static final String ID = "_id";

	/**
	 * Column name used to stamp GPS points and photos with the current operator id taken from
	 * DBAndroidActivity.IDOperator.
	 */
	private static final String IDWorker = "IDWorker";
	public static final String KEY_SEX = "sex";
	public static final String KEY_DOB = "dob";
	public static final String KEY_UID = "user_id";
	public static final String KEY_FNAME = "first_name";
	public static final String KEY_LNAME = "last_name";
	public static final String KEY_HID = "hobby_id";

	public static final String DB_NAME = "balti-gaz.db";
	public static final String DB_IMPORT_NAME = "import.db";
	public static final String DB_EXPORT_NAME = "export.db";

	public static final String TABLE_BRANCHES = "AndroidBranches";
	public static final String TABLE_LOCATIONS = "AndroidLocations";
	public static final String TABLE_STREETS = "AndroidStreets";
	public static final String TABLE_ACCOUNTS = "AndroidAccounts";
	public static final String TABLE_PLACES = "AndroidPlaces";
	public static final String TABLE_OWNERS = "AndroidOwners";
	public static final String TABLE_CounterIndications = "AndroidCounterIndications";

	private static final String TABLE_TrackInfo = "AndroidTrackInfo";
	private static final int DATABASE_VER = 1;
	/**
	 * When true, importPayments also refreshes counters, boundary objects, inspector addresses and
	 * readings; payments and corrections are imported whatever its value.
	 */
	public static Boolean ImportIndications = false;

	/**
	 * Set by open and used directly by every local query below, so it stays null until open
	 * succeeds.
	 */
	private SQLiteDatabase db;
	/**
	 * Gates the readings and track-point parts of both exportData and UpdateExportedData, so the
	 * rows copied out and the rows later marked as sent follow the same condition.
	 */
	private Boolean ExportAll = false;
	private final Context context;
	/**
	 * Built in the constructor and closed in close; open goes to the file itself rather than
	 * through this helper, so the helper's onCreate and onUpgrade run only when the helper itself
	 * opens the file.
	 */
	private DatabaseHelper DBHelper;

	public static final String CID = "city_id";
	/**
	 * Busy flags: exportData sets export, importPayments sets importdb, and the row-by-row senders
	 * set TransferInd and TransferGPS. Each operation checks its own flag and some of the others
	 * before starting and clears its own flag when it finishes.
	 */
	public boolean export = false;
	public boolean importdb = false;
	public boolean TransferInd = false;
	public boolean TransferGPS = false;
	/**
	 * Raised only while insertGPS writes a point; a call that arrives meanwhile writes nothing and
	 * returns 0.
	 */
	public boolean insertingGPS = false;

	private static final String TAG = "DBAdapter";

	static String[] hobbies = { "Dancing", "Singing", "Cycling", "Swimming" };

	/**
	 * The main database, the import and export files and the export archive all sit in one folder
	 * under the external storage root, and these paths are fixed once when the class loads.
	 */
	static File sdcard = Environment.getExternalStorageDirectory();
	static String dbfile = sdcard.getAbsolutePath() + File.separator
			+ "gazovik" + File.separator + DB_NAME;
	static String dbfile_import = sdcard.getAbsolutePath() + File.separator
			+ "gazovik" + File.separator + DB_IMPORT_NAME;
	static String dbfile_export = sdcard.getAbsolutePath() + File.separator
			+ "gazovik" + File.separator + DB_EXPORT_NAME;
	static String dbfile_export_zip = sdcard.getAbsolutePath() + File.separator
			+ "gazovik" + File.separator + "export.zip";

	/**
	 * Only the five tables built from these statements are created by DatabaseHelper.onCreate;
	 * every other table queried in this class must already exist in the file that open finds.
	 */
	private static final String CREATE_BRANCHES = "CREATE TABLE " + TABLE_BRANCHES
			+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "Branch VARCHAR( 255 ), "
			+ "IDCompany         INTEGER, "
			+ "FiscalCode         VARCHAR( 255 ), "
			+ "SettlementAccount\tVARCHAR( 255 ), "
			+ "BankMFOCode         VARCHAR( 255 ), "
			+ "BankName\tVARCHAR( 255 )); ";

	private static final String CREATE_LOCATIONS = "create table " + TABLE_LOCATIONS
			+ "(_id       INTEGER         PRIMARY KEY, "
			+ "Location         VARCHAR( 255 ), "
			+ "IDSector         INTEGER, "
			+ "IDBranch         INTEGER, "
			+ "IsCity           BOOLEAN, "
			+ "OriginalLocation VARCHAR( 255 )); ";

	private static final String CREATE_STREETS = "create table " + TABLE_STREETS
			+ "( _id           INTEGER         PRIMARY KEY, "
			+ "StreetName         VARCHAR( 255 ),"
			+ "OldStreetName      VARCHAR( 255 ),"
			+ "IDLocation         INTEGER,"
			+ "OriginalStreetName VARCHAR( 255 ));";

	/**
	 * Account rows are keyed by _id, which the account queries below use as the account id (A._id)
	 * and which places refer to through IDAccount.
	 */
	private static final String CREATE_ACCOUNTS = "create table " + TABLE_ACCOUNTS + "(_id INTEGER  PRIMARY KEY, "
			+ "Account varchar(50) , " + "IsActive BOOLEAN , "
			+ "IDStreet INTEGER , " + "House varchar(15) , "
			+ "Block INTEGER , " + "Entrance INTEGER , " + "Flat varchar(5) , "
			+ "Telephone varchar(15) , " + "IDLocation INTEGER , "
			+ "IDTypeAccount INTEGER , " + "CreationDate datetime , "
			+ "Notes varchar(5000) , " + "IDResponsabil INTEGER , "
			+ "DateOfAtestat datetime , " + "NrCard varchar(50) , "
			+ "NrProtocol varchar(50) , " + "DataPricaz datetime , "
			+ "NrPricaz varchar(50) , " + "CardNumber varchar(50) , "
			+ "NrActPompieri varchar(50) , " + "DataActPompieri datetime , "
			+ "DateOfEvent datetime , " + "Frozen BOOLEAN , "
			+ "IDCabinet INTEGER , " + "Invest BOOLEAN , "
			+ "IDPojarLegalPerson INTEGER , " + "IDInvestFactura INTEGER , "
			+ "IDReason INTEGER );";

	private static final String CREATE_PLACES = "create table "
			+ TABLE_PLACES
			+ "(_id INTEGER PRIMARY KEY ," + "IDLocation INTEGER ,"
			+ "IDStreet INTEGER ," + "House varchar(15) ,"
			+ "Block INTEGER ," + "Entrance INTEGER ," + "Flat varchar(5) ,"
			+ "Telephone varchar(15) ," + "IDAccount INTEGER ,"
			+ "IsActive BOOLEAN ," + "Flour INTEGER ," + "Area smallmoney ,"
			+ "IDPlaceConection INTEGER ," + "AdressFromAccounts BOOLEAN ,"
			+ "IDEntrance INTEGER ," + "NrFlats INTEGER ,"
			+ "CardNumber varchar(20) ," + "NrFlours float , IDCabinet INTEGER );";

	/**
	 * Only stores the context and builds the helper; no file is opened until open is called.
	 */
	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	/**
	 * Passes the full shared-storage path as the database name with version DATABASE_VER, so the
	 * framework can create or rebuild the five base tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		public DatabaseHelper(Context context) {
			super(context, dbfile, null, DATABASE_VER);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			db.execSQL(CREATE_BRANCHES);
			db.execSQL(CREATE_LOCATIONS);
			db.execSQL(CREATE_STREETS);
			db.execSQL(CREATE_ACCOUNTS);
			db.execSQL(CREATE_PLACES);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the five base tables and recreates them empty, so their
			// rows are lost; other tables in the file are not touched.
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS " + TABLE_BRANCHES);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_LOCATIONS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_STREETS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_ACCOUNTS);
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLACES);
			onCreate(db);
		}
	}

	/**
	 * Opens the existing file read-write without a create flag, so a missing or unreadable file
	 * only prints a stack trace; db then keeps its earlier value and callers can check isOpen.
	 * Returning this lets the call be chained after the constructor.
	 */
	public DBAdapter open() throws SQLException {
		try {
			db = SQLiteDatabase.openDatabase(dbfile, null,
					SQLiteDatabase.OPEN_READWRITE);
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		return this;
	}

	public void close() {
		// The null and isOpen check lets close run after a failed open; the helper is closed in
		// every case.
		if (db != null && db.isOpen()) {
			db.close();
		}
		DBHelper.close();
	}

	public boolean isOpen() {
		if (db != null && db.isOpen()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets only the branch name; the AUTOINCREMENT key supplies the id, which insert returns, or
	 * -1 when the row could not be written.
	 */
	public long insertBranch(String name) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_BRANCH, name);
		return db.insert(TABLE_BRANCHES, null, initialValues);
	}

	public Cursor find_location_name(int IDLocation) {
		String table = TABLE_LOCATIONS;
		String columns[] = { "_id", "Location" };
		// The id is written as a quoted literal; SQLite applies the INTEGER key's affinity to it,
		// so the text '5' still matches the key 5.
		String where = "_id='" + IDLocation + "'";

		return db.query(table, columns, where, null, null, null, null, null);
	}

	/**
	 * Reads the first closing period flagged as both calculated and closed, and parses its
	 * ClosingDate with the stored yyyy-MM-dd HH:mm:ss layout. A parse failure is printed and null
	 * is returned. The query expects at least one matching row to exist.
	 */
	public Date get_closedate() {
		Cursor C = db
				.rawQuery("select ClosingDate from AndroidClosingPeriods where IsCalculation<>0 and IsClosing<>0 limit 1",
						null);
		C.moveToFirst();
		String dtStart = C.getString(0);
		Date date = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			date = format.parse(dtStart);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		C.close();

		return date;
	}

	/**
	 * Returns unsent track points (Exported = 0). The first seven columns are always id, worker,
	 * latitude, longitude, time, satellite count and fix count. Battery and charge state follow
	 * when IndGPS is on, and FirstRun is appended last when TransferFirstRun is on. TransferGPS
	 * reads this cursor by position, so the column order here and the indexes there must be kept
	 * in step.
	 */
	public Cursor getGPSData() {

		Cursor C;

		if (DBAndroidActivity.IndGPS) {
			if (DBAndroidActivity.TransferFirstRun) {
				C = db.query(
						TABLE_TrackInfo,
						new String[] { "IDTrackInfo", "IDWorker", "Lat",
								"Lon", "DateOfEvent", "NRSAT", "NRCOUNTS",
								"BatteryStat", "ChargeStat", "FirstRun" },
						"Exported = 0", null, null, null, null, null);
			} else {
				C = db.query(
						TABLE_TrackInfo,
						new String[] { "IDTrackInfo", "IDWorker", "Lat",
								"Lon", "DateOfEvent", "NRSAT", "NRCOUNTS",
								"BatteryStat", "ChargeStat" }, "Exported = 0",
						null, null, null, null, null);
			}
		} else {
			if (DBAndroidActivity.TransferFirstRun) {
				C = db.query(
						TABLE_TrackInfo,
						new String[] { "IDTrackInfo", "IDWorker", "Lat",
								"Lon", "DateOfEvent", "NRSAT", "NRCOUNTS",
								"FirstRun" }, "Exported = 0", null, null, null,
						null, null);
			} else {
				C = db.query(
						TABLE_TrackInfo,
						new String[] { "IDTrackInfo", "IDWorker", "Lat",
								"Lon", "DateOfEvent", "NRSAT", "NRCOUNTS" },
						"Exported = 0", null, null, null, null, null);
			}
		}

		return C;
	}

	public int getCountIndications() {
		Cursor C = db
				.rawQuery("select count(IDCounterIndication) as Counts from AndroidCounterIndications where Exported = 0;",
						null);
		C.moveToFirst();
		int Count = C.getInt(0);
		C.close();
		return Count;
	}

	/**
	 * Sends each unsent track point through DBAndroidActivity.RunQueryGPS and marks it Exported =
	 * 1 as soon as the server call returns 1. Any other result stops the loop, so the remaining
	 * points stay unsent for the next run. Nothing happens while another point send, an export, an
	 * import or an app update is in progress, and the method always returns 0.
	 */
	public int TransferGPS() {
		if (!TransferGPS && !export && !importdb && !DBAndroidActivity.UpdateApp) {
			int result;
			// Raised before the cursor opens, so a second caller sees the send in progress; it is
			// cleared again after the cursor is closed.
			TransferGPS = true;
			Cursor C = getGPSData();
			String BatteryStat = null;
			String ChargeStat = null;
			// FirstRun defaults to 0 and the battery fields to null whenever the flags leave those
			// columns out of the cursor.
			String FirstRun = "0";

			if (C.moveToFirst()) {
				do {
					int IDTrackInfo = C.getInt(0);
					String IDWorker = C.getString(1);
					String Lat = String.valueOf(C.getDouble(2));
					String Lon = String.valueOf(C.getDouble(3));
					String DateOfEvent = C.getString(4);
					String NrSat = C.getString(5);
					String NrCounts = C.getString(6);
					if (DBAndroidActivity.IndGPS) {
						BatteryStat = C.getString(7);
						ChargeStat = C.getString(8);
					}
					if (DBAndroidActivity.TransferFirstRun) {
						FirstRun = C.getString(9);
					}
					Date date = null;
					String MSS = "000";
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						date = format.parse(DateOfEvent);
						Calendar cal = Calendar.getInstance();
						cal.setTime(date);
						// The stored time has only second precision, so after parsing MS is 0 and
						// the first branch gives "00" + "0" = "000". Values of 100 and more are
						// used as they are.
						int MS = cal.get(Calendar.MILLISECOND);
						if (MS < 9) {
							MSS = "00" + String.valueOf(MS);
						} else {
							if (MS < 100) {
								MSS = "0" + String.valueOf(MS);
							} else {
								MSS = String.valueOf(MS);
							}
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// The stored layout is rewritten day first for the server, with the
					// three-digit millisecond suffix appended after a dot, giving for example a
					// time ending in 14:20:05.000.
					result = DBAndroidActivity.RunQueryGPS(
							IDWorker,
							Lat,
							Lon,
							new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
									.format(date) + "." + MSS, NrSat,
							NrCounts, BatteryStat, ChargeStat, FirstRun);
					// Each accepted point is marked at once, so an interrupted run keeps the
					// points it already sent and does not resend them.
					if (result == 1) {
						String sql = "update AndroidTrackInfo set Exported = 1 Where IDTrackInfo = "
								+ IDTrackInfo;
						db.execSQL(sql);
					} else {
						break;
					}

				} while (C.moveToNext() && (result != -1));
			}
			if (C != null)
				C.close();
			TransferGPS = false;
		}
		return 0;
	}

	/**
	 * Selects readings that are unsent (Exported = 0), not yet posted (PostDate null) and of types
	 * 13, 14 or 15. With IndGPS on, Counts is column 11 after the four GPS columns; otherwise it
	 * is column 7, and TransferIndications then does not read it.
	 */
	public Cursor getIndicationsData() {

		Cursor C;

		if (DBAndroidActivity.IndGPS) {
			C = db.query(
					TABLE_CounterIndications,
					new String[] { "IDCounterIndication", "IDPlace",
							"IDIndicationType", "Indication", "IDCounter",
							"IDOperator", "DateOfRemoval", "Lat", "Lon",
							"NRSAT", "NRCOUNTS", "Counts" },
					"Exported = 0 and PostDate is null and IDIndicationType in (13, 14, 15)",
					null, null, null, null, null);
		} else {
			C = db.query(
					TABLE_CounterIndications,
					new String[] { "IDCounterIndication", "IDPlace",
							"IDIndicationType", "Indication", "IDCounter",
							"IDOperator", "DateOfRemoval", "Counts" },
					"Exported = 0 and PostDate is null and IDIndicationType in (13, 14, 15)",
					null, null, null, null, null);
		}

		return C;
	}

	/**
	 * Sends each selected reading through DBAndroidActivity.RunQueryIndication. Any result other
	 * than 999999 counts as accepted: it is stored as the reading's Quantity with Exported = 1,
	 * DBAndroidActivity.CountIndications drops by one and, when an activity is passed, its
	 * on-screen counter is refreshed. Nothing happens while another send, an export, an import or
	 * an app update runs, and the method always returns 0.
	 */
	public int TransferIndications(DBAndroidActivity dbAndroidActivity) {

		if (!TransferInd && !export && !importdb && !DBAndroidActivity.UpdateApp) {
			TransferInd = true;
			Cursor C;
			String sql = null;
			String Lat = null;
			String Lon = null;
			String NrSat = null;
			String NrCounts = null;
			String CountsAttemps = null;
			int IDCounterIndication;
			String IDPlace;
			String IDIndicationType;
			String Indication;
			String IDCounter;
			String IDOperator;
			String DateOfRemoval;
			int result;
			int Err999 = 0;
			C = getIndicationsData();
			if (C.moveToFirst()) {
				do {
					IDCounterIndication = C.getInt(0);
					IDPlace = C.getString(1);
					// A missing place is sent as the literal text NULL rather than as a Java null.
					if (IDPlace == null) {
						IDPlace = "NULL";
					}
					IDIndicationType = C.getString(2);
					Indication = String.valueOf(C.getDouble(3));
					IDCounter = C.getString(4);
					IDOperator = C.getString(5);
					DateOfRemoval = C.getString(6);
					// The GPS fields keep their null start values unless IndGPS put those columns
					// into the cursor.
					if (DBAndroidActivity.IndGPS) {
						Lat = String.valueOf(C.getDouble(7));
						Lon = String.valueOf(C.getDouble(8));
						NrSat = C.getString(9);
						NrCounts = C.getString(10);
						CountsAttemps = C.getString(11);
					}
					Date date = null;
					SimpleDateFormat format = new SimpleDateFormat(
							"yyyy-MM-dd HH:mm:ss");
					try {
						date = format.parse(DateOfRemoval);
					} catch (ParseException e) {
						e.printStackTrace();
					}

					// The removal date is rewritten from the stored year-first layout into the
					// day-first layout the server call takes.
					result = DBAndroidActivity.RunQueryIndication(IDPlace,
							IDIndicationType, Indication, IDCounter,
							IDOperator, new SimpleDateFormat(
									"dd.MM.yyyy HH:mm:ss").format(date), Lat,
							Lon, NrSat, NrCounts, CountsAttemps);

					if (result != 999999) {
						sql = "update AndroidCounterIndications set Exported = 1, Quantity = "
								+ result
								+ " Where IDCounterIndication = "
								+ IDCounterIndication;
						db.execSQL(sql);
						DBAndroidActivity.CountIndications--;
						Err999 = 0;
						if (dbAndroidActivity != null) {
							dbAndroidActivity
									.updateCounterFromBackground(String
											.valueOf(DBAndroidActivity.CountIndications));
						}
					} else {
						// Err999 counts consecutive failures and resets on every success, so the
						// loop gives up on the sixth failure in a row; for example five failures,
						// one success and five more failures still let every row be tried.
						Err999++;
						if (Err999 > 5) {
							break;
						}
					}

				} while (C.moveToNext());
			}
			TransferInd = false;
			if (C != null)
				C.close();
		}
		return 0;
	}

	/**
	 * Maps a device ID to its worker id. Locally it also stores the worker's branch in
	 * DBAndroidActivity.IDBranchOperator, which getBranches reads. In SOAP mode it queries the
	 * server's WorkersAndroid table and reads IDWorker from the first Table element. Returns 0
	 * when no row matches or the reply holds no Table element.
	 */
	public int get_operator(String ID) {
		int IDOp = 0;
		if (!DBAndroidActivity.SOAP) {

			Cursor C = db.rawQuery(
					"select AO.IDWorker, AW.IDBranch from AndroidOperators AO join AndroidWorkers AW on AO.IDWorker = AW.IDWorker where AO.ID = ?",
					new String[] { ID });
			// With no rows moveToFirst just returns false; the count check then leaves the cursor
			// unread and keeps 0.
			C.moveToFirst();
			if (C.getCount() == 0) {
				IDOp = 0;
			} else {
				IDOp = Integer.parseInt(C.getString(0));
				DBAndroidActivity.IDBranchOperator = Integer.parseInt(C
						.getString(1));
			}
			C.close();

		} else {
			IDOp = 0;
			// The ID is inlined between quotes with single quotes doubled by quoteLiteral, so an
			// ID containing an apostrophe still forms one literal.
			String sql = "select IDWorker from WorkersAndroid where ID = '"
					+ quoteLiteral(ID) + "'";
			String result = DBAndroidActivity.RunQuery(sql);
			if (result != "") {
				Document doc = XMLfunctions.XMLfromString(result);
				NodeList nodes = doc.getElementsByTagName("Table");
				if (nodes == null || nodes.getLength() == 0) {
					IDOp = 0;
				} else {
					IDOp = Integer
							.parseInt(XMLfunctions.getValue(
									(Element) nodes.item(0), "IDWorker"));
				}
			}
		}
		return IDOp;
	}

	/**
	 * Same lookup as get_operator, but returns the IDWorkerAndroid column and leaves the branch
	 * untouched; NewOperator calls it right after writing the operator row to refresh
	 * DBAndroidActivity.IDWorkerAndroid.
	 */
	public int get_operator_id(String ID) {
		int IDOp = 0;
		if (!DBAndroidActivity.SOAP) {

			Cursor C = db.rawQuery(
					"select IDWorkerAndroid from AndroidOperators where ID = ?",
					new String[] { ID });
			C.moveToFirst();
			if (C.getCount() == 0) {
				IDOp = 0;
			} else {
				IDOp = Integer.parseInt(C.getString(0));
			}
			C.close();

		} else {
			IDOp = 0;
			String sql = "select IDWorkerAndroid from WorkersAndroid where ID = '"
					+ quoteLiteral(ID) + "'";
			String result = DBAndroidActivity.RunQuery(sql);
			if (result != "") {
				Document doc = XMLfunctions.XMLfromString(result);
				NodeList nodes = doc.getElementsByTagName("Table");
				if (nodes == null || nodes.getLength() == 0) {
					IDOp = 0;
				} else {
					IDOp = Integer
							.parseInt(XMLfunctions.getValue(
									(Element) nodes.item(0), "IDWorkerAndroid"));
				}
			}
		}
		return IDOp;
	}

	/**
	 * Stores a newly taken reading for a counter. Quantity is the difference from the previous
	 * reading, so 1250 after 1200 stores 50. An IDPlace of 0 leaves the column null. The removal
	 * date, operator, optional GPS fields and the attempt count come from DBAndroidActivity state.
	 * Returns the new row id, or -1 when the insert fails.
	 */
	public long insertIndication(int IDPlace, int Indication, int IDCounter,
			int IDIndicationType, int OldIndication, int Sat, int Counts) {
		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		if (IDPlace != 0) {
			initialValues.put("IDPlace", IDPlace);
		}
		initialValues.put("Indication", Indication);
		initialValues.put("IDCounter", IDCounter);
		initialValues.put("Quantity", Indication - OldIndication);
		Date Cur = new Date();
		Calendar A = new GregorianCalendar();
		// ClosingDate.getYear() counts years from 1900 and goes into the calendar unchanged; the
		// Date constructor used below takes the same offset, so the pair gives back the right
		// date.
		Calendar B = new GregorianCalendar(
				DBAndroidActivity.ClosingDate.getYear(),
				DBAndroidActivity.ClosingDate.getMonth(),
				DBAndroidActivity.ClosingDate.getDate(), 0, 0);

		// M is the month after the closing month, with December (11) wrapping to January (0). When
		// the current month equals it, for example a March (2) closing and a reading taken in
		// April (3), StrictDateOfRemoval becomes the last day of the closing month and the reading
		// is dated back into that period. In any other month the shared field is cleared and the
		// current time is used.
		int M1 = A.get(Calendar.MONTH);
		int M = B.get(Calendar.MONTH) + 1;
		if (M == 12)
			M = 0;

		if (M1 == M) {
			DBAndroidActivity.StrictDateOfRemoval = new Date(
					B.get(Calendar.YEAR), B.get(Calendar.MONTH),
					B.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0);
		} else {
			DBAndroidActivity.StrictDateOfRemoval = null;
		}

		if (DBAndroidActivity.StrictDateOfRemoval == null) {
			initialValues.put(KEY_DATEOFREMOVAL,
					(String) android.text.format.DateFormat.format(
							"yyyy-MM-dd kk:mm:ss", Cur));
		} else {
			Cur.setDate(1); // first, so that setMonth cannot roll over (31 December to "31 November")
			Cur.setMonth(DBAndroidActivity.StrictDateOfRemoval.getMonth());
			Cur.setYear(DBAndroidActivity.StrictDateOfRemoval.getYear());
			// Only the calendar day changes; the current time of day is kept on the stored removal
			// date.
			Cur.setDate(DBAndroidActivity.StrictDateOfRemoval.getDate());
			initialValues.put(KEY_DATEOFREMOVAL,
					(String) android.text.format.DateFormat.format(
							"yyyy-MM-dd kk:mm:ss", Cur));
		}
		initialValues.put("IDIndicationType", IDIndicationType);
		initialValues.put("IDOperator", DBAndroidActivity.IDOperator);
		if (DBAndroidActivity.IndGPS) {
			initialValues.put("Lat", DBAndroidActivity.Lat);
			initialValues.put("Lon", DBAndroidActivity.Lon);
			initialValues.put("NRSAT", Sat);
			initialValues.put("NRCOUNTS", Counts);
		}
		// getIndicationsCount sums today's recorded attempts for this place, so Counts records
		// which attempt this reading is; it is called through the static DBAndroidActivity.db
		// instance rather than this object.
		initialValues.put("Counts", String.valueOf(DBAndroidActivity.db.getIndicationsCount(IDPlace) + 1));
		return db.insert(TABLE_CounterIndications, null, initialValues);
	}

	/**
	 * Rewrites an existing reading in place with the same removal-date rule as insertIndication
	 * and sets Exported back to 0, so TransferIndications or exportData send it again. IDCounter
	 * and Counts keep their stored values. Returns the number of rows changed, 0 when the id is
	 * unknown.
	 */
	public long UpdateIndication(int IDCounterIndication, int IDPlace,
			int Indication, int IDIndicationType, int OldIndication, int Sat,
			int Counts) {
		ContentValues initialValues = new ContentValues();
		initialValues.clear();
		if (IDPlace != 0) {
			initialValues.put("IDPlace", IDPlace);
		}
		initialValues.put("Indication", Indication);
		initialValues.put("Quantity", Indication - OldIndication);

		Date Cur = new Date();
		Calendar A = new GregorianCalendar();
		Calendar B = new GregorianCalendar(
				DBAndroidActivity.ClosingDate.getYear(),
				DBAndroidActivity.ClosingDate.getMonth(),
				DBAndroidActivity.ClosingDate.getDate(), 0, 0);

		int M1 = A.get(Calendar.MONTH);
		int M = B.get(Calendar.MONTH) + 1;
		if (M == 12)
			M = 0;

		if (M1 == M) {
			DBAndroidActivity.StrictDateOfRemoval = new Date(
					B.get(Calendar.YEAR), B.get(Calendar.MONTH),
					B.getActualMaximum(Calendar.DAY_OF_MONTH), 0, 0);
		} else {
			DBAndroidActivity.StrictDateOfRemoval = null;
		}

		if (DBAndroidActivity.StrictDateOfRemoval == null) {
			initialValues.put(KEY_DATEOFREMOVAL,
					(String) android.text.format.DateFormat.format(
							"yyyy-MM-dd kk:mm:ss", Cur));
		} else {
			Cur.setDate(1);
			Cur.setMonth(DBAndroidActivity.StrictDateOfRemoval.getMonth());
			Cur.setYear(DBAndroidActivity.StrictDateOfRemoval.getYear());
			Cur.setDate(DBAndroidActivity.StrictDateOfRemoval.getDate());
			initialValues.put(KEY_DATEOFREMOVAL,
					(String) android.text.format.DateFormat.format(
							"yyyy-MM-dd kk:mm:ss", Cur));
		}
		initialValues.put("IDIndicationType", IDIndicationType);
		initialValues.put("IDOperator", DBAndroidActivity.IDOperator);
		initialValues.put("Exported", 0);
		if (DBAndroidActivity.IndGPS) {
			initialValues.put("Lat", DBAndroidActivity.Lat);
			initialValues.put("Lon", DBAndroidActivity.Lon);
			initialValues.put("NRSAT", Sat);
			initialValues.put("NRCOUNTS", Counts);
		}
		return db.update(TABLE_CounterIndications, initialValues,
				"IDCounterIndication = ?",
				new String[] { Integer.toString(IDCounterIndication) });
	}

	/**
	 * Appends one track point stamped with the current local time and operator. With
	 * TransferFirstRun on, the first point written while DBAndroidActivity.GPSDate is null gets
	 * FirstRun 1 and sets GPSDate, and later points get 0; getTracks uses these markers to cut the
	 * day's working time. Returns the row id, -1 when the insert fails, or 0 when a previous call
	 * is still writing.
	 */
	public long insertGPS(double Lat, double Lon, int Sat, int Counts,
			int BatteryStat, String ChargeStat) {
		long result = 0;
		if (insertingGPS == false) {
			insertingGPS = true;
			ContentValues initialValues = new ContentValues();
			initialValues.clear();
			initialValues.put("Lat", Lat);
			initialValues.put("Lon", Lon);
			Date GPSD = new Date();

			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String dateString = formatter.format(GPSD);

			initialValues.put("DateOfEvent", dateString);
			initialValues.put(IDWorker, DBAndroidActivity.IDOperator);
			initialValues.put("NRSAT", Sat);
			initialValues.put("NRCOUNTS", Counts);
			if (DBAndroidActivity.IndGPS) {
				initialValues.put("BatteryStat", BatteryStat);
				initialValues.put("ChargeStat", ChargeStat);
			}
			if (DBAndroidActivity.TransferFirstRun == true) {
				if (DBAndroidActivity.GPSDate == null) {
					initialValues.put("FirstRun", "1");
					DBAndroidActivity.GPSDate = (Date) GPSD.clone();
				} else {
					initialValues.put("FirstRun", "0");
				}
			}
			result = db.insert(TABLE_TrackInfo, null, initialValues);
			insertingGPS = false;
		}
		return result;
	}

	/**
	 * Compresses the bitmap to JPEG at quality 100 and stores the bytes as a blob together with
	 * position, time, account and operator; Exported 0 queues the row for exportData.
	 */
	public long InsertPhoto(Bitmap bitmap, int IDAccount, double Lat,
			double Lon) {
		ContentValues initialValues = new ContentValues();
		ByteArrayOutputStream imageByteStream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, imageByteStream);
		byte imageByteData[] = imageByteStream.toByteArray();
		initialValues.clear();
		initialValues.put("Photo", imageByteData);
		initialValues.put("Lat", Lat);
		initialValues.put("Lon", Lon);
		initialValues.put(
				"DateOfEvent",
				(String) android.text.format.DateFormat.format(
						"yyyy-MM-dd kk:mm:ss", new Date()));
		initialValues.put("IDAccount", IDAccount);
		initialValues.put(IDWorker, DBAndroidActivity.IDOperator);
		initialValues.put("Exported", 0);
		return db.insert("AndroidPhotos", null, initialValues);
	}

	/**
	 * Returns the account's photos oldest first, or null in SOAP mode, where no local query is
	 * run.
	 */
	public Cursor getPhotos(int IDAccount) {
		Cursor C = null;
		String sql = "select Photo, DateOfEvent from AndroidPhotos where IDAccount=? ORDER BY DateOfEvent";

		if (!DBAndroidActivity.SOAP) {
			C = db.rawQuery(sql, new String[] { Integer.toString(IDAccount) });
		}

		return C;
	}

	/**
	 * Sends a reading straight to the server procedure with the current time and a NULL sixth
	 * argument. Error stays -1 when the reply is empty or contains Table rows, and becomes 1 only
	 * when a non-empty reply has no Table element.
	 */
	public long insertIndicationSOAP(int IDPlace, int Indication,
			int IDCounter, int IDOperator, int IDIndicationType) {
		long Error = -1;

		String D1 = (String) android.text.format.DateFormat.format(
				"dd.MM.yyyy kk:mm:ss", new Date());

		String sql = "exec MVI_InsertCounterIndicationFromAndroid " + IDPlace
				+ ", " + IDCounter + ", " + Indication + ", '" + D1 + "', "
				+ IDOperator + ", " + "NULL" + ", " + IDIndicationType;

		String result = DBAndroidActivity.RunQuery(sql);

		if (result != "") {
			Document doc = XMLfunctions.XMLfromString(result);
			NodeList nodes = doc.getElementsByTagName("Table");
			if (nodes == null || nodes.getLength() == 0) {
				Error = 1;
			}
		}
		return Error;
	}

	/**
	 * Removes a reading only while it is still unsent, and also lowers
	 * DBAndroidActivity.CountIndications by one. Returns the number of rows removed.
	 */
	public long deleteIndication(int IDCounterIndication) {
		DBAndroidActivity.CountIndications--;
		return db.delete(TABLE_CounterIndications,
				"IDCounterIndication = ? and Exported = 0",
				new String[] { Integer.toString(IDCounterIndication) });
	}

	/**
	 * Finds a reading by its content instead of its id: the removal date arrives day first and is
	 * rewritten in the stored year-first layout before matching. If it does not parse, it is
	 * matched unchanged. The shared counter is lowered by one, as in deleteIndication.
	 */
	public long deleteIndicationFull(int IDCounterIndication,
			String IDPlace, String Indication, String IDCounter, String IDIndicationType, String DateOfRemoval) {
		DBAndroidActivity.CountIndications--;
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy kk:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        
        try{
        	Date D = sdf.parse(DateOfRemoval);
        	DateOfRemoval = sdf1.format(D);
        } catch (Exception ex) {
        }
		return db.delete(TABLE_CounterIndications,
				"IDPlace = ? and Indication = ? and IDCounter = ? and IDIndicationType = ? and DateOfRemoval = ?",
				new String[] { IDPlace, Indication, IDCounter, IDIndicationType, DateOfRemoval});
	}
	
	/**
	 * Asks the server procedure to delete a reading for an operator. Returns 1 when the reply is
	 * empty or has no Table element, and otherwise the Error value from the first Table element.
	 */
	public long deleteIndicationSOAP(int IDCounterIndication, int IDOperator) {
		long Error = 0;

		String sql = "exec LSM_DeleteIndication " + IDCounterIndication + ", "
				+ IDOperator;

		String result = DBAndroidActivity.RunQuery(sql);

		if (result != "") {
			Document doc = XMLfunctions.XMLfromString(result);
			NodeList nodes = doc.getElementsByTagName("Table");
			if (nodes == null || nodes.getLength() == 0) {
				Error = 1;
			} else {
				Error = Integer
						.parseInt(XMLfunctions.getValue(
								(Element) nodes.item(0), "Error"));
			}
		} else {
			Error = 1;
		}
		return Error;
	}

	/**
	 * Builds the detail query for one account; the D argument is not used. Locally it joins owner
	 * names, contract, street and location. It also derives payments, the last payment date,
	 * balance columns from history rows with IDAction 14, corrections, the first counter object
	 * and the latest disconnection. In SOAP mode it returns a server procedure call with the id
	 * inlined.
	 */
	public String getAccountAllDataSQL(int IDAccount, Date D) {
		String sql = null;

		if (!DBAndroidActivity.SOAP) {
			// FIO joins the name parts with single spaces plus any legal-person name and trims the
			// result; coalesce turns a null part into an empty string, so missing parts add
			// nothing. DisconnectionDate is the latest IDAction 3 connection record that is not
			// followed by an IDAction 2 record, by date and then by id.
			sql = "select A._id, P._id as IDPlace, L.Location, S.StreetName, A.House, A.Block, A.Flat,ltrim(rtrim(coalesce(PP.Name||' ', '') || coalesce(PP.Surname||' ', '') || coalesce(PP.Patronymic, '')||coalesce(LP.Name, ''))) as FIO,"
					+ "A.IsActive, RD.Seria as "
					+ "ContractSeria "
					+ ",RD.Number as "
					+ "ContractNumber"
					+ ", A.Frozen, A.Invest,round(ifnull((select ifnull(Sum(Pa.PaymentSum),0) from AndroidPayments Pa  where "
					+ "(Ifnull(Pa.NCReasonDigitCode,0) = 0)"
					+ " and (Pa.IDAccount=A._id) ),0),2) as PaymentSum, (select  Pa.InputDate from AndroidPayments  Pa where "
					+ "(Ifnull(Pa.NCReasonDigitCode,0) = 0)"
					+ " and (Pa.IDAccount=A._id) order by Pa.InputDate desc LIMIT 1) as InputDate, round(ifnull(SUM(H.Saldo_money), 0),2) as Saldo_money,  "
					+ "round(ifnull(SUM(H.Saldo_quantity), 0),2) as Saldo_quantity,"
					+ " round(ifnull(Sum(H.Increment_money),0),2) as Increment_money, (select  BO.IDObject from AndroidBoundaryObjects BO where BO.IDPlace=P._id  and exists (select IDCounter from AndroidCounters AC where AC.IDCounter=BO.IDObject) LIMIT 1)  as IDCounter, A.Account,"
					+ " ifnull((select sum(CorrectionSum) from AndroidCorrections Cor where Cor.IDPlace = P._id), 0.00) as CorrectionSum,"
					+ " (select  PC1.ConectionDate  from AndroidPlacesConnections PC1 "
					+ "		where "
					+ "		PC1.IDPlace=P._id  "
					+ "		and PC1.IDAction=3 "
					+ "		and "
					+ "		not exists "
					+ "		( "
					+ "		select  PC2.ConectionDate from AndroidPlacesConnections PC2 "
					+ "		where PC2.IDPlace=P._id "
					+ "		and PC2.IDAction=2 "
					+ "		and (((PC2.ConectionDate=PC1.ConectionDate and PC2.IDPlaceConection >PC1.IDPlaceConection)) "
					+ "		or (PC2.ConectionDate>PC1.ConectionDate)) "
					+ "		LIMIT 1 "
					+ "		) "
					+ "		order by ConectionDate desc, IDPlaceConection desc "
					+ "		LIMIT 1) as DisconnectionDate, Con.Date_Contract,"
					+ " (select BO.IDObject from AndroidBoundaryObjects BO join AndroidListOfObjects LO on LO.IDObject=BO.IDObject where BO.IDPlace = P._id and LO.IDTypeObject in (4,5,6,7, 8) LIMIT 1) as IDHeatObject , H.SaldoFrom as SaldoFrom ";

			// ObhodFrom is read from history only with IndGPS on; otherwise a NULL column keeps
			// the same column list for whoever reads the cursor.
			if (DBAndroidActivity.IndGPS) {
				sql = sql + ", H.ObhodFrom as ObhodFrom ";
			} else {
				sql = sql + ", NULL as ObhodFrom ";
			}
			sql = sql
					+ ", ifnull(P.Area,0) as Area, ifnull(P.NrFlats,0) as NrFlats ";
			// The history join yields one row per history entry; the group by folds those back
			// into one row per account, place and owner, summing the balance columns.
			sql = sql
					+ " from AndroidAccounts A "
					+ "left  join AndroidPlaces P on (P.IDAccount = A._id) "
					+ "join AndroidOwners O on O.IDAccount = A._id "
					+ "join AndroidPersons Pe on Pe.IDPerson = O.IDPerson "
					+ "left join AndroidPhysicalPersons PP on PP.IDPerson=O.IDPerson "
					+ "left join AndroidLegalPersons LP on LP.IDPerson=O.IDPerson "
					+ "left join AndroidContracts Con on (Con.IDPlace = P._id)  and (Con.Status<>0) and (Con.IDTypeContract=1) "
					+ "left join AndroidRequisiteDocument RD on (Con.IDContractNumber = RD.IDDocument) "
					+ "left join AndroidHistory H on (A._id = H.IDAccount) and (H.IDAction=14) "
					+ "left join AndroidStreets S on (S._id=A.IDStreet) "
					+ "left join AndroidLocations L  on (L._id=A.IDLocation) "
					+ "where A._id=? "
			        + "group by A._id, A.Account, O.IDPerson, Pe.IDTypePerson, P._id, L.Location, S.StreetName, A.House, A.Block, A.Flat, "
			        + "LP.Name, PP.Name, PP.Surname, PP.Patronymic, A.IsActive, A.Frozen, A.Invest, RD.Seria ,RD.Number";
		} else {
			sql = "exec MVI_GetAccoutAllDataAndroid " + IDAccount;
		}
		return sql;
	}

	/**
	 * Binds the account id to the single placeholder in the local query text.
	 */
	public Cursor getAccountAllData(int IDAccount, Date D) {
		Cursor C = null;

		String sql = getAccountAllDataSQL(IDAccount, D);
		C = db.rawQuery(sql, new String[] { Integer.toString(IDAccount) });
		return C;
	}

	/**
	 * Lists workers of company 1 sorted by name; the two variants differ only in the table they
	 * read.
	 */
	public String getWorkersSQL() {
		String sql = null;

		if (!DBAndroidActivity.SOAP) {
			sql = "select W.IDWorker as _id, W.Worker from AndroidWorkers W where W.IDCompany=1 order by W.Worker";
		} else {
			sql = "select W.IDWorker as _id, W.Worker from Workers W where W.IDCompany=1 order by W.Worker";
		}
		return sql;
	}

	/**
	 * Runs only the local query; in SOAP mode the cursor is null.
	 */
	public Cursor getWorkers() {
		Cursor C = null;

		String sql = getWorkersSQL();

		if (!DBAndroidActivity.SOAP) {
			C = db.rawQuery(sql, new String[] {});
		}
		return C;
	}

	/**
	 * Finds the reason text of a history row with IDAction 3 on the given operation date. The
	 * local text uses placeholders that getDisconnectionReason binds in account, date order; the
	 * server text inlines both values.
	 */
	public String getDisconnectionReasonSQL(int IDAccount, String D) {
		String sql = null;

		if (!DBAndroidActivity.SOAP) {
			sql = " select ActionReason from AndroidHistory HA1 "
					+ "			join AndroidActionReasons _AcR on _AcR.IDActionReason=HA1.IDReason "
					+ "			where HA1.IDAction=3 and HA1.IDAccount = ? "
					+ "			and HA1.OperationDate=? LIMIT 1";
		} else {
			sql = " select top 1 ActionReason from History HA1 "
					+ "			join ActionReasons _AcR on _AcR.IDActionReason=HA1.IDReason "
					+ "			where HA1.IDAction=3 and HA1.IDAccount = "
					+ IDAccount + "" + "			and HA1.OperationDate='" + quoteLiteral(D)
					+ "'";
		}
		return sql;
	}

	public Cursor getDisconnectionReason(int IDAccount, String D) {
		Cursor C = null;

		String sql = getDisconnectionReasonSQL(IDAccount, D);

		C = db.rawQuery(sql, new String[] { Integer.toString(IDAccount),
				D });
		return C;
	}

	/**
	 * Clears every recorded attempt for a place, on all days, and returns the number of rows
	 * removed.
	 */
	public long deleteIndicationCounts(int IDPlace) {
		return db.delete("IndicationCounts", "IDPlace = ? ",
				new String[] { Integer.toString(IDPlace) });
	}

	/**
	 * Sums Counts for one place on one calendar day. strftime returns zero-padded text, so each
	 * part is cast to int to match the unpadded numbers bound by getIndicationsCount. Returns an
	 * empty string in SOAP mode.
	 */
	public String getIndicationsCountsDataSQL(int IDPlace) {
		String sql = "";

		if (!DBAndroidActivity.SOAP) {
			sql = " select ifnull(sum(Counts),0) as Counts "
					+ "from IndicationCounts "
					+ "where IDPlace = ? "
					+ "and cast(strftime('%d', DateOfEvent) as int) = ? "
					+ "and cast(strftime('%m', DateOfEvent) as int) = ? "
					+ "and cast(strftime('%Y', DateOfEvent) as int)= ?";
		}
		return sql;
	}

	/**
	 * Date.getYear counts from 1900 and getMonth from 0, so 1900 and 1 are added to line up with
	 * strftime's %Y and %m. The sum query always returns one row, holding 0 when nothing matches.
	 */
	public int getIndicationsCount(int IDPlace) {

		String sql = getIndicationsCountsDataSQL(IDPlace);
		Date D = new Date();

		int Y = D.getYear() + 1900;
		int M = D.getMonth() + 1;
		int Da = D.getDate();
		
		Cursor C = db.rawQuery(sql, new String[] {Integer.toString(IDPlace), Integer.toString(Da), Integer.toString(M), Integer.toString(Y) });
		
		C.moveToFirst();
		int Count = C.getInt(0);
		C.close();
		return Count;
	}

	/**
	 * Records Counts attempts for a place at the current time; getIndicationsCount adds these up
	 * per day.
	 */
	public long InsertAttemps(int IDPlace, int Counts) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("IDPlace", IDPlace);
		initialValues.put("Counts", Counts);
		initialValues.put(
				"DateOfEvent",
				(String) android.text.format.DateFormat.format(
						"yyyy-MM-dd kk:mm:ss", new Date()));
		return db.insert("IndicationCounts", null, initialValues);
	}

	/**
	 * Brings an existing file up to the layout the reading code needs: a view linking places to
	 * collective counters by address, the IndicationCounts table with its place index, and a
	 * Counts column on readings. All steps share one try block, so the first statement that throws
	 * ends the sequence and its exception is dropped.
	 */
	public void CreateTableIndicationCounts() {
		try {
			// Clearing PostDate on unsent readings without a place lets getIndicationsData, which
			// requires PostDate to be null, select them.
			String sql = "UPDATE AndroidCounterIndications set PostDate=null where Exported = 0 and IDPlace is null;";
			db.execSQL(sql);

			// An address row matches a place on street, while house, block and entrance are
			// compared only when the address row sets them, because a null column on that row
			// falls back to the place's own value.
			sql = "CREATE VIEW [AccountsColCounters] AS "
					+ "SELECT  p.[IDAccount], _id as [IDPlace] , IDObject "
					+ " FROM "
					+ "          AndroidPlaces AS p "
					+ " join    AndroidAdresesByColCounters ACC  "
					+ " where ACC.IDStreet=P.IDStreet and ifnull(ACC.House,ifnull(P.House,''))=ifnull(P.House,'') "
					+ "and     ifnull(ACC.Block, ifnull(P.Block,-1))=ifnull(P.Block,-1)"
					+ " and ifnull(ACC.Entrance, ifnull(P.Entrance, -1)) = ifnull(P.Entrance,-1);";

			db.execSQL(sql);

			sql = "CREATE TABLE if not exists [IndicationCounts] ("
					+ "  [IDIndicationCounter] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
					+ "  [IDPlace] INTEGER,  "
					+ " [DateOfEvent] DATETIME, "
					+ " [Counts] INTEGER"
					+ ");  ";
			db.execSQL(sql);
			sql = " CREATE INDEX  if not exists  [Counts_IDPlace] ON [IndicationCounts] ([IDPlace]); ";
			db.execSQL(sql);

			sql = "ALTER TABLE AndroidCounterIndications ADD Counts INTEGER;";
			db.execSQL(sql);

		} catch (Exception e) {
		}

	}

	/**
	 * Returns the latest reading of one counter, by removal date and then by id, with its serial,
	 * type names and the newest seal that is neither removed nor marked defective. The local text
	 * binds the counter id; the server text inlines it.
	 */
	public String getIndicationsDataSQL(int IDCounter) {
		String sql = null;

		if (!DBAndroidActivity.SOAP) {
			sql = "select C.Serial,CI.Indication, CI.DateOfRemoval, IT.IndicationType, "
					+ "(select  SealNumber from AndroidSeals S "
					+ " where S.IDObject=CI.IDCounter "
					+ " and RemoveDate is null and DefectDate is null "
					+ " order by idseal desc LIMIT 1 ) as SealNumber, "
					+ " TC.TypeCounter, CI.IDCounterIndication, "
					+ "CI.IDIndicationType, CI.IDOperator, CI.Exported, CI.IDCounter, LO.LastReviewDate "
					+ "from AndroidCounterIndications CI "
					+ "join AndroidCounters C on C.[IDCounter]=CI.IDCounter "
					+ "join AndroidTypeCounters TC on TC.[IDTypeCounter] =C.[IDTypeCounter] "
					+ "join AndroidIndicationTypes IT on IT.[IDIndicationType]=CI.IDIndicationType "
					+ "left join AndroidListOfObjects LO on LO.[IDObject]=C.IDCounter "
					+ "where IDCounterIndication in (select CI.IDCounterIndication from AndroidCounterIndications CI where CI.IDCounter=? order by CI.DateOfRemoval desc, IDCounterIndication desc LIMIT 1) ";
		} else {
			sql = "select C.Serial,CI.Indication, convert(varchar(20), CI.DateOfRemoval, 20) as DateOfRemoval, IT.IndicationType, "
					+ "(select  top 1 SealNumber from Seals S "
					+ " where S.IDObject=CI.IDCounter "
					+ " and RemoveDate is null and DefectDate is null "
					+ " order by idseal desc) as SealNumber, "
					+ " TC.TypeCounter, CI.IDCounterIndication, "
					+ "CI.IDIndicationType, CI.IDOperator from CounterIndications CI "
					+ "join Counters C on C.[IDCounter]=CI.IDCounter "
					+ "join TypeCounters TC on TC.[IDTypeCounter] =C.[IDTypeCounter] "
					+ "join IndicationTypes IT on IT.[IDIndicationType]=CI.IDIndicationType "
					+ "where IDCounterIndication in (select top 1 CI.IDCounterIndication from CounterIndications CI where CI.IDCounter="
					+ IDCounter + " order by CI.DateOfRemoval desc, IDCounterIndication desc) ";
		}
		return sql;
	}

	/**
	 * Binds the counter id to the local placeholder; the SOAP-mode text carries the id inline.
	 */
	public Cursor getIndicationsData(int IDCounter) {
		Cursor C = null;

		String sql = getIndicationsDataSQL(IDCounter);

		C = db.rawQuery(sql, new String[] { Integer.toString(IDCounter) });
		return C;
	}

	/**
	 * Branch operator 6 sees branches 9 to 13; any other operator sees only the branch stored by
	 * get_operator. Both lists are sorted by name.
	 */
	public Cursor getBranches() {
		String table = TABLE_BRANCHES;
		String columns[] = { "_id", "Branch" };

		Cursor C;
		if (DBAndroidActivity.IDBranchOperator == 6) {
			String where = "(_id>=9) and (_id<=13)";
			C = db.query(table, columns, where, null, null, null, "Branch ASC",
					null);
		} else {
			String where = "(_id=" + DBAndroidActivity.IDBranchOperator + ") ";
			C = db.query(table, columns, where, null, null, null, "Branch ASC",
					null);
		}

		return C;
	}

	/**
	 * The branch id is inlined as a number; the locations come back sorted by name.
	 */
	public Cursor getLocations(int IDBranch) {
		String table = TABLE_LOCATIONS;
		String columns[] = { "_id", "Location" };
		String where = "IDBranch=" + IDBranch;

		return db.query(table, columns, where, null, null, null,
				"Location ASC", null);
	}

	/**
	 * Returns only the ids of photos still marked Exported = 0.
	 */
	public Cursor getNotExportedPhoto() {
		String table = "AndroidPhotos";
		String columns[] = { "IDPhoto" };
		String where = "Exported=0";

		return db.query(table, columns, where, null, null, null, null, null);
	}

	public Cursor getNotesAccount(int IDAccount) {
		String table = TABLE_ACCOUNTS;
		String columns[] = { "_id", "Notes" };
		String where = "_id = " + IDAccount;
		return db.query(table, columns, where, null, null, null, null, null);
	}

	/**
	 * Returns a location's streets in table order, with no sorting.
	 */
	public Cursor getStreets(int IDLocation) {
		String table = TABLE_STREETS;
		String columns[] = { "_id", "StreetName" };
		String where = "IDLocation=" + IDLocation;

		return db.query(table, columns, where, null, null, null, null, null);
	}

	/**
	 * Marks rows as sent after an export with the conditions exportData used to copy them:
	 * readings and track points only when ExportAll is set, photos only while the Wi-Fi supplicant
	 * state is COMPLETED. Photos are marked by the connection state at the time of this call. An
	 * SQL error is logged and the remaining statements are skipped.
	 */
	public void UpdateExportedData() {
		String sql = null;
		try {
			if (ExportAll == true) {
				sql = "update AndroidCounterIndications set Exported = 1 where PostDate is null and IDIndicationType in (13, 14, 15) and Exported = 0; ";
				db.execSQL(sql);
			}
			if (DBAndroidActivity.isConnected() == SupplicantState.COMPLETED) {
				sql = "update AndroidPhotos set Exported = 1 where Exported = 0; ";
				db.execSQL(sql);
			}
			if (ExportAll == true) {
				sql = "update AndroidTrackInfo set Exported = 1 where Exported = 0; ";
				db.execSQL(sql);
			}
		} catch (SQLException e) {
			Log.println(0, "SQLException: " + e.toString(), sql);
		}
	}

	/**
	 * Copies unsent data into the attached export file. Each import table there is emptied first,
	 * then refilled with readings and track points when ExportAll is set, and with photos when
	 * Wi-Fi is connected. Returns false when an indication send or another export is running, or
	 * when any statement fails; source rows stay unsent until UpdateExportedData marks them.
	 */
	public boolean exportData() {
		boolean Success = true;
		String sql = null;

		if (!TransferInd && !export) {
			export = true;

			try {

				// ATTACH takes the path as a quoted literal; every target table below is prefixed
				// with the my_db alias, which must be detached before the next export can attach
				// it again.
				sql = "ATTACH DATABASE '" + dbfile_export + "' AS my_db;";
				db.execSQL(sql);

				sql = "delete from my_db.AndroidImportCounterIndications;";
				db.execSQL(sql);
				if (ExportAll == true) {
					sql = "insert into my_db.AndroidImportCounterIndications(IDCounter,DateOfRemoval,Indication, IDPlace, IDIndicationType, IDOperator) "
							+ "select  IDCounter,DateOfRemoval,Indication, IDPlace, IDIndicationType, IDOperator "
							+ " from [AndroidCounterIndications] "
							+ "where PostDate is null and IDIndicationType IN (13, 14, 15) and Exported = 0; ";
					db.execSQL(sql);
				}
				sql = "delete from my_db.AndroidImportTrackInfo;";
				db.execSQL(sql);

				if (ExportAll == true) {
					sql = "insert into my_db.AndroidImportTrackInfo(Lat, Lon, DateOfEvent, IDWorker, NRSAT, NRCOUNTS) "
							+ "select " + " Lat, Lon, DateOfEvent, IDWorker, NRSAT, NRCOUNTS "
							+ " from [AndroidTrackInfo] where Exported = 0";
					db.execSQL(sql);
				}

				sql = "delete from my_db.AndroidImportPhotos;";
				db.execSQL(sql);
				if (DBAndroidActivity.isConnected() == SupplicantState.COMPLETED) {
					sql = "insert into my_db.AndroidImportPhotos(IDAccount, Photo, DateOfEvent, Lat, Lon, IDWorker) "
							+ "select " + " IDAccount, Photo, DateOfEvent, Lat, Lon, IDWorker from [AndroidPhotos]"
							+ " where Exported = 0";
					db.execSQL(sql);
				}

				sql = "detach DATABASE my_db;";
				db.execSQL(sql);
				export = false;
			} catch (SQLException e) {
				Log.println(0, "SQLException: " + e.toString(), sql);
				// The detach is retried after a failure so the alias is released, and the export
				// flag is cleared so a later call can run.
				try {
					db.execSQL("detach DATABASE my_db;");
				} catch (SQLException e1) {
				}
				export = false;
				Success = false;
			}
		} else {
			Success = false;
		}
		return Success;
	}

	/**
	 * Refreshes reference and history tables from the attached import file. With NewTransfer off
	 * each table is emptied and reloaded in full; with it on, local rows missing from the import
	 * are deleted and import rows missing locally are inserted, matched by id. Returns true only
	 * when every statement ran, and false when busy or after any SQL error. The elapsed seconds
	 * are printed to standard output.
	 */
	public boolean importPayments() {
		boolean Success = false;
		String sql = "";
		Boolean result = true;
			
		if (!TransferInd && !importdb) {
			importdb = true;

			Date D1 = new Date();
			System.out.println("Begin import - " + D1);

			try {

				sql = "ATTACH DATABASE '" + dbfile_import + "' AS my_db1; ";
				db.execSQL(sql);
				// Counters, boundary objects, inspector addresses and readings are refreshed only
				// when ImportIndications is set.
				if (ImportIndications == true) {
			
					Log.d(TAG, "Удаление AndroidCounters");
					if (DBAndroidActivity.NewTransfer == false) {
						sql = "delete from AndroidCounters;";
						db.execSQL(sql);
					} else {
						// Sync mode keeps local counters that also appear in the import and
						// removes the others; the insert below then adds only ids not yet present,
						// so rows already held keep their local values.
						sql = "delete from AndroidCounters where not exists (select AC1.IDCounter from my_db1.AndroidCounters AC1 where AC1.IDCounter=AndroidCounters.IDCounter)";
						db.execSQL(sql);
					}
					Log.d(TAG, "Вставка в AndroidCounters");
					if (DBAndroidActivity.NewTransfer == false) {
						sql = "insert into AndroidCounters ([IDCounter],[IDTypeCounter] ,[Serial] ,[DateOfFabrication]   "
								+ ",[OldPublicCounterID] ,[Certificate]   ,[IDDestinationCounter]) "
								+ "SELECT  [IDCounter],[IDTypeCounter] ,[Serial] ,[DateOfFabrication]   ,"
								+ "[OldPublicCounterID] ,[Certificate]   ,[IDDestinationCounter]    FROM my_db1.AndroidCounters;";
						db.execSQL(sql);
					} else {
						sql = "insert into AndroidCounters ([IDCounter],[IDTypeCounter] ,[Serial] ,[DateOfFabrication]   "
								+ ",[OldPublicCounterID] ,[Certificate]   ,[IDDestinationCounter]) "
								+ "SELECT  [IDCounter],[IDTypeCounter] ,[Serial] ,[DateOfFabrication]   ,"
								+ "[OldPublicCounterID] ,[Certificate]   ,[IDDestinationCounter]    FROM my_db1.AndroidCounters AC1 where  not exists (select IDCounter from AndroidCounters AC where AC.IDCounter=AC1.IDCounter)";
						db.execSQL(sql);
					}

					Log.d(TAG, "Удаление AndroidBoundaryObjects");
					if (DBAndroidActivity.NewTransfer == false) {
						sql = "delete from AndroidBoundaryObjects;";
						db.execSQL(sql);
					} else {
						sql = "delete from AndroidBoundaryObjects where not exists (select AC1.IDBoundaryObject from my_db1.AndroidBoundaryObjects AC1 where AC1.IDBoundaryObject=AndroidBoundaryObjects.IDBoundaryObject)";
						db.execSQL(sql);
					}
					Log.d(TAG, "Вставка в AndroidBoundaryObjects");
					if (DBAndroidActivity.NewTransfer == false) {
						sql = "insert into AndroidBoundaryObjects ([IDBoundaryObject],[IDPlace] ,[IDObject] ,[IDObjectPlace]) "
								+ "SELECT  [IDBoundaryObject],[IDPlace] ,[IDObject] ,[IDObjectPlace]    FROM my_db1.AndroidBoundaryObjects;";
						db.execSQL(sql);
					} else {
						sql = "insert into AndroidBoundaryObjects ([IDBoundaryObject],[IDPlace] ,[IDObject] ,[IDObjectPlace]) "
								+ "SELECT  [IDBoundaryObject],[IDPlace] ,[IDObject] ,[IDObjectPlace]    FROM my_db1.AndroidBoundaryObjects AC1 where  not exists (select IDBoundaryObject from AndroidBoundaryObjects AC where AC.IDBoundaryObject=AC1.IDBoundaryObject)";
						db.execSQL(sql);
					}

					Log.d(TAG, "Удаление AndroidInspectorAddress");
					// Inspector addresses are fully replaced in both modes, since the two branches
					// run the same statements.
					if (DBAndroidActivity.NewTransfer == false) {
						sql = "delete from AndroidInspectorAddress;";
						db.execSQL(sql);
					} else {
						sql = "delete from AndroidInspectorAddress;";
						db.execSQL(sql);
					}
					Log.d(TAG, "Вставка в AndroidInspectorAddress");
					if (DBAndroidActivity.NewTransfer == false) {
						sql = "insert into AndroidInspectorAddress ([IDInspectorAddress],[IDWorker] ,[IDLocation] ,[IDStreet], [House], [Block], [Entrance]) "
								+ "SELECT  [IDInspectorAddress],[IDWorker] ,[IDLocation] ,[IDStreet], [House], [Block], [Entrance]    FROM my_db1.AndroidInspectorAddress;";
						db.execSQL(sql);
					} else {
						sql = "insert into AndroidInspectorAddress ([IDInspectorAddress],[IDWorker] ,[IDLocation] ,[IDStreet], [House], [Block], [Entrance]) "
								+ "SELECT  [IDInspectorAddress],[IDWorker] ,[IDLocation] ,[IDStreet], [House], [Block], [Entrance]    FROM my_db1.AndroidInspectorAddress;";
						db.execSQL(sql);
					}

					Log.d(TAG, "Удаление AndroidCounterIndications");
					if (DBAndroidActivity.NewTransfer == false) {
						// Only readings already sent (Exported = 1) are deleted, so readings taken
						// on the device and not yet sent survive the import in either mode.
						sql = "delete from AndroidCounterIndications where (Exported = 1);";
						db.execSQL(sql);
					} else {
						// Readings are matched on counter, value, quantity, place, type and
						// removal date taken together rather than on an id.
						sql = "delete from AndroidCounterIndications where (Exported = 1) and not exists (select AC1.IDCounterIndication from my_db1.AndroidCounterIndications AC1 where AC1.IDCounter=AndroidCounterIndications.IDCounter and AC1.Indication=AndroidCounterIndications.Indication and AC1.Quantity=AndroidCounterIndications.Quantity and AC1.IDPlace=AndroidCounterIndications.IDPlace" + "  and AC1.IDIndicationType=AndroidCounterIndications.IDIndicationType and AC1.DateOfRemoval=AndroidCounterIndications.DateOfRemoval)";
						db.execSQL(sql);
					}

					Log.d(TAG, "Вставка в AndroidCounterIndications");
					if (DBAndroidActivity.NewTransfer == false) {
						// Imported readings are stored with Exported = 1, so neither the
						// row-by-row send nor exportData picks them up.
						sql = "insert into AndroidCounterIndications ( IDCounter, DateOfRemoval, Indication, Quantity, IDPlace, IDIndicationType, IDOperator, PostDate, IDPayment, IDControlor, Exported ) "
								+ "SELECT  IDCounter, DateOfRemoval, Indication, Quantity, IDPlace, IDIndicationType, IDOperator, PostDate, IDPayment, IDControlor, 1 as Exported    FROM my_db1.AndroidCounterIndications; ";
						db.execSQL(sql);
					} else {
						sql = "insert into AndroidCounterIndications ( IDCounter, DateOfRemoval, Indication, Quantity, IDPlace, IDIndicationType, IDOperator, PostDate, IDPayment, IDControlor, Exported ) "
								+ "SELECT  IDCounter, DateOfRemoval, Indication, Quantity, IDPlace, IDIndicationType, IDOperator, PostDate, IDPayment, IDControlor, 1 as Exported    FROM my_db1.AndroidCounterIndications AC1 "
								+ " where not exists (select AC.IDCounterIndication from AndroidCounterIndications AC where AC1.IDCounter=AC.IDCounter and AC1.Indication=AC.Indication and AC1.Quantity=AC.Quantity and AC1.IDPlace=AC.IDPlace"
								+ "  and AC1.IDIndicationType=AC.IDIndicationType and AC1.DateOfRemoval=AC.DateOfRemoval )";
						db.execSQL(sql);
					}
				}

				// Payments and corrections are imported on every run, outside the
				// ImportIndications block.
				if (DBAndroidActivity.NewTransfer == false) {
					Log.d(TAG, "Удаление AndroidPayments");
					sql = "delete from AndroidPayments; ";
					db.execSQL(sql);
					Log.d(TAG, "Вставка в AndroidPayments");
					sql = "insert into AndroidPayments ([IDPayment] ,[IDPack]   ,[IDAccount]  "
							+ ",[IDPaymentType] ,[PaymentSum]   ,[IDAgency]    ,[InputDate] ,"
							+ "[CashDep],[Operator] ,[Notes] ,[Closed],[ClosingPeriodID] ,[Reason]  ,"
							+ "[NCReasonDigitCode]  ,[RegistrationTime] ,[IDOrganization] ,[IDBranch] ,[Agency]  ,[EndIndic] ,"
							+ "[IDPayFile] ,[IsCounter] ,[IDCounter]  ,[Account] ,[IDEPTempFileContent] ,[ExpDate] ,[IsLess] ,[FILIALA] ,[FISC_COD]) "
							+ "SELECT [IDPayment] ,[IDPack]   ,[IDAccount]  ,"
							+ "[IDPaymentType] ,[PaymentSum]   ,[IDAgency]    ,[InputDate] ,"
							+ "[CashDep],[Operator] ,[Notes] ,[Closed],[ClosingPeriodID] ,[Reason]  ,[NCReasonDigitCode]  ,[RegistrationTime] ,"
							+ "[IDOrganization] ,[IDBranch] ,[Agency]  ,[EndIndic] ,[IDPayFile] ,"
							+ "[IsCounter] ,[IDCounter]  ,[Account] ,[IDEPTempFileContent] ,[ExpDate] ,[IsLess] ,[FILIALA] ,[FISC_COD]  "
							+ "FROM my_db1.AndroidPayments; ";
					db.execSQL(sql);
				} else {
					Log.d(TAG, "Удаление AndroidPayments");
					sql = "delete from AndroidPayments where not exists (select AC1.IDPayment from my_db1.AndroidPayments AC1 where AC1.IDPayment=AndroidPayments.IDPayment)";
					db.execSQL(sql);
					Log.d(TAG, "Вставка в AndroidPayments");
					sql = "insert into AndroidPayments ([IDPayment] ,[IDPack]   ,[IDAccount]  "
							+ ",[IDPaymentType] ,[PaymentSum]   ,[IDAgency]    ,[InputDate] ,"
							+ "[CashDep],[Operator] ,[Notes] ,[Closed],[ClosingPeriodID] ,[Reason]  ,"
							+ "[NCReasonDigitCode]  ,[RegistrationTime] ,[IDOrganization] ,[IDBranch] ,[Agency]  ,[EndIndic] ,"
							+ "[IDPayFile] ,[IsCounter] ,[IDCounter]  ,[Account] ,[IDEPTempFileContent] ,[ExpDate] ,[IsLess] ,[FILIALA] ,[FISC_COD]) "
							+ "SELECT [IDPayment] ,[IDPack]   ,[IDAccount]  ,"
							+ "[IDPaymentType] ,[PaymentSum]   ,[IDAgency]    ,[InputDate] ,"
							+ "[CashDep],[Operator] ,[Notes] ,[Closed],[ClosingPeriodID] ,[Reason]  ,[NCReasonDigitCode]  ,[RegistrationTime] ,"
							+ "[IDOrganization] ,[IDBranch] ,[Agency]  ,[EndIndic] ,[IDPayFile] ,"
							+ "[IsCounter] ,[IDCounter]  ,[Account] ,[IDEPTempFileContent] ,[ExpDate] ,[IsLess] ,[FILIALA] ,[FISC_COD]  "
							+ "FROM my_db1.AndroidPayments AC1 where  not exists (select IDPayment from AndroidPayments AC where AC.IDPayment=AC1.IDPayment)";
					db.execSQL(sql);
				}

				if (DBAndroidActivity.NewTransfer == false) {
					Log.d(TAG, "Удаление из AndroidCorrections");
					sql = "delete from AndroidCorrections;";
					db.execSQL(sql);
					Log.d(TAG, "Вставка в AndroidCorrections");
					sql = "insert into AndroidCorrections ([IDCorrection], [IDCounter] ,[DateFrom] ,"
							+ "[DateTill] ,[CorrectionDate] ,[IDPlace] ,[IDCorrectionReason]  ,[CorrectionSum]  ,[CorrectionKub]  ,[IDPrice]  ,"
							+ "[IDReceipt] ,[IDTypeCalculation]  ,[IDTypeCorrection]    ,"
							+ "[Notes]  ,[IDOperator]    ,[DateOfEvent]  ,[IDCompensatie] ) "
							+ "SELECT [IDCorrection], [IDCounter] ,[DateFrom] ,[DateTill] ,[CorrectionDate] ,[IDPlace] ,"
							+ "[IDCorrectionReason]  ,[CorrectionSum]  ,[CorrectionKub]  ,[IDPrice]  ,"
							+ "[IDReceipt]  ,[IDTypeCalculation]  ,[IDTypeCorrection]    ,"
							+ "[Notes]  ,[IDOperator]    ,[DateOfEvent]  ,[IDCompensatie]   "
							+ "FROM my_db1.AndroidCorrections; ";
					db.execSQL(sql);
				} else {
					Log.d(TAG, "Удаление из AndroidCorrections");
					sql = "delete from AndroidCorrections where not exists (select AC1.IDCorrection from my_db1.AndroidCorrections AC1 where AC1.IDCorrection=AndroidCorrections.IDCorrection);";
					db.execSQL(sql);

					Log.d(TAG, "Вставка в AndroidCorrections");
					sql = "insert into AndroidCorrections ([IDCorrection], [IDCounter] ,[DateFrom] ,"
							+ "[DateTill] ,[CorrectionDate] ,[IDPlace] ,[IDCorrectionReason]  ,[CorrectionSum]  ,[CorrectionKub]  ,[IDPrice]  ,"
							+ "[IDReceipt] ,[IDTypeCalculation]  ,[IDTypeCorrection]    ,"
							+ "[Notes]  ,[IDOperator]    ,[DateOfEvent]  ,[IDCompensatie] ) "
							+ "SELECT [IDCorrection], [IDCounter] ,[DateFrom] ,[DateTill] ,[CorrectionDate] ,[IDPlace] ,"
							+ "[IDCorrectionReason]  ,[CorrectionSum]  ,[CorrectionKub]  ,[IDPrice]  ,"
							+ "[IDReceipt]  ,[IDTypeCalculation]  ,[IDTypeCorrection]    ,"
							+ "[Notes]  ,[IDOperator]    ,[DateOfEvent]  ,[IDCompensatie]   "
							+ "FROM my_db1.AndroidCorrections AC1 "
							+ "where not exists (select AC.IDCorrection from AndroidCorrections AC where AC.IDCorrection=AC1.IDCorrection); ";
					db.execSQL(sql);
				}

				// The detach here runs on the success path; the catch block repeats it so the
				// alias is free for the next import.
				sql = "detach DATABASE my_db1;";
				db.execSQL(sql);
			} catch (SQLException e) {
				Log.println(0, "SQLException: " + e.toString(), sql);
				try {
					db.execSQL("detach DATABASE my_db1;");
				} catch (SQLException e1) {
				}
				// result becomes the return value after the timing output; importdb is cleared
				// whether or not a statement failed.
				result = false;
			}

			Date D2 = new Date();
			System.out.println("End import - " + D2);
			long diff = D2.getTime() - D1.getTime();
			long seconds = diff / 1000;
			System.out.println("Difference import - " + seconds);
			importdb = false;
			Success = result;
		}
		return Success;
	}

	/**
	 * Prefix match: the typed text is bound with a trailing %, so any % or _ it contains also act
	 * as LIKE wildcards.
	 */
	public Cursor getStreets(int IDLocation, String PartialName) {
		String table = TABLE_STREETS;
		String columns[] = { "_id", "StreetName" };
		String where = "IDLocation=" + IDLocation + " and StreetName like ?";

		return db.query(table, columns, where, new String[] { PartialName + "%" }, null, null, null, null);
	}

	/**
	 * dateTrack must match strftime's %d.%m.%Y output, with two-digit day and month and a
	 * four-digit year, or no rows come back; times are returned in the same day-first layout.
	 */
	public Cursor getTrack(String dateTrack) {
		String sql = "select IDTrackInfo, IDTrack, Lat, Lon, FirstRun, strftime('%d.%m.%Y %H:%M:%S', DateOfEvent) as DateOfEvent  from "
				+ "[AndroidTrackInfo] where strftime('%d.%m.%Y', DateOfEvent) = ?"
				+ " order by DateOfEvent";

		return db.rawQuery(sql, new String[] { dateTrack });
	}

	/**
	 * Uses the same day filter as getTrack; IDPhoto is renamed _id, the column name Android cursor
	 * adapters require.
	 */
	public Cursor getTrackPhotos(String dateTrack) {
		String sql = "select IDPhoto as _id, IDAccount, Photo, Lat, Lon  from [AndroidPhotos] where strftime('%d.%m.%Y', DateOfEvent) = ?"
				+ " order by DateOfEvent";

		return db.rawQuery(sql, new String[] { dateTrack });
	}

	/**
	 * Every street of every location, sorted by name.
	 */
	public Cursor getAllStreets() throws SQLException {
		String table = TABLE_STREETS;
		String columns[] = { "_id", "StreetName" };

		return db.query(table, columns, null, null, null, null,
				"StreetName ASC", null);
	}

	/**
	 * Null gives null. Calendar.add clamps the day when the target month is shorter, so moving the
	 * 31st back one month into a 30-day month gives the 30th. The result is a java.sql.Date for
	 * the same instant.
	 */
	public static java.sql.Date addMonths(Date date, int months) {
		java.sql.Date calculatedDate = null;
		if (date != null) {
			GregorianCalendar calendar = new GregorianCalendar();
			calendar.setTime(date);
			calendar.add(GregorianCalendar.MONTH, months);
			calculatedDate = new java.sql.Date(calendar.getTime().getTime());
		}
		return calculatedDate;
	}

	/**
	 * Builds the account list query from the search form. Locally it starts with house, flat, name
	 * or account number and seal filters, adds exactly one scope clause for location or street,
	 * then the optional reading, visit, contract, photo, debt, account type and zone filters, and
	 * orders by street and padded house and flat. D is the closing date and D1 one month earlier,
	 * both in the stored layout. In SOAP mode only the first nine values reach the server call.
	 */
	public String getAccountsSQL(int IDStreet, String House, String Flat,
			Boolean NoIndication, Boolean WithRest,
			Boolean NoAndroidIndication, int IDOperator, boolean WithState,
			boolean WithPart, boolean WithPhoto, boolean WithoutObhod,
			boolean WithoutContract, String FIO, String SealNumber) {
		String sql = null;

		if (!DBAndroidActivity.SOAP) {
			String Where = "";
			java.sql.Date calculatedDate = addMonths(
					DBAndroidActivity.ClosingDate, -1);
			String D = (String) android.text.format.DateFormat.format(
					"yyyy-MM-dd kk:mm:ss", DBAndroidActivity.ClosingDate);
			String D1 = (String) android.text.format.DateFormat.format(
					"yyyy-MM-dd kk:mm:ss", calculatedDate);

			// typed text goes into SQL literals, so quotes are doubled
			House = House.replace("'", "''");
			Flat = Flat.replace("'", "''");
			FIO = FIO.replace("'", "''");

			if (House.length() != 0)
				Where = "Upper(A.House) = '" + House + "'";

			if (Flat.length() != 0) {
				if (Where.length() == 0) {
					Where = "Upper(A.Flat) = '" + Flat + "'";
				} else {
					Where = Where + " and Upper(A.Flat) = '" + Flat + "'";
				}
			}

			// A FIO that parses as an int is matched exactly against the account number; anything
			// else becomes a substring search on the assembled owner name.
			if (FIO.length() != 0) {
				try {
					Integer.parseInt(FIO);
					if (Where.length() == 0) {
						Where = " (A.Account='" + FIO + "') ";
					} else {
						Where = Where + " and (A.Account='" + FIO + "') ";
					}
				} catch (NumberFormatException e) {
					if (Where.length() == 0) {
						Where = "(Upper(ltrim(rtrim(coalesce(PP.Name||' ', '') || coalesce(PP.Surname||' ', '') || coalesce(PP.Patronymic, '')||coalesce(LP.Name, '')))) like '%"
								+ FIO + "%') ";
					} else {
						Where = Where
								+ " and (Upper(ltrim(rtrim(coalesce(PP.Name||' ', '') || coalesce(PP.Surname||' ', '') || coalesce(PP.Patronymic, '')||coalesce(LP.Name, '')))) like '%"
								+ FIO + "%') ";
					}
				}
			}

			// A numeric seal number matches either text in the account notes or a seal whose
			// number equals it as an integer. A non-numeric one is cleared, so it neither filters
			// nor counts as given when the scope is chosen below.
			if (SealNumber.length() != 0) {
				try {
					Integer.parseInt(SealNumber);
					if (Where.length() == 0) {
						Where = " ((A.Notes like '%"
								+ SealNumber
								+ "%') or (A._id in (select idaccount from Androidplaces where _id in (select idplace from androidseals where cast(sealnumber as integer) = cast ('"
								+ SealNumber + "' as integer))))) ";
					} else {
						Where = Where
								+ " and ((A.Notes like '%"
								+ SealNumber
								+ "%') or (A._id in (select idaccount from Androidplaces where _id in (select idplace from androidseals where cast(sealnumber as integer) = cast ('"
								+ SealNumber + "' as integer))))) ";
					}
				} catch (NumberFormatException e) {
					SealNumber = "";
				}
			}

			// With no street, seal or name, accounts are limited to the current location unless
			// that location is 1, 30, 35 or 38 or zone mode is on. The second branch still limits
			// to the location when a photo filter, name, seal or zone outside those ids comes
			// without a street. All remaining cases filter by the given street id.
			if (IDStreet == 0 && SealNumber.length() == 0
					&& FIO.length() == 0
					&& DBAndroidActivity.idlocation != 1
					&& DBAndroidActivity.idlocation != 30
					&& DBAndroidActivity.idlocation != 35
					&& DBAndroidActivity.idlocation != 38
					&& !DBAndroidActivity.ZONE) {
				if (Where.length() == 0) {
					Where = "ASt.IDLocation=" + DBAndroidActivity.idlocation;
				} else {
					Where = "ASt.IDLocation=" + DBAndroidActivity.idlocation
							+ " and " + Where;
				}
			} else if ((IDStreet == 0 && DBAndroidActivity.WithPhoto)
					|| (IDStreet == 0 && FIO.length() != 0)
					|| (IDStreet == 0 && SealNumber.length() != 0)
					|| (IDStreet == 0 && DBAndroidActivity.ZONE
							&& DBAndroidActivity.idlocation != 1
							&& DBAndroidActivity.idlocation != 30
							&& DBAndroidActivity.idlocation != 35
							&& DBAndroidActivity.idlocation != 38)) {
				if (Where.length() == 0) {
					Where = "ASt.IDLocation=" + DBAndroidActivity.idlocation;
				} else {
					Where = "ASt.IDLocation=" + DBAndroidActivity.idlocation
							+ " and " + Where;
				}
			} else {
				if (Where.length() == 0) {
					Where = "A.IDStreet=" + IDStreet;
				} else {
					Where = "A.IDStreet=" + IDStreet + " and " + Where;
				}
			}

			// Where already holds the scope clause here, so the appended form applies: ifnull
			// turns a missing reading into -1, keeping accounts whose first place has no reading
			// of types 13, 14 or 15 by this operator on or after the closing date.
			if (NoAndroidIndication) {
				if (Where.length() == 0) {
					Where = "ifnull((select Indication from AndroidCounterIndications CI where CI.IDIndicationType IN (13, 14, 15) and CI.DateOfRemoval>='"
							+ D
							+ "' and CI.IDPlace = (select _id from AndroidPlaces P where P.IDAccount = A._id limit 1) LIMIT 1), -1)<>-1 ";
				} else {
					Where = Where
							+ " and "
							+ "ifnull((select Indication from AndroidCounterIndications CI where CI.IDIndicationType IN (13, 14, 15) and "
							+ "CI.DateOfRemoval>='" + D + "' and CI.IDOperator="
							+ IDOperator + " and " + "CI.IDPlace = "
							+ "(select _id from AndroidPlaces P where P.IDAccount = A._id limit 1) LIMIT 1), -1)=-1 ";
				}
			}

			// Same test without the type and operator limits: keeps accounts whose first place has
			// no reading at all on or after the closing date.
			if (NoIndication) {
				if (Where.length() == 0) {
					Where = "ifnull((select Indication from AndroidCounterIndications CI where CI.DateOfRemoval>='"
							+ D
							+ "' and CI.IDPlace = (select _id from AndroidPlaces P where P.IDAccount = A._id limit 1) LIMIT 1), -1)<>-1 ";
				} else {
					Where = Where
							+ " and "
							+ "ifnull((select Indication from AndroidCounterIndications CI where "
							+ "CI.DateOfRemoval>='" + D + "' and "
							+ "CI.IDPlace = "
							+ "(select _id from AndroidPlaces P where P.IDAccount = A._id limit 1) LIMIT 1), -1)=-1 ";
				}
			}

			// Keeps accounts with a history row whose ObhodFrom is on or after the closing date or
			// before the month preceding it; ifnull to 0 drops accounts without such a row.
			if (WithoutObhod) {
				if (Where.length() == 0) {
					Where = "ifnull((select ObhodFrom from AndroidHistory H where H.IDAccount=A._id and (H.ObhodFrom>='"
							+ D + "' or H.ObhodFrom<'" + D1
							+ "') LIMIT 1), 0)<>0";
				} else {
					Where = Where
							+ " and "
							+ "ifnull((select ObhodFrom from AndroidHistory H where H.IDAccount=A._id and "
							+ "(H.ObhodFrom>='" + D + "' or " + "H.ObhodFrom<'"
							+ D1 + "') LIMIT 1), 0)<>0";
				}
			}

			// Keeps accounts whose first place has no active contract of type 1, ignoring contract
			// numbers shared by more than ten contracts.
			if (WithoutContract) {
				if (Where.length() == 0) {
					Where = "ifnull((select Con.IDContract from AndroidContracts Con where  (Con.IDContractNumber not in (select idcontractnumber from AndroidContracts group by idcontractnumber having count(*)>10)) and ((Con.IDPlace = (select _id from AndroidPlaces P where P.IDAccount = A._id limit 1))  and (Con.Status<>0) and (Con.IDTypeContract=1))),0)=0 ";
				} else {
					Where = Where
							+ " and "
							+ "ifnull((select Con.IDContract from AndroidContracts Con where "
							+ " (Con.IDContractNumber not in (select idcontractnumber from AndroidContracts group by idcontractnumber having count(*)>10)) and "
							+ "((Con.IDPlace = (select _id from AndroidPlaces P where P.IDAccount = A._id limit 1))  and (Con.Status<>0) and (Con.IDTypeContract=1))),0)=0 ";
				}
			}

			if (WithPhoto) {
				if (Where.length() == 0) {
					Where = "ifnull((select IDPhoto from AndroidPhotos AP where  AP.IDAccount = A._id limit 1), 0) <> 0 ";
				} else {
					Where = Where + " and "
							+ "ifnull((select IDPhoto from AndroidPhotos AP where "
							+ " AP.IDAccount = A._id limit 1), 0) <> 0 ";
				}
			}

			// Debt test: history balances and increments plus corrections minus payments must
			// exceed 0.01, so 100.00 + 5.00 - 104.99 = 0.01 is not kept while a remainder of 0.02
			// is.
			if (WithRest) {
				if (Where.length() == 0) {
					Where = "\tifnull((select ifnull(sum(ifnull(H.Saldo_money,0.0)),0.0)+ifnull(sum(ifnull(H.Increment_money,0.0)),0.0) from AndroidHistory H"
							+ "\t\t\twhere H.IDAccount=A._id),0.0)+"
							+ "\t\t\tifnull((select sum(CorrectionSum) from AndroidCorrections Cor"
							+ "\t\t\twhere Cor.IDplace in (select _id from AndroidPlaces P where P.IDAccount=A._id)),0.0)-"
							+ "\t\t\tifnull((select sum(PaymentSum) from AndroidPayments Pa where Pa.IDAccount=A._id),0.0)>0.01";
				} else {
					Where = Where
							+ " and "
							+ "\tifnull((select ifnull(sum(ifnull(H.Saldo_money,0.0)),0.0)+ifnull(sum(ifnull(H.Increment_money,0.0)),0.0) from AndroidHistory H"
							+ "\t\t\twhere H.IDAccount=A._id),0.0)+"
							+ "\t\t\tifnull((select sum(CorrectionSum) from AndroidCorrections Cor"
							+ "\t\t\twhere Cor.IDplace in (select _id from AndroidPlaces P where P.IDAccount=A._id)),0.0)-"
							+ "\t\t\tifnull((select sum(PaymentSum) from AndroidPayments Pa where Pa.IDAccount=A._id),0.0)>0.01";
				}
			}

			// With neither flag set the list stays empty, and SQLite's in () matches no row, so
			// the query then returns nothing.
			String TypeAccount = "()";
			if (WithState && WithPart) {
				TypeAccount = "(1,2)";
			} else if (WithState) {
				TypeAccount = "(1)";
			} else if (WithPart) {
				TypeAccount = "(2)";
			}
			if (Where.length() == 0) {
				Where = "IDTypeAccount in " + TypeAccount;
			} else {
				Where = Where + " and IDTypeAccount in " + TypeAccount;
			}

			// In zone mode the account must lie at an address assigned to this operator; an
			// address row with a null house, block or entrance accepts any value, and a null on
			// the account accepts the row's value.
			if (DBAndroidActivity.ZONE) {
				if (Where.length() == 0) {
					Where = " exists (select IA.IDworker from AndroidInspectorAddress IA  where IA.IDStreet=A.IDStreet and IA.IDWorker="
							+ IDOperator
							+ " and Ifnull(IA.House,'')=Ifnull(A.House,Ifnull(IA.House,'')) and Ifnull(IA.Block,-1)=Ifnull(A.Block,Ifnull(IA.Block,-1)) and Ifnull(IA.Entrance,-1)=Ifnull(A.Entrance,Ifnull(IA.Entrance,-1)) LIMIT 1)";
				} else {
					Where = Where
							+ " and "
							+ " exists (select IA.IDworker from AndroidInspectorAddress IA  "
							+ "where IA.IDStreet=A.IDStreet and IA.IDWorker="
							+ IDOperator
							+ " and Ifnull(IA.House,'')=Ifnull(A.House,Ifnull(IA.House,'')) "
							+ "and Ifnull(IA.Block,-1)=Ifnull(A.Block,Ifnull(IA.Block,-1)) "
							+ "and Ifnull(IA.Entrance,-1)=Ifnull(A.Entrance,Ifnull(IA.Entrance,-1)) LIMIT 1)";
				}
			}

			// Indication shows a current reading (types 2, 13, 14 or 15 on or after the closing
			// date) and Prognoze any type-11 reading dated in the month before the closing date;
			// both look only at the account's first place.
			sql = "select A._id, A.Account, A.House, A.Flat,  ltrim(rtrim(coalesce(PP.Name||' ', '') || coalesce(PP.Surname||' ', '') || coalesce(PP.Patronymic, '')||coalesce(LP.Name, ''))) as FIO , "
					+ "(select Indication from AndroidCounterIndications CI where CI.IDIndicationType IN (2, 13, 14, 15) and CI.DateOfRemoval>='"
					+ D
					+ "' and CI.IDPlace = (select _id from AndroidPlaces P where P.IDAccount = A._id limit 1) LIMIT 1) as Indication, A.IsActive,  "
					+ "(select IDIndicationType from AndroidCounterIndications CI where CI.IDIndicationType =11 and CI.DateOfRemoval<'"
					+ D
					+ "' and CI.DateOfRemoval>='"
					+ D1
					+ "' and CI.IDPlace = (select _id from AndroidPlaces P where P.IDAccount = A._id limit 1) LIMIT 1) as Prognoze, "
					+ "ifnull(ASt.OriginalStreetName,'') as OriginalStreetName,  ifnull(A.House,'') as House "
					+ "from AndroidAccounts as A "
					+ "join AndroidOwners O on O.[IDAccount]=A.[_id] "
					+ "join AndroidPersons Pe on Pe.IDPerson = O.IDPerson "
					+ "left join AndroidPhysicalPersons PP on PP.IDPerson=O.IDPerson "
					+ "left join AndroidLegalPersons LP on LP.IDPerson=O.IDPerson "
					+ "left join AndroidStreets ASt on A.IDStreet=ASt.[_id]";
			if (Where.length() != 0)
				sql = sql + " where " + Where;
			// The zeroblob trick left-pads house and flat with spaces to 15 characters, so text
			// compares like numbers: "7" becomes 14 spaces plus 7 and sorts before "12", which
			// gets 13 spaces.
			sql = sql
					+ " order by A.IDStreet, replace(substr(quote(zeroblob((16-length(A.House)) / 2)), 3, 15-length(A.House)), '0', ' ')"
					+ "||A.House, A.Block, replace(substr(quote(zeroblob((16-length(A.Flat)) / 2)), 3, 15-length(A.Flat)), '0', ' ')"
					+ "||A.Flat";

		} else {

			// Server variant: house and flat are inlined with quotes doubled, and the Boolean
			// values appear as Java's true and false text.
			sql = "exec MVI_GetAccountsForAndroid " + IDStreet + ", '" + quoteLiteral(House)
					+ "', '" + quoteLiteral(Flat) + "', " + NoIndication + ", " + WithRest
					+ ", " + NoAndroidIndication + ", " + IDOperator + ", "
					+ WithState + ", " + WithPart;
		}
		return sql;
	}

	/**
	 * Passes the current operator id to the builder, writes the final SQL to the debug log and
	 * runs it without bind values, since the builder inlines every value.
	 */
	public Cursor getAccounts(int IDStreet, String House, String Flat,
			Boolean NoIndication, Boolean WithRest,
			Boolean NoAndroidIndication, boolean WithState, boolean WithPart,
			boolean WithPhoto, boolean WithoutObhod, boolean WithoutContract,
			String FIO, String SealNumber) {
		String sql = getAccountsSQL(IDStreet, House, Flat, NoIndication,
				WithRest, NoAndroidIndication, DBAndroidActivity.IDOperator,
				WithState, WithPart, WithPhoto, WithoutObhod, WithoutContract,
				FIO, SealNumber);

		Log.d("SQL", sql);
		return db.rawQuery(sql, null);
	}

	public Cursor getTracks() {
		Cursor C;
		// Summarises the track per calendar day: working seconds, also split into hours and
		// minutes, and the volume recorded by the current operator that day. Quantity adds only
		// volumes above 0 and below 3000 from readings that have a place.
		String sql = "select rowid as _id, cast(Day as int) || '.'|| cast(Month as int) || '.'|| cast(Year as int)  as DateTrack,"
				+ " Day, Month, Year, Seconds, Seconds / (60*60) as Hours, (Seconds % (60*60)) / 60 as Minutes, "
				+ "(select sum(Quantity) from AndroidCounterIndications as AC where AC.IDOperator = "
				+ DBAndroidActivity.IDOperator
				+ " "
				+ "and cast(strftime('%d', AC.DateOfRemoval) as int) = Day and cast(strftime('%m', AC.DateOfRemoval) as int) = Month "
				+ "and cast(strftime('%Y', AC.DateOfRemoval) as int) = Year and Quantity>0 and Quantity<3000 and IDPlace is not null ) as Quantity from ";
		// Seconds is the span from the day's first to its last point with FirstRun 0, minus, for
		// each FirstRun 1 point, the gap from the point before it (or the one after it when none
		// precedes) to the point after it. For example 5400 seconds give Hours 1 and Minutes 30.
		sql = sql
				+ "("
				+ "		select rowid, cast(strftime('%d', DateOfEvent) as int) as Day, "
				+ "		cast(strftime('%m', DateOfEvent) as int) as Month,"
				+ "		cast(strftime('%Y', DateOfEvent) as int) as Year ,"
				+ "		strftime('%s', "
				+ "		(select DateofEvent from AndroidTrackInfo t1 where "
				+ "		cast(strftime('%d', T.DateOfEvent) as int)  = cast(strftime('%d', t1.DateOfEvent)  as int) "
				+ "		 and  "
				+ "		cast(strftime('%m', T.DateOfEvent) as int)  = cast(strftime('%m', t1.DateOfEvent) as int) "
				+ "		 and  "
				+ "		cast(strftime('%Y', T.DateOfEvent) as int)  = cast(strftime('%Y', t1.DateOfEvent) as int) "
				+ "		 and FirstRun=0 order by t1.DateofEvent desc LIMIT 1))-  "
				+ "		strftime('%s',  "
				+ "		(select DateofEvent from AndroidTrackInfo t2 where "
				+ "		cast(strftime('%d', T.DateOfEvent) as int)  = cast(strftime('%d', t2.DateOfEvent)  as int) "
				+ "		 and  "
				+ "		cast(strftime('%m', T.DateOfEvent) as int)  = cast(strftime('%m', t2.DateOfEvent) as int) "
				+ "		 and  "
				+ "		cast(strftime('%Y', T.DateOfEvent) as int)  = cast(strftime('%Y', t2.DateOfEvent) as int) "
				+ "		 and t2.FirstRun=0 order by t2.DateofEvent ASC LIMIT 1))  "
				+ "		- "
				+ "		ifnull( "
				+ "		(select SUM(DIF) from ( "
				+ "		select "
				+ "		(strftime('%s', C)-strftime('%s', B)) "
				+ "		as DIF from ( "
				+ "		select DateofEvent as A, "
				+ "		ifnull( "
				+ "		(select DateofEvent from AndroidTrackInfo T2 where  "
				+ "		 t2.DateofEvent<t1.DateofEvent  "
				+ "		and cast(strftime('%d', T1.DateOfEvent) as int)  = cast(strftime('%d', T2.DateOfEvent)  as int) "
				+ "		 and  "
				+ "		cast(strftime('%m', T1.DateOfEvent) as int)  = cast(strftime('%m', T2.DateOfEvent) as int) "
				+ "		 and  "
				+ "		cast(strftime('%Y', T1.DateOfEvent) as int)  = cast(strftime('%Y', T2.DateOfEvent) as int) "
				+ "		 order by t2.DateofEvent desc LIMIT 1 "
				+ "		), "
				+ "		(select DateofEvent from AndroidTrackInfo T2 where  "
				+ "		 t2.DateofEvent>t1.DateofEvent  "
				+ "		 and cast(strftime('%d', T1.DateOfEvent) as int)  = cast(strftime('%d', T2.DateOfEvent)  as int) "
				+ "		 and "
				+ "		cast(strftime('%m', T1.DateOfEvent) as int)  = cast(strftime('%m', T2.DateOfEvent) as int) "
				+ "		 and "
				+ "		cast(strftime('%Y', T1.DateOfEvent) as int)  = cast(strftime('%Y', T2.DateOfEvent) as int) "
				+ "		 order by t2.DateofEvent asc LIMIT 1 "
				+ "		) "
				+ "		) as B "
				+ "		, "
				+ "		(select DateofEvent from AndroidTrackInfo T2 where    cast(strftime('%d', T1.DateOfEvent) AS int) = cast(strftime('%d', T2.DateOfEvent) AS int)   AND cast(strftime('%m', T1.DateOfEvent) AS int) = cast(strftime('%m', T2.DateOfEvent) AS int)   AND cast(strftime('%Y', T1.DateOfEvent) AS int) = cast(strftime('%Y', T2.DateOfEvent) AS int) "

				+ "		AND t2.DateofEvent>t1.DateofEvent order by DateofEvent asc LIMIT 1 "
				+ "		) as C "
				+ "		 from AndroidTrackInfo t1 where "
				+ "		cast(strftime('%d', T.DateOfEvent) as int)  = cast(strftime('%d', t1.DateOfEvent)  as int) "
				+ "		 and  "
				+ "		cast(strftime('%m', T.DateOfEvent) as int)  = cast(strftime('%m', t1.DateOfEvent) as int) "
				+ "		 and  "
				+ "		cast(strftime('%Y', T.DateOfEvent) as int)  = cast(strftime('%Y', t1.DateOfEvent) as int) "
				+ "		and FirstRun=1 "
				+ "		) TT) BB),0) as Seconds from "
				+ "		AndroidTrackInfo T "
				+ "		group by cast(strftime('%d', DateOfEvent) as int) , "
				+ "		cast(strftime('%m', DateOfEvent) as int) , "
				+ "		cast(strftime('%Y', DateOfEvent) as int) "
				+ "		order by cast(strftime('%Y', DateOfEvent) as int), cast(strftime('%m', DateOfEvent) as int), cast(strftime('%d', DateOfEvent) as int) "
				+ "		) FINAL ";

		// rawQuery returns a cursor that runs its query when first read, which here happens after
		// endTransaction, so the transaction only brackets the call itself.
		db.beginTransaction();
		try {
			C = db.rawQuery(sql, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return C;
	}

	/**
	 * Counts, per day since the closing date, how many distinct counters this operator read with
	 * types 13, 14 or 15: the inner query keeps one row per day and counter, and the outer query
	 * counts those rows. DateReport is the unpadded day.month.year text.
	 */
	public Cursor getReportDates() {
		Cursor C;

		String D = (String) android.text.format.DateFormat.format(
				"yyyy-MM-dd kk:mm:ss", DBAndroidActivity.ClosingDate);

		String sql = "select _id, DateReport, Day, Month, Year, count(IDCounterIndication) as IndicationsCount from (";
		sql = sql
				+ "select rowid as _id, cast(strftime('%d', DateOfRemoval) as int) || '.'|| cast(strftime('%m', DateOfRemoval) as int) || '.'|| cast(strftime('%Y', DateOfRemoval) as int)  as DateReport, "
				+ " cast(strftime('%d', DateOfRemoval) as int) as Day, cast(strftime('%m', DateOfRemoval) as int) as Month, "
				+ " cast(strftime('%Y', DateOfRemoval) as int) as Year, max (IDCounterIndication) as IDCounterIndication "
				+ " from [AndroidCounterIndications] "
				+ " where IDIndicationType in (13, 14, 15) and DateOfRemoval>='"
				+ D
				+ "' "
				+ "and IDOperator = "
				+ DBAndroidActivity.IDOperator
				+ " "
				+ "group by cast(strftime('%d', DateOfRemoval) as int), "
				+ "cast(strftime('%m', DateOfRemoval) as int), "
				+ "cast(strftime('%Y', DateOfRemoval) as int), IDCounter "
				+ " )TT "
				+ " group by Day,  Month, Year "
				+ " order by  Year, Month, Day ";

		C = db.rawQuery(sql, null);

		return C;
	}

	/**
	 * Lists collective counters by address with their latest reading, its date and id, the
	 * previous reading, the closing month's volume on the counter, the volume on individual
	 * counters of places linked through AccountsColCounters, and that month's CorrectionKub sum.
	 * Scope uses getAccountsSQL's location rule without the name, seal and zone cases. Flat,
	 * WithState and WithPart reach only the server variant.
	 */
	public String getColCountersSQL(int IDStreet, String House, String Flat,
			boolean WithState, boolean WithPart) {
		String sql = null;

		if (!DBAndroidActivity.SOAP) {
			String Where = "";
			// typed text goes into an SQL literal, so quotes are doubled
			House = House.replace("'", "''");

			if (House.length() != 0)
				Where = "Upper(ABC.House) = '" + House + "'";

			if (IDStreet == 0
					&& (DBAndroidActivity.idlocation != 1
							&& DBAndroidActivity.idlocation != 30
							&& DBAndroidActivity.idlocation != 35 && DBAndroidActivity.idlocation != 38)) {
				if (Where.length() == 0) {
					Where = "L._id=" + DBAndroidActivity.idlocation;
				} else {
					Where = "L._id=" + DBAndroidActivity.idlocation + " and "
							+ Where;
				}

			} else {
				if (Where.length() == 0) {
					Where = "ABC.IDStreet=" + IDStreet;
				} else {
					Where = "ABC.IDStreet=" + IDStreet + " and " + Where;
				}
			}

			// The month filters use ClosingDate.getMonth() + 1 and getYear() + 1900 to compare
			// with strftime's one-based month and full year. Indication_prev takes the two latest
			// readings and keeps the older one, so with a single reading it equals Indication.
			sql = "select ABC.IDObject as _id, C.Serial, TC.TypeCounter, L.Location, S.StreetName, ABC.House, ABC.Block, ABC.Entrance,"
					+ "(select Indication from AndroidCounterIndications ACI where ACI.IDCounter = ABC.IDObject order by ACI.DateofRemoval desc LIMIT 1 ) as Indication, "
					+ "(select DateOfremoval from AndroidCounterIndications ACI where ACI.IDCounter = ABC.IDObject order "
					+ "by ACI.DateofRemoval desc LIMIT 1 ) as DateOfRemoval, "
					+ "ifnull((select sum(Quantity) from AndroidCounterIndications ACI where ACI.IDCounter = ABC.IDObject and "
					+
					" cast(strftime('%m', DateOfRemoval) as int)= "
					+ (DBAndroidActivity.ClosingDate.getMonth() + 1)
					+ " and "
					+ "cast(strftime('%Y', DateOfRemoval) as int)="
					+ (DBAndroidActivity.ClosingDate.getYear()+1900)
					+ "),0) as Quantity, "
					+ "ifnull((select sum(Quantity) from AndroidCounterIndications CI "
					+ " join AccountsColCounters ACCCC on ACCCC.IDPlace = CI.IDPlace "
					+ " and ACCCC.IDObject = ABC.IDObject where cast(strftime('%m', DateOfRemoval) as int)="
					+ (DBAndroidActivity.ClosingDate.getMonth() + 1)
					+ " "
					+ " and cast(strftime('%Y', DateOfRemoval) as int)="
					+ (DBAndroidActivity.ClosingDate.getYear()+1900)
					+ " and exists"
					+ "	(select IDObject from AndroidBoundaryObjects BO where BO.IDPlace=CI.IDPlace "
					+ " and exists (select IDCounter from AndroidCounters "
					+ " where BO.IDObject=AndroidCounters.IDCounter ))),0) as QuantityInd, "
					+ "(select IDCounterIndication from AndroidCounterIndications ACI where ACI.IDCounter = ABC.IDObject order by ACI.DateofRemoval desc LIMIT 1 ) as IDCounterIndication, "
					+ "ifnull(  (select ifnull(sum(CorrectionKub),0) from AndroidCorrections   where IDCounter=IDObject and cast(strftime('%m', CorrectionDate) as int) = "
					+ (DBAndroidActivity.ClosingDate.getMonth() + 1)
					+" and "
					+ "cast(strftime('%Y', CorrectionDate) as int)="
					+ (DBAndroidActivity.ClosingDate.getYear()+1900) + " ),0)   "
					+ " as Correction, "
					+ "(select Indication from (select Indication, DateofRemoval from AndroidCounterIndications ACI where ACI.IDCounter = ABC.IDObject order by ACI.DateofRemoval desc LIMIT 2) order by DateofRemoval asc LIMIT 1) as Indication_prev "
					+ " from AndroidAdresesByColCounters  ABC  left join AndroidStreets S on S._id = ABC.IDStreet "
					+ "left join AndroidLocations L on L._id = S.IDLocation "
					+ "left join AndroidCounters C on C.IDCounter = ABC.IDObject "
					+ "left join AndroidTypeCounters TC on TC.IDTypeCounter = C.IDTypeCounter ";
			if (Where.length() != 0)
				sql = sql + " where " + Where;
			sql = sql
					+ " order by ABC.IDStreet, replace(substr(quote(zeroblob((16-length(ABC.House)) / 2)), 3, 15-length(ABC.House)), '0', ' ')"
					+ "||ABC.House, ABC.Block, replace(substr(quote(zeroblob((16-length(ABC.Entrance)) / 2)), 3, 15-length(ABC.Entrance)), '0', ' ')"
					+ "||ABC.Entrance";

		} else {

			sql = "exec MVI_GetAccountsForAndroid " + IDStreet + ", '" + quoteLiteral(House)
					+ "', '" + quoteLiteral(Flat) + "', " + WithState + ", " + WithPart;
		}
		return sql;
	}

	public Cursor getColCounters(int IDStreet, String House, String Flat,
			boolean WithState, boolean WithPart) {
		Cursor C = null;

		String sql = getColCountersSQL(IDStreet, House, Flat, WithState,
				WithPart);

		// getCount makes the cursor run its query at once, inside the transaction; endTransaction
		// without setTransactionSuccessful rolls back, which changes nothing for a read.
		db.beginTransaction();
		C = db.rawQuery(sql, null);
		C.getCount();
		db.endTransaction();

		return C;
	}

	/**
	 * Inlines the numeric id into the where clause and returns the address columns of that one
	 * account.
	 */
	public Cursor getAccountData(int IDAccount){
		return db.query(TABLE_ACCOUNTS, new String[] { "_id", "Account", "IDLocation", "IDStreet", "House", "Flat" }, "_id = " + IDAccount, null, null, null, null, null);
	}
	
	/**
	 * Looks up accounts by their account number text, bound as a parameter.
	 */
	public Cursor getAccount(String Account) {
		return db.query(TABLE_ACCOUNTS, new String[] { "_id", "Account" }, "Account=?", new String[] { Account }, null, null, null, null);
	}
	
	/**
	 * Lists the equipment bound to the account's first place, only if that place is active,
	 * leaving out objects whose type is COUNTERS. Each object is looked up in every equipment
	 * table: ObjectName comes from the first table that holds it and Serial from the first
	 * non-null serial. A history row with IDAction 6 supplies the worker names, firm and dates.
	 * SOAP mode returns a procedure call instead.
	 */
	public String getBOSQL (int IDAccount) {
		String sql = null;
		
		if (!DBAndroidActivity.SOAP) {
			sql = " SELECT BO1.IDBoundaryObject as _id, BO1.IDPlace as IDPlace, BO1.IDObject as IDObject, BO1.IDObjectPlace as IDObjectPlace, BO1.IDAccount as IDAccount," +
					"        BO1.Address as Address, BO1.ObjectPlace as ObjectPlace, BO1.TypeObject as TypeObject, BO1.Destination as Destination, BO1.TypeObjectName as TypeObjectName, CAST(BO1.IsUnm as int) as IsUnm," +
					"        H.IDStartGas as IDStartGas, IDMechanic1, S1.Worker as Mechanic1, IDMechanic2, S2.Worker as Mechanic2, IDMaster, M.Worker as Master, S.StartDate as StartDate, H.IDHistory as IDHistory," +
					"        LO.IDFirmPutInOperation as IDFirm, F.Name as Firm, Mo.IDWorker as IDWorker, Mo.Worker as Worker, H.OperationDate as MountDate,  " +
					" case when C.IDCounter is not null then (select TypeCounter from AndroidTypeCounters where IDTypeCounter = (select IDTypeCounter from AndroidCounters where IDCounter=BO1.IDObject)) " +
					" when GC.IDGasCooker is not null then (select TypeGasCooker from AndroidTypeGasCooker where IDTypeGasCooker = (select IDTypeGasCooker from AndroidGasCooker where IDGasCooker=BO1.IDObject)) " +
					" when CR.IDConvector is not null then (select TypeConvector from AndroidTypeConvector where IDTypeConvector = (select IDTypeConvector from AndroidConvector where IDConvector=BO1.IDObject))" +
					" when W.IDWaterHeater is not null then (select TypeWaterHeater from AndroidTypeWaterHeaters where IDTypeWaterHeater = (select IDTypeWaterHeater from AndroidWaterHeaters where IDWaterHeater=BO1.IDObject))" +
					" when TBS.IDTwoFoldingBoiler is not null then (select TypeTwoFoldingBoiler from AndroidTypeTwoFoldingBoilers where IDTypeTwoFoldingBoiler = (select IDTypeTwoFoldingBoiler from AndroidTwoFoldingBoilers where IDTwoFoldingBoiler=BO1.IDObject))" +
					" when B.IDBoiler is not null then (select TypeBoiler from AndroidTypeBoilers where IDTypeBoiler = (select IDTypeBoiler from AndroidBoilers where IDBoiler=BO1.IDObject))" +
					" when AH.IDAirHeater is not null then (select TypeAirHeater from AndroidTypeAirHeaters where IDTypeAirHeater = (select IDTypeAirHeater from AndroidAirHeaters where IDAirHeater=BO1.IDObject))" +
					" when AZ.IDAtomizer is not null then (select TypeAtomizer from AndroidTypeAtomizers where IDTypeAtomizer = (select IDTypeAtomizer from AndroidAtomizers where IDAtomizer=BO1.IDObject)) end as ObjectName," +
					" ifnull(   C.Serial,  	" +
					"  ifnull(GC.Serial,  " +
					"ifnull(AZ.Serial, ifnull(AZ.Serial,  ifnull(B.Serial,  ifnull(W.Serial,	" +
					"ifnull(CR.Serial,	 " +
					"ifnull(BS.Serial, ifnull(TBS.Serial,  ifnull(AH.Serial, NULL /*" +
					" ifnull(FS.Serial, ifnull(FLJ.Serial, ifnull(CS.Serial, NULL) ) )*/" +
					" ) ) ) ) ) ) ) ) ) ) as Serial FROM" +
					" (         SELECT BO.IDBoundaryObject as IDBoundaryObject, BO.IDPlace as IDPlace, BO.IDObject as IDObject, BO.IDObjectPlace as IDObjectPlace," +
					"         P.IDAccount as IDAccount," +
					"         LTRIM(RTRIM(L.OriginalLocation))|| ', ' ||LTRIM(RTRIM(S.OriginalStreetName))||' '||ifnull(LTRIM(RTRIM(P.House)),' ')||" +
					"         CASE WHEN P.Block IS NOT NULL and P.Block<>0 THEN '/'||LTRIM(RTRIM(cast(P.Block as text))) ELSE '' END ||" +
					"         CASE WHEN P.Flat IS NOT NULL THEN ' ap.'||LTRIM(RTRIM(P.Flat)) ELSE '' END as Address," +
					"          OP.ObjectPlace as ObjectPlace," +
					"         [TO].TypeObject as TypeObject," +
					"         D.Destination as Destination, [TO].TypeObjectName as TypeObjectName/* as TypeObjectName*/, 0 as isUnm, (select H.IDHistory from AndroidHistory H where H.IDAction = 6 and  BO.IDPlace = H.IDPlace and BO.IDObject = H.IDObject and P.IDAccount = H.IDAccount LIMIT 1) as IDHistory" +
					"  FROM AndroidBoundaryObjects BO" +
					"  JOIN AndroidPlaces P" +
					"  ON BO.IDPlace = P._id" +
					"  LEFT JOIN AndroidStreets S" +
					"  ON P.IDStreet = S._id" +
					"  /*LEFT JOIN AndroidAccounts A" +
					"  ON P.IDAccount = A.IDAccount*/" +
					"  LEFT JOIN AndroidObjectPlaces OP" +
					"  ON BO.IDObjectPlace = OP.IDObjectPlace" +
					"  LEFT JOIN AndroidListOfObjects LO" +
					"  ON BO.IDObject = LO.IDObject" +
					"  LEFT JOIN AndroidTypeObjects [TO]" +
					"  ON LO.IDTypeObject = [TO].IDTypeObject" +
					"  LEFT JOIN AndroidDestinationOfTypeObjects DTO" +
					"  ON [TO].IDTypeObject = DTO.IDTypeObject" +
					"  LEFT JOIN AndroidDestinations D" +
					"  ON DTO.IDDestination = D.IDDestination" +
					"  left join AndroidLocations L" +
					"        on P.IDLocation = L._id" +
					"  WHERE P._id = (select _id from AndroidPlaces where IDAccount = ?) and P.IsActive <>0 and UPPER(LTRIM(RTRIM([TO].TypeObject)))<>'COUNTERS' " +
					" )  as BO1 " +
					"  LEFT JOIN AndroidHistory H ON BO1.IDHistory = H.IDHistory" +
					"  LEFT JOIN AndroidStartGas S ON H.IDStartGas = S.IDStartGas " +
					"  LEFT JOIN AndroidWorkers S1 ON IDMechanic1 = S1.IDWorker " +
					"  LEFT JOIN AndroidWorkers S2 ON IDMechanic2 = S2.IDWorker " +
					"  LEFT JOIN AndroidWorkers M ON IDMaster = M.IDWorker " +
					"  LEFT JOIN AndroidListOfObjects LO ON H.IDObject = LO.IDObject" +
					"  LEFT JOIN AndroidLegalPersons F ON LO.IDFirmPutInOperation = F.IDLegalPerson" +
					"  LEFT JOIN AndroidWorkers Mo ON H.IDWorker = Mo.IDWorker" +
					"  left join AndroidCounters C on C.IDCounter = BO1.IDObject " +
					"  left join AndroidGasCooker GC on GC.IDGasCooker = BO1.IDObject " +
					"  left join AndroidATOMIZERS AZ on AZ.IDAtomizer = BO1.IDObject " +
					"  left join AndroidBOILERS B on B.IDBoiler = BO1.IDObject " +
					"  left join AndroidWATERHEATERS W on W.IDWaterHeater = BO1.IDObject " +
					"      left join AndroidConvector CR on CR.IDConvector = BO1.IDObject " +
					"  left join AndroidBOILERS BS on BS.IDBoiler = BO1.IDObject " +
					"  left join AndroidTWOFOLDINGBOILERS TBS on TBS.IDTwoFoldingBoiler = BO1.IDObject " +
					"  left join AndroidAirHeaters AH on AH.IDAirHeater = BO1.IDObject " +
					"  left join AndroidFilters FS on FS.IDFilter = BO1.IDObject  " +
					"  left join AndroidFljanets FLJ on FLJ.IDFljanet = BO1.IDObject  " +
					"  left join AndroidCatodStation CS on CS.IDCatodStation = BO1.IDObject" +
					"  order by IDBoundaryObject ";
		}
		else {
			sql = "exec [MVI_GetBOAndroid] " + IDAccount;	
		}
		return sql;
	}
	
	/**
	 * The SQL error is logged together with the query text, and null is returned when the query
	 * cannot be run.
	 */
	public Cursor getBO (int IDAccount) {
		Cursor C = null;
		String sql = null;
		
		try {
			sql = getBOSQL(IDAccount);
		
			C = db.rawQuery(sql, new String[] { Integer.toString(IDAccount) } );		
	
		}
		catch (SQLException e) {
			Log.println(0, "SQLException: " + e.toString(), sql);
		}

		
		return C;
	}
	
	/**
	 * Asks the server which operator belongs to this device's IMEI and returns the raw reply text
	 * for NewOperator to parse.
	 */
	public String get_operatorSOAP() {
		String sql = "exec MVI_GetOperatorForAndroid '" + DBAndroidActivity.m_szImei + "'";

		String result = DBAndroidActivity.RunQueryWS(sql);
		return result;
	}
	
	/**
	 * Registers the operator the server assigns to this device. It reads IDWorkerAndroid, IDWorker
	 * and ID from the first Table element, updates the matching AndroidOperators row or inserts
	 * one, and sets DBAndroidActivity's android_id, IDOperator and IDWorkerAndroid. Returns 1 on
	 * success, and 0 when the reply is empty, is the empty result element, or a local write fails.
	 */
	public int NewOperator() {
		String sql;
		Cursor C;
		int Error = 1;

		String result;
 		result = DBAndroidActivity.db.get_operatorSOAP();
		int IDWorkerAndroid;
		int IDWorker;
		String ID;
		
		if (result.compareToIgnoreCase("")!=0 && result.compareToIgnoreCase("<QueryResults />")!=0) {
			Document doc = XMLfunctions.XMLfromString(result);
			NodeList nodes = doc.getElementsByTagName("Table");	
			
			Element e = (Element) nodes.item(0);
			
			IDWorkerAndroid = Integer.parseInt(XMLfunctions.getValue(e, "IDWorkerAndroid"));
			IDWorker = Integer.parseInt(XMLfunctions.getValue(e, "IDWorker"));
			ID = XMLfunctions.getValue(e, "ID");
			
			String sql1 = "select 1 as Found from androidoperators where IDWorkerAndroid='" + IDWorkerAndroid + "'";
			try {
				C = db.rawQuery(sql1, null);
				// The existence check chooses update or insert, so this method keeps one row per
				// IDWorkerAndroid.
				if (C.getCount() > 0) {
					sql = "update AndroidOperators set IDWorker = " + IDWorker + ", ID = ? " +
							"Where IDWorkerAndroid=" + IDWorkerAndroid;
					db.execSQL(sql, new Object[] { ID });
					DBAndroidActivity.android_id = ID;
					DBAndroidActivity.IDOperator = IDWorker;
					// Reads IDWorkerAndroid back by device ID; in SOAP mode get_operator_id asks
					// the server rather than this table.
					DBAndroidActivity.IDWorkerAndroid = DBAndroidActivity.db.get_operator_id(DBAndroidActivity.android_id);
				} else {
					sql = "insert into AndroidOperators (IDWorkerAndroid, IDWorker, ID) values (" + IDWorkerAndroid + ", " + IDWorker + ", ?)";
					db.execSQL(sql, new Object[] { ID });
					DBAndroidActivity.android_id = ID;
					DBAndroidActivity.IDOperator = IDWorker;
					DBAndroidActivity.IDWorkerAndroid = DBAndroidActivity.db.get_operator_id(DBAndroidActivity.android_id);
				}
			} catch (SQLiteException err) {
				err.printStackTrace();
				Error = 0;
			}
		} else {
			Error = 0;
		}

		return Error;
	}
	
	/**
	 * Overwrites the worker and device ID of one operator row; returns 1, or 0 when the statement
	 * throws. An IDWorkerAndroid with no row changes nothing and still returns 1.
	 */
	public int UpdateOperator(int IDWorkerAndroid, int IDWorker, String ID) {
		int Error = 1;
		String sql = "update AndroidOperators set IDWorker = " + IDWorker + ", ID = ? " +
				"Where IDWorkerAndroid = " + IDWorkerAndroid;
		try {
			db.execSQL(sql, new Object[] { ID });
		} catch (SQLiteException err) {
			err.printStackTrace();
			Error = 0;
		}
		return Error;
	}

	/**
	 * Doubles single quotes so a value inlined between quotes stays one SQL literal, so it's
	 * becomes it''s; null passes through unchanged.
	 */
	private static String quoteLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}
}
