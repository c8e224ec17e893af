package com.mitedor.gazovikandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.Window;
import android.widget.Spinner;
import android.widget.TabHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part for the account screens. Robolectric's own TabActivity, TabHost and TabSpec shadows
 * replace the real classes and it has no LocalActivityManager: the shadows below let the real ones run
 * and start each tab's activity embedded in its parent, as a device does.
 */
final class AccountHost {
	private AccountHost() {
	}

	/** The inspector's main screen on a registered device. */
	static ActivityController<DBAndroidActivity> main() throws Exception {
		AppHost.inspector();
		return AppHost.startMain();
	}

	/** Picks a location (0 Balti, 1 Elizaveta), presses the button and opens the list it starts. */
	static ActivityController<ListAccountsActivity> search(DBAndroidActivity main, int location, int button) {
		Spinner locations = (Spinner) main.findViewById(R.id.cmbLocation);
		if (locations.getSelectedItemPosition() != location) {
			locations.setSelection(location);
			AppHost.idle();
		}
		main.findViewById(button).performClick();
		return Robolectric.buildActivity(ListAccountsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
	}

	/** Taps a row and opens the account it starts; DetailAccountActivity.instance is its General tab. */
	static ActivityController<ViewInfoAccount> open(ListAccountsActivity list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		return Robolectric.buildActivity(ViewInfoAccount.class, shadowOf(list).getNextStartedActivity()).setup();
	}

	/** Runs sql on the device's own base: the first column of the first row, null when there is none. */
	static String local(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(AppHost.GAZOVIK, "balti-gaz.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		try (Cursor c = db.rawQuery(sql, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	static void close(ActivityController<?>... screens) {
		for (ActivityController<?> c : screens)
			if (c != null)
				c.pause().stop().destroy();
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivityGroup {
	}

	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(LocalActivityManager.class)
	public static class Children {
		@RealObject
		LocalActivityManager manager;
		final Map<String, ActivityController<? extends Activity>> started = new HashMap<>();

		@Implementation
		protected Window startActivity(String id, Intent intent) throws ClassNotFoundException {
			if (!started.containsKey(id)) {
				Activity parent = ReflectionHelpers.getField(manager, "mParent");
				ActivityController<? extends Activity> child = Robolectric.buildActivity(Class.forName(intent.getComponent()
						.getClassName()).asSubclass(Activity.class), intent).create().start().postCreate(null).resume();
				ReflectionHelpers.setField(Activity.class, child.get(), "mParent", parent);
				shadowOf(child.get()).setParent(parent);
				started.put(id, child);
			}
			return started.get(id).get().getWindow();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			started.values().forEach(AccountHost::close);
			started.clear();
		}
	}
}
