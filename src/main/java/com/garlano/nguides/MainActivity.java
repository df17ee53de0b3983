/*
 * Bridges a native app to Android. The native side calls public methods such as edit, show_map,
 * alert_dialog, http_get or FBPost, and answers come back through the native callback methods
 * declared near the end. Requests that touch views are packed into a Bundle with an "action" key
 * and sent to m_Handler, which runs the matching UI_ method on the main thread. HTTP requests and
 * Facebook feed posts run on worker threads; HTTP results are left in shared fields that
 * http_get_result, http_get_result_size and http_get_error read. Location listeners are registered
 * in onResume and removed in onPause, and map data passes through the static Global class.
 */
package com.garlano.nguides;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.ImageView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.google.android.maps.MapView;
import com.ideaworks3d.marmalade.LoaderActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Extends the loader activity, whose inherited m_FrameLayout receives the overlay built in
 * onCreate.
 */
public class MainActivity extends LoaderActivity {
    /**
     * Set in onCreate. The Runnable posted by FBLogin uses it as the activity for the login flow.
     */
    private static MainActivity m_Activity;

    /**
     * Reused by UI_edit for each new text box. onCreate declares a local of the same name for the
     * splash views, which shadows this field.
     */
    private AbsoluteLayout.LayoutParams layout_params;
    private AbsoluteLayout.LayoutParams map_layout_params;

    /**
     * Obtained in onCreate. It starts uploading only after start_tracker and is stopped in
     * onDestroy.
     */
    GoogleAnalyticsTracker tracker;

    private LocationManager locationManager = null;
    private LocationListener listenerCoarse = null;
    private LocationListener listenerFine = null;
    /**
     * Last fix from a listener or a last-known lookup. It stays null until one exists, which is
     * what location_available reports.
     */
    private Location currentLocation = null;
    private boolean locationAvailable = true;
    private Facebook m_Facebook = null;

    private String m_AppId = null;
    private String m_Message = null;
    private String m_Link = null;
    private String m_Name = null;
    private String m_Caption = null;
    private String m_Picture = null;
    private String m_Description = null;

    /**
     * Absolute layout stacked over the frame layout. It holds the splash views until
     * hide_splash_screen, and the text box while an edit is open.
     */
    private MyAbsoluteLayout overlayGroup;
    private MapView map_view;
    private InputMethodManager mgr;
    /**
     * Non-null only while editing is true; return_to_Airplay nulls it after taking its text.
     */
    private EditText text_box;
    /**
     * Guards UI_edit so a second edit request is ignored while a box is open, and
     * return_to_Airplay uses it so an edit ends only once.
     */
    private boolean editing = false;
    /**
     * Read by the alert's OK handler when pressed, not when the dialog is built, so it reflects
     * the most recent UI_alert_dialog call.
     */
    private boolean quit_after_dialog = false;

    private ImageView splash;
    private ImageView splash_background;
    /**
     * Created during field initialisation, so it is bound to the main thread that constructs the
     * activity. The public request methods, called from the native thread, reach the views through
     * it.
     */
    private final Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle  bundle  = msg.getData();
            // Each public request method stores one of these action strings; the other bundle keys
            // read below must match the ones that method puts.
            String  action  = bundle.getString("action");

            if      (action == "edit")
                    UI_edit(    bundle.getString("text") , 
                                bundle.getInt("x0"),
                                bundle.getInt("y0"),
                                bundle.getInt("width"),
                                bundle.getInt("height"),
                                bundle.getInt("input_type"),
                                bundle.getBoolean("single_line"));
            else if (action == "show_map")
                    UI_show_map(bundle.getInt("x0"),
                                bundle.getInt("y0"),
                                bundle.getInt("width"),
                                bundle.getInt("height"));
            else if (action == "alert_dialog")
                    UI_alert_dialog( bundle.getString("message"),
                                     bundle.getBoolean("quit"));
            else if (action == "ok_cancel_dialog")
                    UI_ok_cancel_dialog(bundle.getString("title"),
                                        bundle.getString("message"),
                                        bundle.getString("button1"),
                                        bundle.getString("button2"));
            else if (action == "request_close")
                    return_to_Airplay();
            else if (action == "hide_splash_screen") {
                    // Removes the picture and its black backing added in onCreate, uncovering the
                    // native surface beneath.
                    overlayGroup.removeView(splash);
                    overlayGroup.removeView(splash_background);
            }

            Log.i("FromJava", "handleMessage, msg " + msg + " bundle " + bundle);
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("FromJava", "onConfigurationChanged, newConfig " + newConfig);

