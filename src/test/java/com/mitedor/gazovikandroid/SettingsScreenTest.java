/*
 * Opens SettingsScreen from the main menu and checks what its preferences show, and that changes
 * reach the main screen. open() takes the intent that the menu click started, pauses and stops
 * main, and builds the settings screen from that intent. Each test then closes settings and
 * restarts main, so the main screen's later state can be asserted.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceActivity;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
	/** Taps the preference's row in the screen's list. */
	static void click(PreferenceActivity p, String key) {
		// Rows are matched by reference, because the list's items are the Preference objects
		// themselves. A key with no row in the list clicks nothing.
		ListView list = p.getListView();
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p.findPreference(key))
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
	}

	static CharSequence summary(PreferenceActivity p, String key) {
		return p.findPreference(key).getSummary();
	}

	private static ActivityController<SettingsScreen> open(ActivityController<DBAndroidActivity> main) {
		shadowOf(main.get()).clickMenuItem(R.id.prefs);
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		// Main is paused and stopped before settings is built, so a test can later call
		// restart().resume() on it.
		main.pause().stop();
		return Robolectric.buildActivity(SettingsScreen.class, next).setup();
	}

	@Test
	public void settingsShowTheOperatorAndTheMainScreenReadsThemBack() throws Exception {
		AppHost.inspector();
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		ActivityController<SettingsScreen> s = open(main);
		PreferenceActivity p = s.get();
		// The summaries show the version, the worker, and the serial as "number -> device id".
		assertEquals("2.101", summary(p, "pref_ver"));
		assertEquals("Ciobanu Vasile", summary(p, "pref_worker"));
		assertEquals("1001 -> " + AppHost.deviceId(), summary(p, "nrSerial"));
		click(p, "nrSerial"); // the licence stand-in refuses: the operator stays
		assertEquals(101, DBAndroidActivity.IDOperator);
		// Clicking the two check-box rows flips them. After main resumes, both ZONE and
		// ANIMATION_MENU read false.
		click(p, "pref_zone");
		click(p, "pref_animation");
		ListView list = p.getListView();
		// The font size SeekBar exists only in the row view the adapter builds. So the row is
		// built here and its change listener is fired by hand. Progress 20 gives FontSize 30.
		for (int i = 0; i < list.getCount(); i++)
			if (list.getItemAtPosition(i) == p.findPreference("pref_fontsize")) {
				SeekBar bar = (SeekBar) list.getAdapter().getView(i, null, list).findViewWithTag("seekbar");
				shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 20, true);
			}
		assertEquals(30, DBAndroidActivity.FontSize);
		s.pause().stop().destroy();
		// Settings is destroyed before main resumes, and main's flags are read only after the
		// idle.
		main.restart().resume();
		AppHost.idle();
		assertFalse(DBAndroidActivity.ZONE);
		assertFalse(DBAndroidActivity.ANIMATION_MENU);
		main.pause().stop().destroy();
	}

	@Test
	public void languageListRestartsTheScreensInRomanian() throws Exception {
		AppHost.inspector();
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		ActivityController<SettingsScreen> s = open(main);
		assertEquals("Русский", summary(s.get(), "pref_language"));
		click(s.get(), "pref_language");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView languages = d.getListView();
		assertEquals(2, languages.getCount());
		assertEquals("Русский", languages.getItemAtPosition(0));
		assertEquals("Română", languages.getItemAtPosition(1));
		// Picks the second entry, Română, by clicking its row view at position 1.
		languages.performItemClick(languages.getAdapter().getView(1, null, languages), 1, 1);
		d.dismiss(); // the list dismisses its dialog by a post on the window
		AppHost.idle();
		// Choosing a language finishes settings and starts it anew. The new copy is built from
		// that started intent and shows Română.
		assertTrue(s.get().isFinishing());
		ActivityController<SettingsScreen> s2 = Robolectric
				.buildActivity(SettingsScreen.class, shadowOf(s.get()).getNextStartedActivity()).setup();
		assertEquals("Română", summary(s2.get(), "pref_language"));
		s.pause().stop().destroy();
		s2.pause().stop().destroy();
		main.restart().resume();
		// Main also finishes on resume and starts a fresh copy. The old one is destroyed only
		// after its successor is built, and the successor's search button reads in Romanian.
		assertTrue(main.get().isFinishing());
		ActivityController<DBAndroidActivity> main2 = Robolectric
				.buildActivity(DBAndroidActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		main.stop().destroy();
		AppHost.idle();
		assertEquals("Căutare", ((Button) main2.get().findViewById(R.id.btnSearch)).getText().toString());
		main2.pause().stop().destroy();
	}
}
