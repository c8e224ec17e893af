/*
 * Robolectric tests for the day-by-day track list and the map opened from one of its days, using
 * rows put straight into the local base for one worker (101) on 5 March 2020. Each test starts the
 * main screen, opens the list through the map menu item, taps the first day and builds the map
 * from the intent that tap started. The map's marker overlays are read off the MapView, and their
 * item counts are compared as text such as "[1, 3]". A settings round trip checks that the map
 * shows the new begin-marker choice after it is paused, stopped, restarted and resumed.
 */
package com.mitedor.gazovikandroid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ZoomButtonsController;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The zoom-controller shadow below is registered for every test here, so each MapView these tests
 * build gets a ZoomButtonsController made by its real constructor.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ListOfTracksTest.RealZoomButtons.class)
public class ListOfTracksTest {
	/** The host's part for osmdroid: the real constructor builds the zoom controls MapView needs. */
	@Implements(ZoomButtonsController.class)
	public static class RealZoomButtons {
		/**
		 * Robolectric fills this with the controller the shadow stands beside, so the constructor
		 * below has an object to run on.
		 */
		@RealObject
		ZoomButtonsController real;

		@Implementation
		protected void __constructor__(View ownerView) {
			// Runs the framework's own constructor on the real object, passing the owner view
			// through with its declared parameter type.
			Shadow.invokeConstructor(ZoomButtonsController.class, real, ClassParameter.from(View.class, ownerView));
		}
	}

	/**
	 * Stores one track point for worker 101 at a fixed spot, already exported, on 5 March 2020 at
	 * the given time. A FirstRun of 1 marks the first point after a start, and the day's time
	 * counts only the points after it.
	 */
	private static void point(String time, int firstRun) {
		AppHost.local("insert into AndroidTrackInfo (IDWorker, Lat, Lon, DateOfEvent, FirstRun, Exported) values "
				+ "(101, 47.76, 27.93, ?, ?, 1)", "2020-03-05 " + time, firstRun);
	}

	/** The ItemizedIconOverlays on the map: photo markers, then begin/end markers. */
	private static List<ItemizedIconOverlay<?>> overlays(Osm osm) {
		// The overlays are kept in the order the MapView holds them, so index 0 is the photo
		// overlay and index 1 the begin/end overlay.
		List<ItemizedIconOverlay<?>> found = new ArrayList<ItemizedIconOverlay<?>>();
		for (Overlay o : ((MapView) shadowOf(osm).getContentView()).getOverlays())
			if (o instanceof ItemizedIconOverlay)
				found.add((ItemizedIconOverlay<?>) o);
		return found;
	}

	/** Their sizes. */
	private static List<Integer> markers(Osm osm) {
		List<Integer> sizes = new ArrayList<Integer>();
		// The item count of each overlay, in the same order, so "[1, 3]" reads as one photo item
		// and three begin/end items.
		for (ItemizedIconOverlay<?> o : overlays(osm))
			sizes.add(o.size());
		return sizes;
	}

