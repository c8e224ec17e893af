/*
 * Shows a filtered list of counter rows and lets an operator who is not read-only enter or change
 * their readings. onCreate starts MyTask, which loads the rows on a background thread through
 * processExtraData and then binds them. In cursor mode the rows come from the local base as the
 * static cursor c and MySimpleCursorAdapter binds them. When DBAndroidActivity.SOAP is set, the
 * rows come from server XML kept in result and MySimpleAdapter binds them. A tap on a row or on
 * its reading cell opens a prompt, and an accepted value is written through DBAndroidActivity.db.
 * MyTaskTransferIndication then runs and the list is refreshed, with row data passing between
 * callbacks through uid, Pos, IndicationPrev, IndicationPrev1 and IDCounterIndication.
 */
package com.mitedor.gazovikandroid;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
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

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ComCountersActivity extends ListActivity {

	/**
	 * Largest rise over the row's previous reading (Indication_prev) that is saved without a
	 * Yes/No confirmation; with a previous reading of 5000, entries from 5000 to 16000 pass
	 * without asking.
	 */
	protected static final int MaxQuantityCol = 11000;

	/**
	 * Cursor for cursor mode, written by processExtraData on the background thread and read by the
	 * adapter, both dialogs and onDestroy; it is static, so it is shared by every instance of this
	 * activity, and onCreate sets it to null before loading starts.
	 */
	public static Cursor c;

	/**
	 * Position of the last tapped row; in SOAP mode the row map is fetched with it.
	 */
	protected static int Pos = 0;

	protected  View selectedView;

    /**
     * Assigned only in cursor mode; SOAP mode binds a local adapter of its own instead.
     */
    ListAdapter adapter;

	
	/**
	 * XML text returned by the server query in SOAP mode, written on the background thread and
	 * parsed in MyTask.onPostExecute.
	 */
	String result = "";
	private String TAG = "Gazovik ColCounters";

	/**
	 * Loading dialog shared by every MyTask run, including the reloads after a save in SOAP mode.
	 */
	ProgressDialog progress1;

	/**
	 * Indication and Indication_prev of the tapped row in cursor mode; whether they differ picks
	 * update or insert, and IndicationPrev1 is the base of the range check.
	 */
	int IndicationPrev = 0;
	int IndicationPrev1 = 0;

	/**
	 * Holds the reading text of the row most recently bound by MySimpleCursorAdapter.
	 */
	protected String indication = "";

	/**
	 * Record id of the tapped row's reading, used when an existing reading is updated.
	 */
	private int IDCounterIndication;
	/**
	 * Row _id of the tapped counter; a new reading is inserted under it.
	 */
	static int uid;
	

	/**
	 * Listener for the reading cell, attached only by MySimpleCursorAdapter. It reads the row id
	 * and quantity that getView stored as tags on the cell and opens Dlg unless the operator is
	 * read-only or the quantity is the string "0", so a row whose Quantity column is 0 ignores the
	 * tap.
	 */
	@SuppressLint("ParserError")
	View.OnClickListener onClick1 = new View.OnClickListener() {
		public void onClick(final View v) {
			if (!DBAndroidActivity.IsReadOnly(DBAndroidActivity.IDOperator))
			{
				final String ind = ((TextView) v).getText().toString();
				final String id = v.getTag(R.string.colcounters)
						.toString();
				final Object quantity = v
						.getTag(R.string.Quantity);
				if (!quantity.equals("0")) {
					Dlg(ind, id, quantity.toString());
				}
			}
		}
	};

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the display from turning off while this window is visible.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		c = null;
		setContentView(R.layout.comcounters_list);
		// Every header cell takes the shared font size in pixels, the same size both adapters set
		// on the row cells.
		final TextView TitleStreet = (TextView) findViewById(R.id.TitleStreet);
		TitleStreet.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TitleHouse = (TextView) findViewById(R.id.TitleHouse);
		TitleHouse.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TitleEntrance = (TextView) findViewById(R.id.TitleEntrance);
		TitleEntrance.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TitleCounter = (TextView) findViewById(R.id.TitleCounter);
		TitleCounter.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TitleIndication = (TextView) findViewById(R.id.TitleIndication);
		TitleIndication.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TitleDateOfRemoval = (TextView) findViewById(R.id.TitleDateOfRemoval);
		TitleDateOfRemoval.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TQuantity = (TextView) findViewById(R.id.TQuantity);
		TQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		final TextView TitleQuantityInd = (TextView) findViewById(R.id.TitleQuantityInd);
		TitleQuantityInd.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);


		// Created here and handed to MyTask, which shows it before loading and dismisses it once
		// the list is bound.
		progress1 = new ProgressDialog(this);
		progress1.setMessage(getResources().getString(R.string.progress_load));

		// Loading runs off the UI thread; the list stays empty until onPostExecute sets the
		// adapter.
		new MyTask(progress1).execute();
		
		
	}

	/**
	 * Prompts with the row's current reading prefilled and saves the entry as an update of record
	 * id; ind and quantity must parse as whole numbers. It is reached only through onClick1, so
	 * only in cursor mode.
	 */
	public void Dlg(final String ind, final String id, final String quantity) {
		final Context ctx = this;

		final PromptDialog dlg = new PromptDialog(ctx, R.string.Indication,
				R.string.what_do_indication, R.string.change_ind, R.string.cancel,
				ind, true) {

			@Override
			public boolean onOkClicked(final String input) {

				// The value passed after 13 is the shown reading minus the row's quantity.
				// Example: shown 1500 and quantity 200 give 1300. id, ind and quantity come from
				// the row; input that is not a whole number is refused and the prompt stays open.
				final int value;
				try {
					value = Integer.parseInt(input);
				} catch (NumberFormatException e) {
					return false;
				}
				final long rez = DBAndroidActivity.db.UpdateIndication(Integer
						.parseInt(id), 0, value, 13, Integer
						.parseInt(ind)
						- Integer.parseInt(quantity),
						DBAndroidActivity.NrSat, DBAndroidActivity.NrCounts);
				if (rez > 0) {
					new MyTaskTransferIndication(null).execute();
					// c is requeried in place, so the cursor adapter redraws with the saved value.
					ComCountersActivity.c.requery();
				}
				return true;

			}

			@Override
			public boolean onCancelClicked() {
				return true;
			}
		};
		dlg.show();
	}

	@Override
	protected void onDestroy() {
		// In SOAP mode c stays null and there is nothing to close.
		if (c != null) {
			c.close();
		}
		super.onDestroy();
	}

	/**
	 * Unless the operator is read-only, records the tapped row's ids and previous readings and
	 * prompts for a new reading. In cursor mode all four values come from the cursor row; in SOAP
	 * mode only uid is read from the row map, and IndicationPrev, IndicationPrev1 and
	 * IDCounterIndication keep whatever values they already held.
	 */
	@Override
	protected void onListItemClick(ListView l, View v,
			int position, long id) {
		super.onListItemClick(l, v, position, id);
		if (!DBAndroidActivity.IsReadOnly(DBAndroidActivity.IDOperator))
		{

			Cursor cc;
			Pos = position;
	
			if (!DBAndroidActivity.SOAP){
				cc = (Cursor) getListAdapter().getItem(position);
				if (cc != null) {
					// Columns are read as text and parsed, so each of these four must hold a whole
					// number.
					uid = Integer.parseInt(cc.getString(cc.getColumnIndex("_id")));
					IndicationPrev = Integer.parseInt(cc.getString(cc
							.getColumnIndex("Indication")));
					IndicationPrev1 = Integer.parseInt(cc.getString(cc
							.getColumnIndex("Indication_prev")));
					IDCounterIndication = Integer.parseInt(cc.getString(cc
							.getColumnIndex("IDCounterIndication")));
				}
			}
			else {
	
				// The SOAP adapter's items are the row maps, so _id is read by key.
				uid = Integer.parseInt(((HashMap<String, String>) l
						.getItemAtPosition(Pos)).get("_id"));
	
			}
			System.out.println("uid=:" + uid);
	
			// The prompt starts empty; a parsed entry is compared with IndicationPrev1 and is
			// either saved at once or sent to a confirmation.
			final PromptDialog dlg = new PromptDialog(this, R.string.title_col,
					R.string.comment_col, R.string.ok, R.string.cancel, "", true) {
	
				@Override
				public boolean onOkClicked(final String input) {
	
					final int Indication;
					try {
						Indication = Integer.parseInt(input);
					} catch (NumberFormatException e) {
						return false;
					}
					// The accepted range is 0 to MaxQuantityCol inclusive. Anything outside it
					// goes to the Yes/No confirmation below. Input that is not a whole number
					// is refused and the prompt stays open.
					if (((Indication - IndicationPrev1) <= MaxQuantityCol)
							&& ((Indication - IndicationPrev1) >= 0)) {
	
						// A row whose Indication differs from Indication_prev is treated as having
						// a reading under IDCounterIndication, which is updated; equal values lead
						// to a new reading inserted for uid. Example: 5300 and 5000 update, 5000
						// and 5000 insert.
						if ((IndicationPrev - IndicationPrev1) != 0) {
							if (DBAndroidActivity.db.UpdateIndication(
									IDCounterIndication, 0, Indication, 13,
									IndicationPrev1, DBAndroidActivity.NrSat,
									DBAndroidActivity.NrCounts) != -1) {
								// Чтобы все обновилось в листе
								new MyTaskTransferIndication(null).execute();
								// SOAP mode has no cursor to requery, so the whole list is
								// reloaded through MyTask.
								if (DBAndroidActivity.SOAP)
									new MyTask(progress1).execute();
								else
									ComCountersActivity.c.requery();
							}
						} else {
	
							if (DBAndroidActivity.db.insertIndication(0, Indication, uid, 13,
									IndicationPrev1, DBAndroidActivity.NrSat, DBAndroidActivity.NrCounts) != -1) {
								// Чтобы все обновилось в листе
								new MyTaskTransferIndication(null).execute();
								if (DBAndroidActivity.SOAP)
									new MyTask(progress1).execute();
								else
									ComCountersActivity.c.requery();
							}
	
						}
	
					} else {
	
						// Outside the range the operator confirms first. With IndicationPrev1 at
						// 5000, an entry of 17000 is a rise of 12000 and gets the over-maximum
						// message, while 4900 is a rise of -100 and gets the below-minimum
						// message.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								ComCountersActivity.this);
						if ((Indication - IndicationPrev1) > MaxQuantityCol)
							builder.setMessage(R.string.really_insert_max_indication);
						else
							builder.setMessage(R.string.really_insert_min_indication);
						builder.setIcon(R.drawable.info_dialog)
								.setTitle(R.string.insert_i)
	
								.setCancelable(false)
								.setPositiveButton(R.string.yes,
										new DialogInterface.OnClickListener() {
											public void onClick(
													final DialogInterface dialog,
													final int id) {
	
												// Only cursor mode saves on Yes; in SOAP mode the
												// button just closes the dialog.
												if (!DBAndroidActivity.SOAP) {
	
													// Same update-or-insert choice as the in-range
													// branch, refreshed by requery because this branch
													// runs only in cursor mode.
													if ((IndicationPrev - IndicationPrev1) != 0) {
														if (DBAndroidActivity.db
																.UpdateIndication(
																		IDCounterIndication,
																		0,
																		Indication,
																		13,
																		IndicationPrev1,
																		DBAndroidActivity.NrSat,
																		DBAndroidActivity.NrCounts) != -1) {
															// Чтобы все
															// обновилось в
															// листе
															new MyTaskTransferIndication(
																	null)
																	.execute();
															ComCountersActivity.c.requery();
														}
													} else {
														if (DBAndroidActivity.db
																.insertIndication(
																		0,
																		Indication,
																		uid,
																		13,
																		IndicationPrev1,
																		DBAndroidActivity.NrSat,
																		DBAndroidActivity.NrCounts) != -1) {
															// Чтобы все
															// обновилось в
															// листе
															new MyTaskTransferIndication(
																	null)
																	.execute();
															ComCountersActivity.c.requery();
														}
													}
												}
	
											}
										})
								.setNegativeButton(R.string.no,
										new DialogInterface.OnClickListener() {
											public void onClick(
													final DialogInterface dialog,
													final int id) {
												dialog.cancel();
											}
										});
	
						final AlertDialog alert = builder.create();
						alert.show();
	
					}
					// Once the entry parses, the prompt returns true whether the value was saved,
					// sent to confirmation or failed to save.
					return true;
	
				}
	
				@Override
				public boolean onCancelClicked() {
					return false;
	
				}
			};
			dlg.show();
		}
	}


	@Override
	public void onResume() {
		// Only logs; the list is not reloaded on resume.
		Log.v("Resuming", String.format("Resuming with colcounters lists"));
		super.onResume();
	}
	
	
	@Override
	public void onBackPressed() {
		
		// overridePendingTransition follows the finish done by super.onBackPressed, so the chosen
		// exit animation replaces the default one.
		super.onBackPressed();
		//устанавливаем анимацию через Android SDK
		if (DBAndroidActivity.ANIMATION_MENU)
		{
		    overridePendingTransition(R.anim.anim3, R.anim.anim4);
		}
	}

	
	/**
	 * Loads the rows off the UI thread and binds them; progress must not be null, as onPreExecute
	 * and onPostExecute use it without a check.
	 */
	public class MyTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;

		public MyTask(final ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		public void onPreExecute() {
			progress.show();

		}

		@Override
		public Void doInBackground(final Void... unused) {
			processExtraData();
			return null;
		}

		@Override
		public void onPostExecute(final Void unused) {
			 
			// from and to pair by index: StreetName goes to R.id.STREET, Indication to
			// R.id.INDICATION and QuantityInd to R.id.QuantityInd.
			final String[] from = new String[] { "StreetName", "House",
					 "Entrance", "Serial", "Indication",
					"DateOfRemoval", "Quantity", "QuantityInd" };
			final int[] to = new int[] { R.id.STREET, R.id.HOUSE,
					R.id.ENTRANCE, R.id.SERIAL, R.id.INDICATION, R.id.DATE,
					R.id.QUANTITY, R.id.QuantityInd };
			
			if (DBAndroidActivity.SOAP)
			{
				ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
				// Each Table element of the server XML becomes one row map; only _id, Account, the
				// address fields, Serial, FIO and Indication are copied, so the date and quantity
				// cells get no data in this mode.
				final NodeList nodes = XMLfunctions.XMLfromString(result)
						.getElementsByTagName("Table");

				for (int i = 0; i < nodes.getLength(); i++) {
					 
					final HashMap<String, String> map = new HashMap<String, String>();
					final Element e = (Element) nodes.item(i);
					map.put("_id", XMLfunctions.getValue(e, "_id"));
					map.put("Account", XMLfunctions.getValue(e, "Account"));
					map.put("StreetName", XMLfunctions.getValue(e, "StreetName"));
					map.put("House", XMLfunctions.getValue(e, "House"));
					map.put("Entrance", XMLfunctions.getValue(e, "Entrance"));
					map.put("Serial", XMLfunctions.getValue(e, "Serial"));
					map.put("Flat", XMLfunctions.getValue(e, "Flat"));
					map.put("FIO", XMLfunctions.getValue(e, "FIO"));
					map.put("Indication", XMLfunctions.getValue(e, "Indication"));
					mylist.add(map);
				}

				final SimpleAdapter.ViewBinder viewBinder = new SimpleAdapter.ViewBinder() {

					public boolean setViewValue(final View view, 
							final Object data, final String textRepresentation) {

						final TextView textView = (TextView) view;
						textView.setText(textRepresentation);
						return true;
					}
				};
	
				final MySimpleAdapter adapter = new MySimpleAdapter(
						getBaseContext(), mylist, R.layout.row_colcounters,
						from, to);
				adapter.setViewBinder(viewBinder);

				System.out.println("listColCounters End");
				setListAdapter(adapter);
			}
			else
			{
				// The cursor adapter reads c directly, so processExtraData must have loaded it
				// before this point.
				adapter = new MySimpleCursorAdapter(getBaseContext(),
						R.layout.row_colcounters, c, from, to);
		
			setListAdapter(adapter);

			System.out.println("ColCountersList End");
			}
			progress.dismiss();
		}

	}

	
	/**
	 * Runs on the background thread. Cursor mode queries the local base into c; SOAP mode runs the
	 * same query on the server and keeps its XML in result, from which the rows are built.
	 */
	void processExtraData() {
		if (!DBAndroidActivity.SOAP)
		{
			// Both branches filter by the same values from DBAndroidActivity: street id, house,
			// flat and the WithState and WithPart settings.
			c = DBAndroidActivity.db.getColCounters((int) DBAndroidActivity.idstreet,
					DBAndroidActivity.House, DBAndroidActivity.Flat, DBAndroidActivity.WithState, DBAndroidActivity.WithPart);
		}
		else
		{
			result = DBAndroidActivity.RunQuery(DBAndroidActivity.db.getColCountersSQL((int) DBAndroidActivity.idstreet,
					DBAndroidActivity.House, DBAndroidActivity.Flat, DBAndroidActivity.WithState, DBAndroidActivity.WithPart));
		}
	}

	/**
	 * List adapter for SOAP mode over the parsed row maps. getView reuses row views through a
	 * ViewHolder kept as the view tag and fills only street, house, entrance, serial and reading;
	 * the other three cells get the font size but no text.
	 */
	class MySimpleAdapter extends SimpleAdapter {
		private final LayoutInflater mLayoutInflater;

		private final Context mContext;

		private final int mLayout;

		private ArrayList<HashMap<String, String>> mAllData;

		private int selectedPos = -1;	// init value for not-selected

		public int getSelectedPosition() {
			return selectedPos;
		}
	
		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}
		 
		public MySimpleAdapter(Context context, List data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			mContext = context;
			mLayout = resource;
			// The cast needs the caller to pass an ArrayList of string maps, as onPostExecute
			// does.
			mAllData = (ArrayList<HashMap<String, String>>) data;
			mLayoutInflater = LayoutInflater.from(mContext);
		}

				@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			// Cells are looked up and sized only when a row view is first inflated; later calls
			// reuse the holder from the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mLayout, null);
				viewHolder = new ViewHolder();
				viewHolder.name1 = (TextView) convertView
						.findViewById(R.id.STREET);
				viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
			    viewHolder.name2 = (TextView) convertView
						.findViewById(R.id.HOUSE);
				viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
			    viewHolder.name3 = (TextView) convertView
						.findViewById(R.id.ENTRANCE);
				viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name4 = (TextView) convertView
						.findViewById(R.id.SERIAL);
				viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name5 = (TextView) convertView
						.findViewById(R.id.INDICATION);
				viewHolder.name5.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name6 = (TextView) convertView
						.findViewById(R.id.DATE);
				viewHolder.name6.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name7 = (TextView) convertView
				.findViewById(R.id.QUANTITY);
				viewHolder.name7.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
				viewHolder.name8 = (TextView) convertView
				.findViewById(R.id.QuantityInd);
				viewHolder.name8.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> row = mAllData.get(position);
			String indication = row.get("Indication");
			String name1 = row.get("StreetName");
			String name2 = row.get("House");
			String name3 = row.get("Entrance");
			String name4 = row.get("Serial");
			viewHolder.name1.setText(name1);
			viewHolder.name2.setText(name2);
			viewHolder.name3.setText(name3);
			viewHolder.name4.setText(name4);
			viewHolder.name5.setText(indication);

			
			return convertView;
		}
		
		
		private final class ViewHolder {
			public TextView name1;
			public TextView name2;
			public TextView name3;
			public TextView name4;
			public TextView name5;
			public TextView name6;
			public TextView name7;
			public TextView name8;
		}
	}

	/**
	 * List adapter for cursor mode. getView moves the shared cursor to the row and binds columns
	 * by fixed index. It stores the row id and quantity as tags on the reading cell for onClick1,
	 * highlights the larger of the two quantities and reformats the date.
	 */
	class MySimpleCursorAdapter extends SimpleCursorAdapter {
		private final LayoutInflater mLayoutInflater;

		private final Context mContext;

		/**
		 * Same cursor object as c when constructed, so a requery of c refreshes what this adapter
		 * reads.
		 */
		private final Cursor mCursor;

		private final int mLayout;

		private final int mIdIndex;

		private int selectedPos = -1;	// init value for not-selected

		public int getSelectedPosition() {
			return selectedPos;
		}
	
		public void setSelectedPosition(int pos) {
			selectedPos = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}
		 
		public MySimpleCursorAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to);
			mContext = context;
			mLayout = layout;
			mCursor = c;
			mIdIndex = mCursor.getColumnIndex("Indication");
			mLayoutInflater = LayoutInflater.from(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			boolean b = true;
			// The cursor moves only when it is elsewhere; if the move fails, nothing is bound and
			// convertView is returned as passed, possibly null.
			if (mCursor.getPosition() != position) {
				b = mCursor.moveToPosition(position);
			}
			if (b) {
				ViewHolder viewHolder;
				if (convertView == null) {
					convertView = mLayoutInflater.inflate(mLayout, null);
					viewHolder = new ViewHolder();
					viewHolder.name1 = (TextView) convertView
							.findViewById(R.id.STREET);
					viewHolder.name1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					viewHolder.name2 = (TextView) convertView
							.findViewById(R.id.HOUSE);
					viewHolder.name2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					viewHolder.name3 = (TextView) convertView
							.findViewById(R.id.ENTRANCE);
					viewHolder.name3.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					viewHolder.name4 = (TextView) convertView
							.findViewById(R.id.SERIAL);
					viewHolder.name4.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					viewHolder.name5 = (TextView) convertView
							.findViewById(R.id.INDICATION);
					viewHolder.name5.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					// The listener is attached once per inflated view; the tags it reads are
					// refreshed on every bind below.
					viewHolder.name5.setOnClickListener(onClick1);
					viewHolder.name6 = (TextView) convertView
							.findViewById(R.id.DATE);
					viewHolder.name6.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					viewHolder.name7 = (TextView) convertView
					.findViewById(R.id.QUANTITY);
					viewHolder.name7.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
					viewHolder.name8 = (TextView) convertView
					.findViewById(R.id.QuantityInd);
					viewHolder.name8.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);

					convertView.setTag(viewHolder);
				} else {
					viewHolder = (ViewHolder) convertView.getTag();
				}

				// Fixed column positions: 1 serial, 4 street, 5 house, 7 entrance, 8 reading, 9
				// date, 10 and 11 the two quantities, 12 the id handed to Dlg; they must match the
				// column order returned by getColCounters.
				String name1 = mCursor.getString(4);
				String name2 = mCursor.getString(5);
				String name3 = mCursor.getString(7);
				String name4 = mCursor.getString(1);

				String name5 = mCursor.getString(8);
				String name6 = mCursor.getString(9);
				String name7 = mCursor.getString(10);
				String name8 = mCursor.getString(11);

				viewHolder.name1.setText(name1);
				viewHolder.name2.setText(name2);
				viewHolder.name3.setText(name3);
				viewHolder.name4.setText(name4);

				viewHolder.name5.setText(name5);
				indication = name5;
				// Tags are keyed by resource ids, so both values can sit on the same cell.
				viewHolder.name5.setTag(R.string.colcounters, mCursor
						.getString(12));
				viewHolder.name5.setTag(R.string.Quantity, name7);
				viewHolder.name7.setText(name7);
				viewHolder.name8.setText(name8);
				// Highlight whichever of the two quantities is larger
				if (Integer.parseInt(name7) > Integer.parseInt(name8)) {
					viewHolder.name7.setTextColor(Color.RED);
					viewHolder.name7.setBackgroundColor(Color.YELLOW);					
				} else {
					// A recycled view may still carry the highlight of the row it showed before;
					// the street cell has the row's plain colours.
					viewHolder.name7.setTextColor(viewHolder.name1.getTextColors());
					viewHolder.name7.setBackgroundColor(Color.TRANSPARENT);
				}
				// Mirror of the test above; with Quantity 12 and QuantityInd 9 only the Quantity
				// cell is marked, equal values leave both plain, and both columns must hold whole
				// numbers.
				if (Integer.parseInt(name8) > Integer.parseInt(name7)) {
					viewHolder.name8.setTextColor(Color.RED);
					viewHolder.name8.setBackgroundColor(Color.YELLOW);					
				} else {
					viewHolder.name8.setTextColor(viewHolder.name1.getTextColors());
					viewHolder.name8.setBackgroundColor(Color.TRANSPARENT);
				}
				
				// The stored date is read as yyyy-MM-dd and shown as dd.MM.yyyy by formatting the
				// longer pattern and keeping its first ten characters. Parsing reads only from the
				// start of the text, so a trailing time is ignored; a null or unparseable value
				// clears the cell.
				SimpleDateFormat formatD = new SimpleDateFormat("yyyy-MM-dd");
				try {
					if (name6!=null) {
					Date strtodate1 = formatD.parse(name6);
					System.out.println(strtodate1);
					SimpleDateFormat fmt = new SimpleDateFormat(
							"dd.MM.yyyy HH:mm:ss");
					viewHolder.name6.setText(fmt.format(strtodate1).substring(
							0, 10));
					}
					else {
						viewHolder.name6.setText("");
					}
				} catch (ParseException e) {
					e.printStackTrace();
					viewHolder.name6.setText("");
				}

				
			}
			return convertView;
		}

		private final class ViewHolder {
			public TextView name1;
			public TextView name2;
			public TextView name3;
			public TextView name4;
			public TextView name5;
			public TextView name6;
			public TextView name7;
			public TextView name8;
		}
	}

	/**
	 * Both callbacks are empty, so attaching this listener changes nothing.
	 */
	public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(final AdapterView<?> parent,
				final View view, final int pos, final long id) {
		}

		public void onNothingSelected(final AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	/**
	 * Same empty handlers as MyOnItemSelectedListener.
	 */
	public class MyOnItemSelectedListener1 implements AdapterView.OnItemSelectedListener {

		public void onItemSelected(final AdapterView<?> parent,
				final View view, final int pos, final long id) {
		}

		public void onNothingSelected(final AdapterView<?> parent) {
			// Do nothing.
		}
	}
	
	/**
	 * Runs DBAndroidActivity.db.TransferIndications(null) off the UI thread after a reading is
	 * saved; the dialog is optional, and every caller in this class passes null, so the transfer
	 * shows no progress.
	 */
	public class MyTaskTransferIndication extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progress;

		public MyTaskTransferIndication(final ProgressDialog progress) {
			this.progress = progress;
		}

		@Override
		public void onPreExecute() {

			if (progress != null) {
				progress.show();
			}
		}

		@Override
		public Void doInBackground(final Void... unused) {
			DBAndroidActivity.db.TransferIndications(null);
			return null;
		}

		@Override
		public void onPostExecute(final Void unused) {
			if (progress != null) {
				progress.dismiss();
			}

		}
	}
}
