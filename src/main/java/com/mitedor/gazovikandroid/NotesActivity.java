package com.mitedor.gazovikandroid;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Notes tab of ViewInfoAccount: the Notes of account ListAccountsActivity.uid from the local
 * database, in DBAndroidActivity.FontSize pixels. ViewInfoAccount starts a new instance whenever
 * it rebuilds its tabs, so the notes are read once, in onCreate.
 */
public class NotesActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView notes = new TextView(this);
		notes.setTextSize(TypedValue.COMPLEX_UNIT_PX, DBAndroidActivity.FontSize);
		notes.setPadding(10, 10, 10, 10);

		Cursor c = DBAndroidActivity.db.getNotesAccount(ListAccountsActivity.uid);
		try {
			if (c.moveToFirst())
				notes.setText(c.getString(c.getColumnIndexOrThrow(DBAdapter.KEY_NOTES)));
		} finally {
			c.close();
		}

		ScrollView scroll = new ScrollView(this);
		scroll.addView(notes);
		setContentView(scroll);
	}
}