	/** The main menu's map: the list of days, once loaded. */
	private static ActivityController<ListOfTracks> tracks(ActivityController<DBAndroidActivity> main) throws Exception {
		// The menu click only records the intent, so the ListOfTracks screen is built from that
		// intent by hand.
		shadowOf(main.get()).clickMenuItem(R.id.map);
		ActivityController<ListOfTracks> tracks = Robolectric
				.buildActivity(ListOfTracks.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		// The days load in the background, so nothing may read the list until its adapter has been
		// set.
		AppHost.until(() -> tracks.get().getListAdapter() != null);
		return tracks;
	}

	/** The first day tapped: its map. */
	private static ActivityController<Osm> map(ActivityController<ListOfTracks> tracks) {
		ListView list = tracks.get().getListView();
		// The click needs a real row view plus the position and id, the same way a touch would
		// supply them.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, list.getAdapter().getItemId(0));
		return Robolectric.buildActivity(Osm.class, shadowOf(tracks.get()).getNextStartedActivity()).setup();
	}

	/** The map's own settings: begin markers switched off, then back to the map. */
	private static void beginOff(ActivityController<Osm> map) {
		shadowOf(map.get()).clickMenuItem(R.id.osm_settings);
		// The intent is taken before the map is paused, while it is still the last one the map
		// started.
		Intent next = shadowOf(map.get()).getNextStartedActivity();
		// The map goes to the background the way it would when settings open over it.
		map.pause().stop();
		ActivityController<SettingsScreenOsm> settings = Robolectric.buildActivity(SettingsScreenOsm.class, next).setup();
		// Toggles the begin-marker preference on the settings screen.
		SettingsScreenTest.click(settings.get(), "pref_begin");
		settings.pause().stop().destroy();
		// The map comes back through restart and resume, and the tests then expect it to show the
		// changed setting.
		map.restart().resume();
	}

	@Test
	public void dayRowCountsTimeBetweenFirstRunGapsAndOpensItsMap() throws Exception {
		AppHost.inspector();
		// two segments: 08:30-09:10 and 13:20-14:05 between the points after each FirstRun
		point("08:00:00", 1);
		// The day time adds the two segments: 08:30 to 09:10 is 40 minutes and 13:20 to 14:05 is
		// 45, so 85 minutes shows as 1 hour and 25 minutes.
		point("08:30:00", 0);
		point("09:10:00", 0);
		point("13:00:00", 1);
		point("13:20:00", 0);
		point("14:05:00", 0);
		// Two readings taken that day, with quantities 12 and 7, which the day row adds up to 19.
		AppHost.local("insert into AndroidCounterIndications (IDCounter, DateOfRemoval, Indication, Quantity, IDPlace, "
				+ "IDIndicationType, IDOperator, Exported) values (503, '2020-03-05 09:00:00', 3000, 12, 3, 13, 101, 1), "
				+ "(504, '2020-03-05 13:10:00', 500, 7, 4, 13, 101, 1)");
		// One photo on the same day; it becomes the single item of the photo overlay.
		photo(3);
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		ActivityController<ListOfTracks> tracks = tracks(main);
		ListView list = tracks.get().getListView();
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("05.03.2020", ((TextView) row.findViewById(R.id.DateTrack)).getText().toString());
		// The row splits the 85 minutes into whole hours and the minutes left over.
		assertEquals("1", ((TextView) row.findViewById(R.id.Hours)).getText().toString());
		assertEquals("25", ((TextView) row.findViewById(R.id.Minutes)).getText().toString());
		assertEquals("19", ((TextView) row.findViewById(R.id.Quantity)).getText().toString());

		ActivityController<Osm> map = map(tracks);
		// Each segment gives a begin marker, and there is one end marker for the day.
		assertEquals("[1, 3]", markers(map.get()).toString()); // a photo; two begins and an end

		beginOff(map);
		// With begin markers off only the end marker is left, while the photo stays.
		assertEquals("[1, 1]", markers(map.get()).toString());
		map.pause().stop().destroy();
		tracks.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void endMarkerOfAOnePointFirstSegmentShowsWithBeginMarkersOff() throws Exception {
		AppHost.inspector();
		// The 08:00 segment holds only its FirstRun point, because the next point starts a new
		// run.
		point("08:00:00", 1); // the app started, took one fix, and was started again
		point("09:00:00", 1);
		point("09:30:00", 0);
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		ActivityController<ListOfTracks> tracks = tracks(main);
		ActivityController<Osm> map = map(tracks);
		beginOff(map);
		// No photo overlay items and a single end marker.
		assertEquals("[0, 1]", markers(map.get()).toString());
		// The end marker of the one-point first segment carries that point's own time.
		assertEquals("05.03.2020 08:00:00", overlays(map.get()).get(1).getItem(0).getSnippet());
		map.pause().stop().destroy();
		tracks.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	@Test
	public void photoTapAfterThePhotosChangedShowsTheNewPhoto() throws Exception {
		AppHost.inspector();
		point("09:00:00", 1);
		// Any photos already in the base are removed, so the only photo is the one for account 3.
		AppHost.local("delete from AndroidPhotos");
		photo(3);
		ActivityController<DBAndroidActivity> main = AppHost.startMain();
		ActivityController<ListOfTracks> tracks = tracks(main);
		ActivityController<Osm> map = map(tracks);
		// While the map is stopped the photo is replaced by one for account 4. Resuming must pick
		// up the new row and not keep the old one.
		map.pause().stop();
		AppHost.local("delete from AndroidPhotos"); // the photo taken again, for another account
		photo(4);
		map.restart().resume();
		MapView view = (MapView) shadowOf(map.get()).getContentView();
		// Drawing once gives the map a size and a projection, so a coordinate can be turned into a
		// pixel.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
		Point at = view.getProjection().toPixels(new GeoPoint(47.76, 27.93), null);
		// A confirmed single tap one pixel above the photo's pixel, handed straight to the photo
		// overlay.
		overlays(map.get()).get(0).onSingleTapConfirmed(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, at.x, at.y - 1, 0), view);
		// The toast names account 4, which shows the tap read the photos as they were after the
		// change.
		assertEquals("Item '4", ShadowToast.getTextOfLatestToast());
		map.pause().stop().destroy();
		tracks.pause().stop().destroy();
		main.pause().stop().destroy();
	}

	private static void photo(int account) {
		ByteArrayOutputStream photo = new ByteArrayOutputStream();
		// A tiny PNG is enough to fill the Photo column.
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, photo);
		// The photo is dated 09:05 on the same day and placed at the track points' spot, so it
		// lands on the same map.
		AppHost.local("insert into AndroidPhotos (IDAccount, IDWorker, Photo, DateOfEvent, Lat, Lon, Exported) values "
				+ "(?, 101, ?, '2020-03-05 09:05:00', 47.76, 27.93, 1)", account, photo.toByteArray());
	}

	@Test
	public void turningTheScreenWhileTheDaysLoadClosesTheOldProgressDialog() throws Exception {
		// Starts a load through the map menu item, turns the screen while it runs, and checks that
		// the old progress dialog is closed.
		AppHost.turnWhileLoading(R.id.map, ListOfTracks.class);
	}
}
