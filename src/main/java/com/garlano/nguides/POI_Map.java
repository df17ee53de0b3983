/*
 * Map activity that draws every POI in Global.marker_list as a tappable marker and, when
 * Global.has_user_pos is set, a circle at the user's position. Items are added to the two
 * ItemizedOverlay subclasses, then populate is called once, then the overlay is added to the
 * MapView, all within onCreate. Tapping a marker opens a dialog; choosing "Mostrar" stores that
 * POI's id in Global.POI_id_clicked and closes the activity. Global.map_key and the marker list
 * must be set before the activity starts.
 */
package com.garlano.nguides;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class POI_Map extends MapActivity {
	
	private MyAbsoluteLayout overlayGroup;
	private AbsoluteLayout.LayoutParams layout_params;
	
	private MapView map_view;
	private MapController map_controller;
	List<Overlay> mapOverlays; 
	
	Drawable drawable;
	MarkerItemizedOverlay itemizedoverlay; // marcadores
	
	Drawable blue_circle; // para quando tivermos activado o My Location
	CircleItemizedOverlay circle_overlay;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Reset on every start, so a choice left from an earlier visit is not read as a new one
        // when the user backs out without choosing.
        Global.POI_id_clicked = "";
        
        Log.i("FromJava", "POI_Map::onCreate, isChild? " + isChild() + "Global .x0 " + Global.x0 + " .y0 " + Global.y0 + " .width " + Global.width + " .height " + Global.height);
        
    	overlayGroup = new MyAbsoluteLayout(this);
    	// Alpha byte is 0, so the background is fully transparent.
    	overlayGroup.setBackgroundDrawable(new ColorDrawable(0x0000FF00));
        setContentView(overlayGroup);
        
        layout_params = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0);
        
        map_view = new MapView(this, Global.map_key); 
        map_controller = map_view.getController();
        
        overlayGroup.addView(map_view, layout_params);
        map_view.setEnabled(true);
        map_view.setClickable(true);
        map_view.setBuiltInZoomControls(true);
        mapOverlays = map_view.getOverlays();
        // Fallback image, kept if marker.png cannot be opened.
        drawable = this.getResources().getDrawable(android.R.drawable.arrow_up_float); // initial drawable
        try
        {
        	InputStream is = getAssets().open("marker.png");
        	drawable = new BitmapDrawable(BitmapFactory.decodeStream(is));
        	is.close();
        }
        catch (IOException e)
        {
        }
        itemizedoverlay = new MarkerItemizedOverlay(drawable, this); // marcadores
        
        if(Global.has_user_pos)
        {
        	blue_circle = this.getResources().getDrawable(android.R.drawable.arrow_up_float); // initial drawable
	        try
	        {
	            InputStream is = getAssets().open("blue_circle.png");
	        	blue_circle = new BitmapDrawable(BitmapFactory.decodeStream(is));
	        	is.close();
	        }
	        catch (IOException e)
	        {
	        }
	        
	        circle_overlay = new CircleItemizedOverlay(blue_circle, this);
	        
	        // GeoPoint takes latitude then longitude in microdegrees, so yll is the latitude;
	        // degrees are scaled by 1E6 and cast to int, which truncates toward zero, e.g. 38.7223
	        // becomes 38722300.
	        GeoPoint point = new GeoPoint((int) (Global.user_pos_yll * 1E6), (int) (Global.user_pos_xll * 1E6));
	        
	        OverlayItem overlayitem = new OverlayItem(point, "", "");
	    	circle_overlay.addOverlay(overlayitem);
	    	// populate must run after all items are added, because it reads size() and
	    	// createItem() to build the drawn list.
	    	circle_overlay.call_populate(); // para redesenhar o marcador da minha posição
	    	// Added before the marker overlay, so the POI markers are drawn on top of the circle.
	    	mapOverlays.add(circle_overlay); 	
        }
        
    	int vector_size = Global.marker_list.size();
    	for(int i = 0; i < vector_size; i++)
    	{
    		final Global.Point p = Global.marker_list.get(i);
    		UI_add_marker(p.POI_id, p.nome, p.xll, p.yll);
    		// With an empty marker list the map is never centred, but the zoom is still set.
    		if (i == 0) // centrar o mapa no primeiro POI
    		{
    			GeoPoint point = new GeoPoint((int) (p.yll * 1E6), (int) (p.xll * 1E6));
    			map_controller.setCenter(point);
    		}
    	}
        map_controller.setZoom(16);
        
    	// Markers added after this call are not shown until populate runs again.
    	itemizedoverlay.call_populate(); // para redesenhar os marcadores dos POI's
    	mapOverlays.add(itemizedoverlay); 
    }
    
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
	/**
	 * Tells MapActivity whether the user's position is shown, taken from the flag set by
	 * Global.set_user_pos.
	 */
	protected boolean isLocationDisplayed() {
	    return Global.has_user_pos;
	}

    private void UI_add_marker(String POI_id, String nome, double xll, double yll)
    {
    	GeoPoint point = new GeoPoint((int) (yll * 1E6), (int) (xll * 1E6));
    	// The name goes in the title and the POI id in the snippet; onTap reads both back for the
    	// dialog.
    	OverlayItem overlayitem = new OverlayItem(point, nome, POI_id);
    	itemizedoverlay.addOverlay(overlayitem);
    }
    
    class MarkerItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    	
    	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    	Context mContext;
    	
    	public MarkerItemizedOverlay(Drawable defaultMarker, Context context) {
    		// boundCenterBottom puts the image's bottom centre on the point, so the marker's tip
    		// marks the location.
    		super(boundCenterBottom(defaultMarker));
    		mContext = context;
    	}
    	
    	public void addOverlay(OverlayItem overlay) {
    	mOverlays.add(overlay);
    	}
    	
		public void call_populate()
		{
			populate();
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		@Override
		protected boolean onTap(int index) {
			// The index follows mOverlays order, because createItem returns items from that same
			// list.
			final OverlayItem item = mOverlays.get(index);
			AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
			dialog.setPositiveButton("Mostrar", new ButtonListener(item.getSnippet()));
			// Cancel's listener holds an empty id, so it clears Global.POI_id_clicked and leaves
			// the map open.
			dialog.setNegativeButton("Cancelar", new ButtonListener(""));
			dialog.setMessage(item.getTitle());
			dialog.show();
			return true;
		}
		
		public class ButtonListener implements DialogInterface.OnClickListener
		{
			private String POI_id;
			
			public ButtonListener(String POI_id)
			{
				super();
				this.POI_id = POI_id;
			}
			
			public void onClick(DialogInterface dialog, int which) {
				
		        // Written before the check, so Cancel also overwrites any earlier choice.
		        Global.POI_id_clicked = this.POI_id;
		        
				if (this.POI_id != "")
				{
			        Log.i("FromJava", "ButtonListener::onClick: POI_id " + POI_id);
					// Closes the map once a POI is chosen; the chosen id remains in
					// Global.POI_id_clicked.
					POI_Map.this.finish();
				}
			}
		}
	}
    
    class CircleItemizedOverlay extends ItemizedOverlay<OverlayItem> {
    	
    	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
    	Context mContext;
    	
    	public CircleItemizedOverlay(Drawable defaultMarker, Context context) {
    		// boundCenter centres the circle on the user's point, unlike the bottom-anchored POI
    		// markers.
    		super(boundCenter(defaultMarker));
    		mContext = context;
    	}
    	
    	public void addOverlay(OverlayItem overlay) {
    	mOverlays.add(overlay);
    	}
    	
		public void call_populate()
		{
			populate();
		}
		
		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}
	}

    class MyAbsoluteLayout extends AbsoluteLayout
    {
      	public MyAbsoluteLayout(Context context) {
      		super(context);
      	}
      	
      	/**
      	 * Logs each size change, then leaves layout to AbsoluteLayout.
      	 */
      	protected void onSizeChanged(int w, int h, int oldw, int oldh)
      	{
    		Log.i("FromJava", "MyAbsoluteLayout::onSizeChanged: w " + w + " h " + h + " oldw " + oldw + " oldh " + oldh);
    		super.onSizeChanged(w, h, oldw, oldh);
      	}
    };	
}
