/*
 * Draws a stored track and its photos on an osmdroid map that works without a data connection.
 * onCreate builds the map, the overlays and their tap handlers once. Every onResume rereads the
 * display preferences and calls pathChanged, which rebuilds the track segments, the begin and end
 * markers and the photo markers from the database, for the track id taken from ListOfTracks.tid.
 * Tapping a photo marker shows its text and opens the photo in a dialog through loadPhoto. The
 * options menu opens the map settings screen, and coming back from it runs onResume, so changed
 * settings apply on that redraw.
 */
package com.mitedor.gazovikandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IMapController;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.PathOverlay;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class Osm extends Activity  implements LocationListener  {
	private static final String TAG = "OSM";
	
	/**
	 * One PathOverlay per track segment. These are removed from the map and cleared at the start
	 * of every redraw.
	 */
	private ArrayList<PathOverlay>   pathOverlay_array;
	private PathOverlay   pathOverlay;
	/**
	 * The segment that receives points while the track cursor is walked.
	 */
	private PathOverlay   pathOverlay_temp;
	private MapView mMapView;
	private IMapController mMapController;
	private DefaultResourceProxyImpl mResourceProxy;
    /**
     * mItems holds the photo icons drawn on the map, and mItemsPhotos holds the matching decoded
     * photos. Both get one item per photo row in the same order, so an index into the overlay is
     * also an index into mItemsPhotos.
     */
    private ArrayList<OverlayItem> mItems;
    /**
     * Begin and end markers, rebuilt by each pathChanged call.
     */
    private ArrayList<OverlayItem> mItemsFirstRun;
    private ArrayList<OverlayItem> mItemsPhotos;
	private ItemizedIconOverlay<OverlayItem> mMyLocationOverlay;
	private ItemizedIconOverlay<OverlayItem> mMyFirstRunOverlay;
	private SimpleLocationOverlay myLocationOverlay;
    /**
     * Track id read once, when the activity is created; every query in pathChanged uses it.
     */
    private String DateTrack;
    private SharedPreferences settings;
    private boolean show_photo;
	private boolean show_begin;
	private boolean show_end;
    	
	 @Override
	    public void onCreate(final Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        settings = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
	        
	        // Defaults here show photos and hide the begin and end markers. onResume rereads these
	        // three values with its own defaults before each redraw.
	        show_photo = settings.getBoolean(getResources().getString(R.string.pref_photo), true);
	        show_begin = settings.getBoolean(getResources().getString(R.string.pref_begin), false);
	        show_end = settings.getBoolean(getResources().getString(R.string.pref_end), false);
	        
	        DateTrack = ListOfTracks.tid;
	     
	        // 256 is the tile size in pixels, and tiles come from the MAPNIK source.
	        mMapView = new MapView(this, 256);
	        mMapView.setTileSource(TileSourceFactory.MAPNIK);
	        
	        mMapView.setClickable(true);
	        mMapView.setMultiTouchControls(true);
	        mMapView.setBuiltInZoomControls(true);
	        // With the data connection off, the view does not download tiles and draws only tiles
	        // already on the device.
	        mMapView.setUseDataConnection(false);
	  
	        this.setContentView(mMapView);
	        
	        this.mMapController = this.mMapView.getController();
	        this.mMapController.setZoom(15);
	        	        
	        // Starting centre at zoom 15. pathChanged moves the centre to the stored GPS position
	        // when one is known.
	        GeoPoint gpt = new GeoPoint(47.760821482257654, 27.921797294506938);
	        this.mMapController.setCenter(gpt);
	        
	        // Resource proxy shared by both itemized overlays for their default drawing resources.
	        this.mResourceProxy = new DefaultResourceProxyImpl(getApplicationContext());
	        
            this.mItems = new ArrayList<OverlayItem>();
            this.mItemsFirstRun = new ArrayList<OverlayItem>();
            this.mItemsPhotos = new ArrayList<OverlayItem>();

            
            // Photos.
            this.mMyLocationOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
                            new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                                    @Override
                                    public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                    	// Looks up the photo by the tapped index in mItemsPhotos,
                                    	// which works because the overlay's items and mItemsPhotos
                                    	// are appended together. The toast shows the photo row's
                                    	// column 1 text.
                                    	String t = mItemsPhotos.get(index).getSnippet();
                                       	
            			    		Toast.makeText(Osm.this, "Item '" + t, Toast.LENGTH_LONG).show();
            			    		
            			    		
            			    		// Shows the decoded photo in a dialog. Returning true keeps
            			    		// the tap from reaching the overlays below.
            			    		loadPhoto(mItemsPhotos.get(index).getDrawable(), 300, 300); 
                                    	
                                       return true; // We 'handled' this event.
                                    }
                                    @Override
                                    public boolean onItemLongPress(final int index, final OverlayItem item) {
                                            // Long presses are not handled, so they pass on to
                                            // other overlays.
                                            return false;
                                    }
                            }, this.mResourceProxy);
            
            
            // Holds the green begin and red end markers. A tap shows the marker's title and its
            // time text.
            this.mMyFirstRunOverlay = new ItemizedIconOverlay<OverlayItem>(new ArrayList<OverlayItem>(),
                    new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
                            @Override
                            public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
                                    Toast.makeText(Osm.this, item.getTitle() + ": " + item.getSnippet(), Toast.LENGTH_LONG).show();
                                    return true; // We 'handled' this event.
                            }
                            @Override
                            public boolean onItemLongPress(final int index, final OverlayItem item) {
                                    return false;
                            }
                    }, this.mResourceProxy);
                        
            
	        // This overlay never gets points; the track is drawn by the per-segment overlays in
	        // pathOverlay_array.
	        pathOverlay = new PathOverlay(Color.BLUE, this);
	        pathOverlay_array = new ArrayList<PathOverlay>();
	        mMapView.getOverlays().add(this.pathOverlay);
	        
	        // Overlays are drawn in list order, later ones on top. The segment overlays that
	        // pathChanged appends on each redraw therefore end up above the location, marker and
	        // scale-bar overlays.
	        myLocationOverlay = new SimpleLocationOverlay(this);
	     	mMapView.getOverlays().add(myLocationOverlay); 
	     	
	     	mMapView.getOverlays().add(this.mMyLocationOverlay);  
	     	mMapView.getOverlays().add(this.mMyFirstRunOverlay);
	     	
	     	ScaleBarOverlay myScaleBarOverlay = new ScaleBarOverlay(this);
            mMapView.getOverlays().add(myScaleBarOverlay);  
	    }

	@Override
	public void onLocationChanged(Location location) {
		
		if(location != null) {
			
		double lat = location.getLatitude();
		double lng = location.getLongitude();
		
		
		// Multiplying by 1E6 and truncating gives integer microdegrees, e.g. 12.3456789 becomes
		// 12345678.
		GeoPoint gpt = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));	
		}
		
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
	
	
    /**
     * Removes the old segments and markers, then walks the track cursor to split it into segments
     * and place markers, and recentres on the stored GPS position. If photos are enabled, it then
     * reloads the photo markers. Nothing happens once the activity is finishing.
     */
    private void pathChanged() {
		if (!isFinishing()) {
			
    			// First run points
				
				mItemsFirstRun.clear();
				mMyFirstRunOverlay.removeAllItems();
				// Only the per-segment overlays are removed; pathOverlay and the other overlays
				// stay on the map across redraws.
				mMapView.getOverlays().removeAll(pathOverlay_array);
				pathOverlay_array.clear();
				
		        // Track rows: column 2 is latitude, 3 is longitude, 4 is a flag that is 1 where a
		        // new segment begins, and 5 is the time text shown in markers.
		        Cursor c = DBAndroidActivity.db.getTrack(DateTrack);
		        double lastLat;
		        double lastLon;
		        int numberOfPointsRetrieved = c.getCount();	
		        
		        if (numberOfPointsRetrieved > 0) {
		        	c.moveToFirst();
		        	// Values from the previous row, used to place a segment's end marker when the
		        	// next segment starts.
		        	String prev_time ="";
					int prev_Lat=0;
					int prev_Lon=0;
					int prev_FirstRun=0;
					
		        	while(!c.isAfterLast()) {	 			               	
		                  lastLat = c.getDouble(2);
		                  lastLon = c.getDouble(3);  
		                  
		                  // A new segment starts on the first row and on any row whose flag is 1.
		                  // For example, flags 0,0,1,0 give two segments, rows 0–1 and rows 2–3.
		                  // At row 2 the red end marker goes at row 1's point with row 1's time,
		                  // and the green begin marker goes at row 2.
		                  if (( c.getInt(4) == 1 )||(c.isFirst())) 
		                  {
		                	  pathOverlay_temp = new PathOverlay(Color.BLUE, this);
		                	  pathOverlay_array.add(pathOverlay_temp);
		                	  mMapView.getOverlays().add(pathOverlay_temp);
		                	  		                	  
		                	  // Skipped on the first row, where no previous point has been
		                	  // recorded yet. End markers come only from a following segment, so
		                	  // the last segment gets none here.
		                	  if ((prev_time!="") && (( c.getInt(4) == 1 ) ) && (show_end)) 
		                	  {
		                		  OverlayItem olItem1 = new OverlayItem("Время окончания", prev_time, new GeoPoint(prev_Lat, prev_Lon));
			                	  Drawable newMarker1 = getResources().getDrawable(R.drawable.circle_red);
			                      olItem1.setMarker(newMarker1);
			                      
			                      if ((prev_FirstRun == 1) && (show_begin)) 
			                      {
			                    	  // When the previous row itself opened a segment and begin
			                    	  // markers are shown, its start marker is the last item, so
			                    	  // the end marker is put just before it; otherwise appended.
			                    	  mItemsFirstRun.add(mItemsFirstRun.size()-1, olItem1);
			                      }
			                      else
			                      {
			                    	  mItemsFirstRun.add(olItem1);
			                      }
		                	  }
		                	  
		                	  if (show_begin) 
		                	  {
		                		  // Each begin marker sits at the row's own point and uses the
		                		  // row's own time text.
		                		  OverlayItem olItem = new OverlayItem("Время начала", c.getString(5), new GeoPoint((int)(lastLat*1E6), (int)(lastLon*1E6)));
			                	  Drawable newMarker = getResources().getDrawable(R.drawable.circle_green);
			                      olItem.setMarker(newMarker);	                	 
			                      mItemsFirstRun.add(olItem);
		                	  }
		                  }
		                  
		                  // Every row, including one that starts a segment, goes into the current
		                  // segment, so consecutive segments share no point.
		                  pathOverlay_temp.addPoint((int)(lastLat*1E6), (int)(lastLon*1E6));
		                  prev_time=c.getString(5);
			                	  
		                  prev_Lat = (int)(lastLat*1E6);
	                      prev_Lon = (int)(lastLon*1E6);
	                      prev_FirstRun = c.getInt(4);
	                      
		                  c.moveToNext();
		        	}

	    			GeoPoint currentPosition = null;	    			
	    			// The position counts as unset when either Lat or Lon is zero; then the
	    			// location marker and the centre are left as they were.
	    			if ((DBAndroidActivity.Lat!=0) && (DBAndroidActivity.Lon!=0)) 
	    			{
	    				currentPosition = new GeoPoint(DBAndroidActivity.Lat,DBAndroidActivity.Lon);
	    				myLocationOverlay.setLocation(currentPosition);
	    			}
		            // This flag is always true, so the map recentres whenever a position is known.
		            boolean centerToGpsPos = true;
		            if (centerToGpsPos && currentPosition != null) {
		            	this.mMapController.setCenter(currentPosition);
		            }
			            			           	  
		    	}		        		            
		        c.close();
		    	// The begin and end markers enter the overlay in one batch after the walk, in the
		    	// order built above.
		    	mMyFirstRunOverlay.addItems(mItemsFirstRun);
		    	mMapView.invalidate();
		    	
		    	// Photos
		        mItems.clear();
		        // Both photo lists and the overlay are emptied even when photos are off, so
		        // turning the preference off removes the photos on the next redraw.
		        mItemsPhotos.clear();
		        mMyLocationOverlay.removeAllItems();
		        
		        
		    	// Photo
			        if (show_photo) 
			        {
				        // Photo rows: column 1 is the text shown on tap, columns 3 and 4 are
				        // latitude and longitude, and the image data is the blob in the column
				        // named "Photo".
				        c = DBAndroidActivity.db.getTrackPhotos(DateTrack);
				        int numberOfPhotosRetrieved = c.getCount();				        
				
				        if (numberOfPhotosRetrieved > 0) {
				        	c.moveToFirst();
				        	while(!c.isAfterLast()) {
				        		
				        		// Заглушка
				        		lastLat = c.getDouble(3);
				        		lastLon = c.getDouble(4);
					            
					    		
					            // Each photo gets two items at the same point. This one, with the
					            // generic photo icon, is what the overlay draws; the other carries
					            // the decoded picture for the tap handler.
					            OverlayItem olItem = new OverlayItem("Here", "SampleDescription", new GeoPoint((int)(lastLat*1E6), (int)(lastLon*1E6)));
					            Drawable newMarker = getResources().getDrawable(R.drawable.photo_image);
					            olItem.setMarker(newMarker);
					            mItems.add(olItem);
					            
					            OverlayItem olItem1 = new OverlayItem("Photo", c.getString(1), new GeoPoint((int)(lastLat*1E6), (int)(lastLon*1E6)));
					            
    							// The blob is decoded into a bitmap and wrapped in an ImageView
    							// only to obtain a Drawable from it.
    							byte[] data = c.getBlob(c.getColumnIndex("Photo"));
    							
    							ImageView image = new ImageView(this);        							
    					        image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
    					        image.setScaleType(ImageView.ScaleType.FIT_XY);
    					        
    					        Drawable newMarker1 = image.getDrawable();
    					        
					            olItem1.setMarker(newMarker1);
					            mItemsPhotos.add(olItem1);
					                                
					            c.moveToNext();
				        	}
				        }
				                
				        c.close();
				    	// Only the icon items go into the overlay; mItemsPhotos stays outside it
				    	// and is used for lookup by index.
				    	mMyLocationOverlay.addItems(mItems);
				    	mMapView.invalidate();
			        }
		}					
		
	}
    
	
	/**
	 * Inflates the full-image layout, puts the drawable in it stretched to fit, and shows it in a
	 * dialog whose only button dismisses it.
	 */
	private void loadPhoto(Drawable drawable, int width, int height) {
		final AlertDialog.Builder ImageDialog = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);        
        Resources res = getResources();
        
        View layout = inflater.inflate(R.layout.custom_fullimage_dialog,
                (ViewGroup) findViewById(R.id.layout_root));
        
        ImageView image = (ImageView) layout.findViewById(R.id.fullimage);
        image.setImageDrawable(drawable);
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        
 
        ImageDialog.setView(layout);
        ImageDialog.setPositiveButton(res.getString(R.string.yes),         		
               new DialogInterface.OnClickListener(){
                   public void onClick(DialogInterface dialog, int id){
                           dialog.dismiss();
                   }
               });

        ImageDialog.create();        
        ImageDialog.show();		
	}
	
	
	@Override
    protected void onResume() {
  
		// Preferences are reread on every resume, each with true as its default, so changes made
		// in SettingsScreenOsm apply when the user returns. The map is then rebuilt before
		// super.onResume runs.
		show_photo = settings.getBoolean(getResources().getString(R.string.pref_photo), true);
        show_begin = settings.getBoolean(getResources().getString(R.string.pref_begin), true);
        show_end = settings.getBoolean(getResources().getString(R.string.pref_end), true);
		    
		pathChanged();
		 
        super.onResume();
    }
	
	@Override					
	protected void onPause() {
			
		super.onPause();		  
	}

	@Override
	protected void onStop() 
	{		
		super.onStop();
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.osm_menu, menu);
		
		return true;
	}
	
	 @Override
	    public boolean onOptionsItemSelected(final MenuItem item) {
		 	Intent i;
		 	
	        // Only osm_settings is handled. Any exception from starting that screen is logged, and
	        // the item is still reported as handled.
	        try {
	            
	        	    
	            switch (item.getItemId()) 
	            {
	            	
	            	case R.id.osm_settings: 	           		
		           		i = new Intent(this, SettingsScreenOsm.class);        		
		           		startActivity(i);
						break;	               		               		
	         }
	        } catch (final Exception e) {                
	                    Log.d(TAG, "System exception: " + e.toString());	                    
	        }
	        return true;
	 }
	
	 public void onBackPressed() {
			super.onBackPressed();
			
			// The custom transition is applied after super.onBackPressed has started finishing the
			// activity, and only when ANIMATION_MENU is on.
			if (DBAndroidActivity.ANIMATION_MENU) {
				overridePendingTransition(R.anim.anim3, R.anim.anim4);
			}
	   }
	         
}
