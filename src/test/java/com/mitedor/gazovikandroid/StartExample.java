package com.mitedor.gazovikandroid;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start on this host (README, "Start"); not part of the test suite. It does the host's
 * part only: the stand-ins of stubs/server (the build points gazovik.host at 127.0.0.1) and a
 * device with a card, permissions, Wi-Fi and GPS (AppHost.device()). Then the app starts as
 * Android starts it, three times from a fresh state, and prints what the screen shows each time:
 * the first start downloads export.db, the second the base, the third opens the main screen with
 * the device check's message. Each time the user answers the dialog, which closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() throws Exception {
		AppHost.device();
		for (int run = 1; run <= 3; run++) {
			ActivityController<DBAndroidActivity> c = Robolectric.buildActivity(DBAndroidActivity.class).setup();
			System.out.println("==== start " + run + ": " + c.get().getApplication().getClass().getSimpleName()
					+ ", " + c.get().getClass().getSimpleName());
			if (downloading())
				show(c.get());
			AppHost.until(() -> !downloading());
			show(c.get());
			AppHost.press(DialogInterface.BUTTON_POSITIVE);
			System.out.println(c.get().isFinishing() ? "(answered, the screen closes)" : "(answered)");
			String[] files = AppHost.GAZOVIK.list();
			Arrays.sort(files);
			System.out.println("files in gazovik/ on the card: " + Arrays.toString(files));
			c.pause().stop().destroy();
		}
	}

	private static boolean downloading() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ProgressDialog && d.isShowing();
	}

	private static void show(DBAndroidActivity a) {
		System.out.println("screen:");
		print(a.getWindow().getDecorView());
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			System.out.println("dialog:");
			print(d.getWindow().getDecorView());
		}
	}

	/** The texts of the visible views, one a line. */
	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + v.getClass().getSimpleName() + (v.isEnabled() ? "" : " (disabled)") + ": "
					+ ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