        // Any open edit is ended first, so its text reaches edit_callback before the layout
        // changes.
        return_to_Airplay();
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Acts only while editing. The steps run in order: the keyboard is hidden while text_box is
     * still attached (close_keyboard needs its window token), the text is read before the view is
     * removed and the field nulled, and only then is it handed to the native side. Clearing
     * editing first turns a repeat call (Enter plus Back, or a key then a configuration change)
     * into a no-op, so each edit gives exactly one edit_callback.
     */
    private void return_to_Airplay() {
        Log.i("FromJava", "return_to_Airplay called, editing = " + editing);
        if (editing) {
            editing = false; 
            Log.i("FromJava", "returning to Airplay");
            close_keyboard();
            String string = text_box.getText().toString();
            overlayGroup.removeView(text_box);
            text_box = null;
            edit_callback(string);
        }
    }

    /**
     * With quit true, pressing OK also asks the native side to close through
     * request_quit_callback. Dismissing the dialog any other way, such as with Back, makes no
     * callback.
     */
    private void UI_alert_dialog(String message, boolean quit) {
        quit_after_dialog = quit;
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(message);
        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // If requested, continue with closing the program
                if (quit_after_dialog)
                    request_quit_callback();
            }
        });
        alertDialog.show();
    }

    /**
     * The dialog is not cancelable, so the user must press one of the two buttons and
     * ok_cancel_callback always receives 1 or 2.
     */
    private void UI_ok_cancel_dialog(String title, String message, String button1, String button2) {
        new AlertDialog.Builder(this)
            .setCancelable(false)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(button1, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ok_cancel_callback(1); // Ok button
                }
            })
            .setNegativeButton(button2, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ok_cancel_callback(2); // Cancel button
                }
            })
            .create().show();
    }

    /**
     * Does nothing while a box is already open. The box is placed at x0, y0 with wrap-content
     * layout params, so its size comes from setWidth and setHeight rather than from the params.
     */
    private void UI_edit(final String text, int x0, int y0, int width, int height, int input_type, boolean single_line) {
        Log.i("FromJava","UI_edit text " + text + " x0 " + x0 + " y0 " + y0 + " width " + width + " height " + height + " input_type " + input_type + " editing " + editing + " single_line " + single_line);

        if (!editing) {
            text_box = new EditText(this);
            text_box.setSingleLine(single_line);
            text_box.setWidth(width);
            text_box.setHeight(height);
            text_box.setText(text);
            // An input_type of 0 leaves the EditText's default type and skips the password check.
            if (input_type != 0) {
                text_box.setInputType(input_type);
                // Set up the password transformation method manually
                int variation = input_type & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
                // The mask keeps the class and variation bits and drops flags. For example,
                // TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD | TYPE_TEXT_FLAG_NO_SUGGESTIONS
                // reduces to TYPE_CLASS_TEXT | TYPE_TEXT_VARIATION_PASSWORD and matches the first
                // case.
                if ((variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) ||
                    (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)) ||
                    (variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD))) {
                    // The hidden password variations of the text and number classes mask the
                    // shown characters with this transformation.
                    text_box.setTransformationMethod(new PasswordTransformationMethod());
                    Log.i("FromJava", "UI_edit text, setTransformationMethod to PasswordTransformationMethod()");
                }
            }
            layout_params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, AbsoluteLayout.LayoutParams.WRAP_CONTENT, x0, y0);
            overlayGroup.addView(text_box, layout_params);
            // mgr is fetched only here, so open_keyboard and close_keyboard do nothing before the
            // first edit.
            mgr = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);

            // If enter is pressed, close the text box and return to Airplay. Also return to Airplay
            //  if the back button is pressed
            text_box.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Enter counts only on key down; a key-up Enter is not handled and goes to
                    // default handling. Back matches on any action, and a repeat call is harmless
                    // because return_to_Airplay checks editing.
                    boolean handled = false;

                    // Enter pressed, close text box, return to Airplay
                    if (((event.getAction() == KeyEvent.ACTION_DOWN) &&
                         (keyCode == KeyEvent.KEYCODE_ENTER)) ||
                        (keyCode == KeyEvent.KEYCODE_BACK)) {
                        return_to_Airplay();
                        handled = true;
                    }
                    return handled;
                }
            });

            layout_params.x = x0;
            layout_params.y = y0;

            Log.i("FromJava", "mgr " + getSystemService(Activity.INPUT_METHOD_SERVICE));
            // Focus goes to the box first so that the keyboard opened next is attached to it.
            // editing is set last, once the box is in place.
            text_box.requestFocus();
            open_keyboard();
            editing = true;
        }
    }

    /**
     * SHOW_FORCED shows the keyboard without the user touching the field; it stays up until
     * close_keyboard hides it.
     */
    private void open_keyboard() {
        if (mgr != null)
            mgr.showSoftInput(text_box, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Uses text_box's window token, so it must run while text_box is still set and attached, as
     * return_to_Airplay arranges.
     */
    private void close_keyboard() {
        if (mgr != null)
            mgr.hideSoftInputFromWindow(text_box.getWindowToken(), 0);
    }

    /* Pass the Facebook login result on, or let Airplay know that a POI was clicked
        or the POI MapView was left. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i("FromJava", "MainActivity::onActivityResult, requestCode " + requestCode + " resultCode " + resultCode + " RESULT_OK is " + Activity.RESULT_OK + " RESULT_CANCELED is " + Activity.RESULT_CANCELED + " Global.POI_id_clicked " + Global.POI_id_clicked);

        // 100 is the request code FBLogin passes to authorize, so the SDK can finish the login.
        // Any other code is treated as the return of the map started by UI_show_map with code 1:
        // either a clicked POI id is passed on, or pop_view_callback reports that the map was
        // left.
        if (requestCode == 100)         // FB login dialog
            m_Facebook.authorizeCallback(requestCode, resultCode, data);
        else {
            // If the user clicked a POI, we also need to let Airplay know to open a specific POI
            if (Global.POI_id_clicked != "") {
                POI_click_callback(Global.POI_id_clicked);
            }
            else
                pop_view_callback();
        }
    }

    /**
     * The map rectangle is passed through static Global fields rather than Intent extras.
     */
    public void UI_show_map(int x0, int y0, int width, int height) {
        Log.i("FromJava", "UI_show_map, x0 " + x0 + " y0 " + y0 + " width " + width + " height " + height );
        Global.x0       = x0;
        Global.y0       = y0;
        Global.width    = width;
        Global.height   = height;

        // Clearing the id before launch means onActivityResult cannot pass a stale id from an
        // earlier map visit to POI_click_callback.
        Global.POI_id_clicked = "";

        Intent i = new Intent(this, POI_Map.class);
        // The map opens in place over the native screen, with no transition.
        i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Code 1 is anything other than 100, so onActivityResult routes the return to the map
        // branch.
        startActivityForResult(i, 1);

        Log.i("FromJava", "MainActivity::UI_show_map: Global.POI_id_clicked " + Global.POI_id_clicked);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The overlay is added above the inherited frame layout. Both splash views cover the whole
        // display from 0,0 until hide_splash_screen removes them.
        super.onCreate(savedInstanceState);

        // Get an Analytics tracker.
        tracker = GoogleAnalyticsTracker.getInstance();

        m_Activity = this;

        overlayGroup = new MyAbsoluteLayout(this);
        m_FrameLayout.addView(overlayGroup);

        splash = new ImageView(this);
        try {
                // If the asset is missing, the IOException leaves the picture empty, and the black
                // backing still covers the screen.
                InputStream is = this.getAssets().open("splash.jpg");
                splash.setImageBitmap(BitmapFactory.decodeStream(is));
                is.close();
        } catch (IOException ex) {
                // Do nothing, it just won't show the splash screen
        }
        splash.setScaleType(ImageView.ScaleType.FIT_CENTER);
        splash_background = new ImageView(this);
        ColorDrawable splashBack = new ColorDrawable(Color.BLACK);
        splash_background.setImageDrawable(splashBack);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Sized from the display metrics at creation. It is shared by both views, and the picture
        // is added second so it draws over the black backing.
        AbsoluteLayout.LayoutParams layout_params = new AbsoluteLayout.LayoutParams(dm.widthPixels, dm.heightPixels, 0, 0);

        overlayGroup.addView(splash_background, layout_params);
        overlayGroup.addView(splash, layout_params);
    }

    /**
     * Behaves like a plain AbsoluteLayout; its only addition is logging each size change.
     */
    class MyAbsoluteLayout extends AbsoluteLayout {
        public MyAbsoluteLayout(Context context) {
            super(context);
        }
        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            Log.i("FromJava", "MyAbsoluteLayout::onSizeChanged: w " + w + " h " + h + " oldw " + oldw + " oldh " + oldh);
            super.onSizeChanged(w, h, oldw, oldh);
        }
    }

    /**
     * Runs on every onResume. It first seeds currentLocation from a cached fix: the GPS one when
     * GPS is enabled and has a fix, otherwise the network one. If both are null, currentLocation
     * becomes null even if an earlier fix existed. It then asks for updates only from providers
     * enabled at this moment: network with 500 ms and 1000 m minimums, GPS with 500 ms and 50 m.
     */
    private void registerLocationListeners(){
        // Acquire a reference to the system Location Manager
        locationManager = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);

        /* Setting the current location from the last known locations. */

        // Prefer the last known location of the GPS Provider
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (currentLocation == null) {
                currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        /* Creating the listeners for the location updates. */
        if(listenerFine == null || listenerCoarse == null) {
            createLocationListeners();
        }

        // Register the listener with the Location Manager to receive location updates by Network Provider
        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                                                   500,
                                                   1000,
                                                   listenerCoarse);
        }
        // Register the listener with the Location Manager to receive location updates by GPS Provider
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                                   500,
                                                   50,
                                                   listenerFine);
        }
    } // end registerLocationListeners

    /**
     * Every fix replaces currentLocation, whatever its accuracy. Each listener unregisters itself
     * once a fix is accurate enough, and the next onResume registers it again.
     */
    private void createLocationListeners() {
        // Define a listener that responds to location updates
        listenerCoarse = new LocationListener() {
            public void onStatusChanged (String provider, int status, Bundle extras){
                switch(status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        locationAvailable = false;
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        locationAvailable = false;
                        break;
                    case LocationProvider.AVAILABLE:
                        locationAvailable = true;
                        break;
                }
            }
            public void onProviderEnabled(String provider){
            }
            public void onProviderDisabled(String provider){
            }
            public void onLocationChanged(Location location) {
                currentLocation = location;

                Log.i("FromJava", "Coarse: location.getAccuracy() " + location.getAccuracy() + " hasAccuracy? " + location.hasAccuracy());
                // Without hasAccuracy, a fix carrying no accuracy would report 0.0 and pass the
                // bound. For example, a 350 m network fix stops network updates, while a 1500 m
                // fix keeps them coming.
                if (location.getAccuracy() < 1000 && location.hasAccuracy()) {
                    locationManager.removeUpdates(this);
                }
            }
        };
        listenerFine = new LocationListener() {
            public void onStatusChanged (String provider, int status, Bundle extras){
                switch(status) {
                    case LocationProvider.OUT_OF_SERVICE:
                        locationAvailable = false;
                        break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                        locationAvailable = false;
                        break;
                    case LocationProvider.AVAILABLE:
                        locationAvailable = true;
                        break;
                }
            }
            public void onProviderEnabled(String provider){
            }
            public void onProviderDisabled(String provider){
            }
            public void onLocationChanged(Location location) {
                currentLocation = location;

                Log.i("FromJava", "Fine: location.getAccuracy() " + location.getAccuracy() + " hasAccuracy? " + location.hasAccuracy());
                // For example, a 30 m GPS fix stops GPS updates, while a 120 m fix keeps them
                // coming.
                if (location.getAccuracy() < 100 && location.hasAccuracy()) {
                    locationManager.removeUpdates(this);
                }
            }
        };
    } //end createLocationListeners


    @Override
    protected void onResume() {
        // Listeners are registered before the superclass resumes and removed in onPause before it
        // pauses.
        registerLocationListeners();
        super.onResume();
    }

    //========================================
    // Pauses the location listeners when the application isn't in use.
    //========================================



    @Override protected void onPause()
    {
        // locationManager is null when onResume has never run, and then there is nothing to
        // remove.
        if(locationManager != null){
            // Removed even when a provider was disabled meanwhile, as its listener stays registered.
            if (listenerCoarse != null)
                locationManager.removeUpdates(listenerCoarse);
            if (listenerFine != null)
                locationManager.removeUpdates(listenerFine);
        }
        super.onPause();
    }

    public void location_start()
    {
    }

    public boolean location_available()
    {
        // True once any fix is known, including a cached one read on resume, however old.
        return currentLocation != null;
    }

    /**
     * Returns longitude then latitude, from currentLocation when it is set. Otherwise
     * get_a_location scans the enabled providers and may return -1000 for both values.
     */
    public double[] location_read() {
        double[] result= new double[2];

        if (currentLocation != null) {
            result[0] = currentLocation.getLongitude(); // Airplay expects the order longitude, latitude
            result[1] = currentLocation.getLatitude();
        }
        else
            result = get_a_location();

        return result;
    }

    @Override
    protected void onDestroy() {
        // The tracker comes from getInstance and is stopped here, after the superclass has run its
        // own teardown.
        super.onDestroy();

        // Stop the tracker when the Activity terminates.
        tracker.stop();
    }

    /**
     * Called from the native thread. It only queues the request and returns "" at once; the typed
     * text arrives later through edit_callback once the user presses Enter or Back.
     */
    public String edit(
        String string, 
        int x0,
        int y0, 
        int width,
        int height,
        int input_type,
        boolean single_line) {

        Log.i("FromJava","edit, text " + string + " x0 " + x0 + " y0 " + y0 + " width " + width + " height " + height + " input_type " + input_type);

        // obtainMessage takes a pooled Message; the bundle's keys must match those handleMessage
        // reads for "edit".
        Message msg = m_Handler.obtainMessage();
        Bundle b    = new Bundle();
        b.putString ("action"       , "edit");
        b.putString ("text"         , string);
        b.putInt    ("x0"           , x0);
        b.putInt    ("y0"           , y0);
        b.putInt    ("width"        , width);
        b.putInt    ("height"       , height);
        b.putInt    ("input_type"   , input_type);
        b.putBoolean("single_line"  , single_line);
        msg.setData(b);
        m_Handler.sendMessage(msg);

        return "";
    }

    /**
     * With quit true, pressing OK later triggers request_quit_callback.
     */
    public void alert_dialog(String message, boolean quit) {
        Log.i("FromJava", "alert_dialog, message " + message);

        Message msg = m_Handler.obtainMessage();
        Bundle b    = new Bundle();
        b.putString("action", "alert_dialog");
        b.putString("message", message);
        b.putBoolean("quit", quit);
        msg.setData(b);
        m_Handler.sendMessage(msg);
    }

    /**
     * The user's choice comes back later through ok_cancel_callback, 1 for button1 and 2 for
     * button2.
     */
    public void ok_cancel_dialog(String title, String message, String button1, String button2) {
        Message msg = m_Handler.obtainMessage();
        Bundle b    = new Bundle();
        b.putString("action" ,  "ok_cancel_dialog");
        b.putString("title"  ,  title);
        b.putString("message",  message);
        b.putString("button1",  button1);
        b.putString("button2",  button2);
        msg.setData(b);
        m_Handler.sendMessage(msg);
    }

    /**
     * On the main thread, this ends an open edit and delivers its text through edit_callback; with
     * no edit open, it does nothing.
     */
    public void request_close() {
        Log.i("FromJava", "request_close");

        Message msg = m_Handler.obtainMessage();
        Bundle b    = new Bundle();
        b.putString("action", "request_close");
        msg.setData(b);
        m_Handler.sendMessage(msg);
    }

    public void hide_splash_screen() {
        Log.i("FromJava", "hide_splash_screen");

        Message msg = m_Handler.obtainMessage();
        Bundle b    = new Bundle();
        b.putString("action", "hide_splash_screen");
        msg.setData(b);
        m_Handler.sendMessage(msg);
    }

    /**
     * Queues the map launch; the outcome arrives later through onActivityResult as
     * POI_click_callback or pop_view_callback.
     */
    public void show_map(int x0, int y0, int width, int height) {
        Log.i("FromJava", "show_map, x0 " + x0 + " y0 " + y0 + " width " + width + " height " + height);

        Message msg = m_Handler.obtainMessage();
        Bundle b    = new Bundle();
        b.putString ("action"       , "show_map");
        b.putInt    ("x0"           , x0);
        b.putInt    ("y0"           , y0);
        b.putInt    ("width"        , width);
        b.putInt    ("height"       , height);
        msg.setData(b);
        m_Handler.sendMessage(msg);
    }

    /**
     * This method and the next three only store into static Global state, the same class
     * UI_show_map uses for the map rectangle. They touch no view, so they need no handler message.
     */
    public void add_marker(String id, String title, double xll, double yll) {
        Global.add_marker(id, title, xll, yll);
    }

    public void set_user_pos(double xll, double yll) {
        Global.set_user_pos(xll, yll);
    }

    public void clear_markers() {
        Global.clear_markers();
    }

    public void set_map_key(String key) {
        Global.map_key = key;
    }

    //=======================================================
    // The JNI functions to interact with Google Analytics
    //=======================================================

    /**
     * Starts the tracker with the given account id
     * @param accountId account id
     */
    public void start_tracker(String accountId)
    {
        Log.i("FromJava", "start_tracker");

        // The launch page view is recorded right after starting, so every session begins with
        // "/launched".
        tracker.start(accountId, 30, this); // uploading data every 30 seconds

        // Track the application launch as a page view
        tracker.trackPageView("/launched");
    }

    public void track_pageview(String page)
    {
        tracker.trackPageView(page);
    }

    public void track_event(String category, String action, String label, int value)
    {
        tracker.trackEvent(category, action, label, value);
    }

    // Reports the result of a post dialog to the native side
    private final class PostDialogListener implements Facebook.DialogListener {
        /**
         * Success means the reply carried a post id. A reply without one leaves post_id null,
         * which is reported as a failed post.
         */
        public void onComplete(Bundle values) {
            final String postId = values.getString("post_id");
            FBPostCallback(postId != null);
        }
        public void onFacebookError(FacebookError e) {
            FBPostCallback(false);
        }
        public void onError(DialogError e) {
            FBPostCallback(false);
        }
        public void onCancel() {
            FBPostCallback(false);
        }
    }
    // Stuff for FB login
    public void FBLogin(String m_AppId) {

        setIgnoreFocusLoss(true);

        // Each login builds a new Facebook object, which replaces the session that FBPost,
        // FBGetUID and the other Facebook methods use.
        this.m_AppId = m_AppId;
        m_Facebook = new Facebook(this.m_AppId);

        // Posted so that authorize runs on the main thread. Request code 100 is what
        // onActivityResult matches to forward the result to authorizeCallback.
        m_Handler.post(new Runnable()
        {
            public void run() {
                m_Facebook.authorize  (m_Activity, new String[] { "offline_access", "publish_stream" }, 100, new LoginDialogListener());
            }
        });
    }

    public void FBLogout() {
        // Any exception, including the one from calling logout before any FBLogin, is logged and
        // swallowed.
        try {
            m_Facebook.logout(this);
        } catch (Exception ex) {
            Log.i("Facebook", "Exception on logout: " + ex);
        }
    }

    public void FBPost(
                        String m_Message    ,
                        String m_Link       ,
                        String m_Name       ,
                        String m_Caption    ,
                        String m_Picture    ,
                        String m_Description)
    {
        // Before any FBLogin, nothing is sent and no FBPostCallback is made.
        if (m_Facebook != null) {

            this.m_Message      = m_Message;
            this.m_Link         = m_Link;
            this.m_Name         = m_Name;
            this.m_Caption      = m_Caption;
            this.m_Picture      = m_Picture;
            this.m_Description  = m_Description;

            // The runnable reads the m_ fields when it runs, not when it is started. It performs a
            // blocking request on its own thread, as network access is barred on the UI thread.
            new Thread(new Runnable()
            {
                public void run() {
                    Bundle parameters = new Bundle();
                    parameters.putString("access_token",    m_Facebook.getAccessToken());
                    parameters.putString("message"     ,    m_Message);
                    parameters.putString("link"        ,    m_Link);
                    parameters.putString("name"        ,    m_Name);
                    parameters.putString("caption"     ,    m_Caption);
                    parameters.putString("picture"     ,    m_Picture);
                    parameters.putString("description" ,    m_Description);
                    // The graph answers the new post's id; PostDialogListener reports the
                    // outcome to the native side.
                    PostDialogListener listener = new PostDialogListener();
                    try {
                        Bundle values = new Bundle();
                        // optString with a null default leaves post_id null when the reply has no
                        // id. Any other failure, such as a network or JSON error, is caught below
                        // and reported as false. FBPostCallback runs on this worker thread.
                        values.putString("post_id", Util.parseJson(m_Facebook.request("me/feed", parameters, "POST")).optString("id", null));
                        listener.onComplete(values);
                    } catch (FacebookError e) {
                        listener.onFacebookError(e);
                    } catch (Throwable t) {
                        // No publishing credentials or publishing failed
                        listener.onError(new DialogError(t.toString()));
                    }
                }
            }).start();
        }
    }

    // Get the access token
    public String FBGetAccessToken() {
        // Returns "" before any FBLogin.
        return (m_Facebook == null) ? "" : m_Facebook.getAccessToken();
    }

    // Get the user id
    public String FBGetUID() {
        // Runs a blocking request on the caller's thread. Any failure, including a reply with no
        // id, which makes getString throw, yields "".
        if (m_Facebook == null)
            return "";

        // Get user's own information
        Bundle parameters = new Bundle();
        parameters.putString("access_token", m_Facebook.getAccessToken());
        String UID = "";
        try {
            UID = Util.parseJson(m_Facebook.request("me", parameters)).getString("id");
        } catch (Throwable t) {
        }

        return UID;
    }

    /**
     * False before any FBLogin.
     */
    public boolean FB_isSessionValid() {
        return (m_Facebook == null) ? false : m_Facebook.isSessionValid();
    }

 
    /**
     * Makes exactly one FBLoginCallback per outcome. onComplete still checks isSessionValid rather
     * than assuming the login worked.
     */
    private final class LoginDialogListener implements Facebook.DialogListener {
        public void onComplete(Bundle values) {
            FBLoginCallback(m_Facebook.isSessionValid());
        }
        public void onFacebookError(FacebookError error) {
            FBLoginCallback(false);
        }
        public void onError(DialogError error) {
            FBLoginCallback(false);
        }
        public void onCancel() {
            FBLoginCallback(false);
        }
    }

    /**
     * http_callback and FBPostCallback are called from worker threads. edit_callback,
     * ok_cancel_callback, POI_click_callback, pop_view_callback and request_quit_callback are
     * called from the main thread.
     */
    public native void FBLoginCallback  (boolean loginOK);
    public native void FBPostCallback   (boolean publishOK);
    public native void POI_click_callback(String POI_id);
    public native void edit_callback    (String text);
    public native void http_callback    ();
    public native void ok_cancel_callback(int button);
    public native void pop_view_callback();
    public native void request_quit_callback();

    //================================
    // HttpClient stuff
    //================================

    private static int result_size   = 0;
    class SynchronizedBuffer {
              String  value;
              boolean valueSet = false;

              synchronized String get() {
                  if (!valueSet)
                      try {
                          wait();
                      } catch (InterruptedException e) {
                          System.out.println("InterruptedException caught");
                      }
                  System.out.println("Got: " + value);
                  valueSet = false;
                  notifyAll();
                  return value;
              }

              synchronized void put(String value) {
                  if (valueSet)
                      try {
                          wait();
                      } catch (InterruptedException e) {
                          System.out.println("InterruptedException caught");
                      }
                  this.value = value;
                  valueSet = true;
                  System.out.println("Put: " + value);
                  notifyAll();
              }
    }

    /**
     * Body of the last response read successfully, written under the activity's lock just before
     * http_callback. A failed read leaves the previous array in place.
     */
    private byte[]                  result;
    private SynchronizedBuffer      synchronized_buffer = new SynchronizedBuffer();
    private boolean                 http_error  = false;

    /**
     * The most recently started request of each kind, kept only so http_abort_connection can reach
     * it.
     */
    HttpGet httpMethod_get = null;
    HttpPost httpMethod_post = null;

    private DefaultHttpClient   http_client     = null;
    private List<NameValuePair> nameValuePairs;


    /**
     * reset true starts a new list holding this pair, and false appends to it. For example,
     * ("a","1",true) then ("b","2",false) gives a=1, b=2. http_post takes the list as it stands
     * when called, and a later reset builds a new list without touching that one.
     */
    public void http_post_set_param(String key, String value, boolean reset) {
        if (reset)
            nameValuePairs = new ArrayList<NameValuePair>(); // As POST params will be parsed one by one in Airplay, initialise the array when resetting

        nameValuePairs.add(new BasicNameValuePair(key, value));
    }

    /**
     * Only the last request started of the chosen kind can be aborted; if none has been started,
     * nothing happens.
     */
    public void http_abort_connection(boolean post) {
        if (post) {
            if (httpMethod_post != null)
                httpMethod_post.abort();
        }
        else {
            if (httpMethod_get != null)
                httpMethod_get.abort();
        }
    }

    /**
     * Static, and set by inputStreamToByteArray. It equals result.length after a successful read
     * and stays 0 when reading the body fails.
     */
    public int http_get_result_size() {
         return result_size;
    }

    public byte[] http_get_result() {
        Log.i("FromJava", "http_get_result");
        return result;
    }

    public boolean http_get_error() {
        Log.i("FromJava", "http_get_error, http_error " + http_error);
        return http_error;
    }

    /**
     * Created lazily and then shared. The thread-safe connection manager lets concurrent GET and
     * POST threads use one client. With expect-continue off, POST bodies are sent without waiting
     * for a 100 Continue, and the registry maps http to port 80 and https to port 443.
     */
    public DefaultHttpClient getClient() {
        if(http_client!=null) {
            return http_client;
        }
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params,HttpVersion.HTTP_1_1);
        params.setBooleanParameter("http.protocol.expect-continue", false);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
        http_client = new DefaultHttpClient(manager, params);
        return http_client;
    }

    // Initiate a HttpGet request asynchronously. The result will come later, as a callback
    // to C++.
    public void http_get(final String url) {
        // Create a response handler
        final ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

            // Runs on the worker thread inside execute. The status code is only logged, so a 404
            // page's body is delivered with http_error false like any other response.
            public String handleResponse(HttpResponse response) {
                StatusLine statusLine = response.getStatusLine();
                Log.d("FromJava", " statusCode - " + statusLine.getStatusCode());
                Log.d("FromJava", " statusReasonPhrase - " + statusLine.getReasonPhrase());
                HttpEntity entity = response.getEntity();
                // One delivery at a time: result, its size and http_error stay this request's
                // until its http_callback has returned.
                synchronized (MainActivity.this) {
                    try {
                        result     = inputStreamToByteArray(entity);
                        http_error = false;

                        Log.i("FromJava", "All ok, calling http_callback");
                        http_callback();
                    } catch (IOException e) {
                            Log.i("FromJava", "Calling http_callback, IO exception"      );
                            http_error = true;
                            http_callback();
                    }
                }

                // execute returns this string to run, which ignores it; the body travels through
                // result instead.
                return "";
            }
        };

        // Create a separate thread to perform the actual HttpGet
        new Thread()
        {
            // ClientProtocolException extends IOException, so its catch must come first. Both
            // paths report through http_callback under the same lock as the response handler.
            public void run() {
                try {
                    DefaultHttpClient client = getClient();
                    // Each thread fetches the URL it was started with, even if a later call has
                    // replaced the fields; httpMethod_get only keeps it for http_abort_connection.
                    HttpGet method = new HttpGet(url);
                    httpMethod_get = method;
                    client.execute(method, responseHandler);
                } catch (ClientProtocolException s) {
                        // Client protocol handling
                        Log.i("FromJava", "Calling http_callback, Client protocol exception " + s);
                        synchronized (MainActivity.this) {
                            http_error = true;
                            http_callback();
                        }
                } catch (IOException s) {
                        // Text not retrieved
                        Log.i("FromJava", "Calling http_callback, IO Exception (2) " + s);
                        synchronized (MainActivity.this) {
                            http_error = true;
                            http_callback();
                        }
                }//end catch
            }
        }.start();
    } // end http_get

    // Initiate a HttpPost request asynchronously. The result will come later, as a callback
    // to C++.
    public void http_post(final String url) {
        // Captured on the calling thread, before the worker starts.
        final List<NameValuePair> pairs = nameValuePairs;

        // Create a response handler
        final ResponseHandler<String> responseHandler = new ResponseHandler<String>() {

            public String handleResponse(HttpResponse response) {
                StatusLine statusLine = response.getStatusLine();
                Log.d("FromJava", " statusCode - " + statusLine.getStatusCode());
                Log.d("FromJava", " statusReasonPhrase - " + statusLine.getReasonPhrase());
                HttpEntity entity = response.getEntity();
                // One delivery at a time: result, its size and http_error stay this request's
                // until its http_callback has returned.
                synchronized (MainActivity.this) {
                    try {
                        result     = inputStreamToByteArray(entity);
                        http_error = false;

                        Log.i("FromJava", "All ok (post), calling http_callback");
                        http_callback();
                    } catch (IOException e) {
                            Log.i("FromJava", "Calling http_callback, IO exception"      );
                            http_error = true;
                            http_callback();
                    }
                }

                return "";
            }
        };

        // Create a separate thread to perform the actual HttpPost
        new Thread()
        {
            // The form is encoded as UTF-8: pairs a=1 and b="x y" become the body a=1&b=x+y. An
            // unsupported encoding would throw an IOException, caught below.
            public void run() {
                try {
                    DefaultHttpClient client  = getClient();
                    HttpPost method  = new HttpPost( url );
                    httpMethod_post  = method;
                    // nameValuePairs must have been started with reset true. Otherwise pairs is
                    // null here.
                    method.setEntity( new UrlEncodedFormEntity( pairs, HTTP.UTF_8 ) );
                    client.execute(method, responseHandler);
                } catch (ClientProtocolException s) {
                        // Client protocol handling
                        Log.i("FromJava", "Calling http_callback, Client protocol exception " + s);
                        synchronized (MainActivity.this) {
                            http_error = true;
                            http_callback();
                        }
                } catch (IOException s) {
                        // Text not retrieved
                        Log.i("FromJava", "Calling http_callback, IO Exception (2) " + s);
                        synchronized (MainActivity.this) {
                            http_error = true;
                            http_callback();
                        }
                }//end catch
            }
        }.start();
    } // end http_post

    /**
     * Reads the whole body into memory. result_size is reset first, so a failed writeTo leaves it
     * at 0; a 2048-byte body sets it to 2048.
     */
    public static byte[] inputStreamToByteArray( HttpEntity entity ) throws IOException
    {
        result_size    = 0;

        ByteArrayOutputStream arrayOutputStream = new ByteArrayOutputStream();
        entity.writeTo(arrayOutputStream);
        byte[] array = arrayOutputStream.toByteArray();
        result_size = array.length;

        return array;
    }

    /**
     * Scans the enabled providers from last to first and uses the first cached fix it finds.
     * Without one, both values stay -1000, which no real longitude or latitude can take.
     */
    public double[] get_a_location() {

        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = locationManager.getProviders(true);
        Location loc = null;
        for (int i=providers.size()-1; i>=0; i--) {
            loc = locationManager.getLastKnownLocation(providers.get(i));
            if (loc != null) break;
        }

        double[] result= new double[2];
        result[0] = -1000;
        result[1] = -1000;
        if (loc != null) {
            result[0] = loc.getLongitude(); // Airplay expects the order longitude, latitude
            result[1] = loc.getLatitude();
        }

        return result;
    }

    /**
     * Lets the native side write to logcat under the same "FromJava" tag as this class.
     */
    public void Log(String string) {
        Log.i("FromJava", string);
    }
}
