/*
 * Shows observed weather-station values as labelled markers on a map, for one date, one hour and
 * one of four quantities: temperature, humidity, wind or precipitation. The lifecycle hooks run in
 * order. They add the map, start a location lookup and bind the views, then pick the date and
 * hour, fetch the station list as JSON and wire the controls. Fetched rows are cached as a string
 * in the inherited current map, next to the selected day, date, hour, quantity and position.
 * Switching quantity therefore redraws from the cache, while changing the day or hour fetches
 * again. Each redraw replaces the previous markers, and the progress dialog covers every fetch and
 * redraw until rendering ends or loading fails.
 */
package app.Controllers;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.helpers.GeoCheckTask;
import app.helpers.TimePickerFragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import io.welveza.zen.core.ZenFragment;
import io.welveza.zen.core.ZenResManager;
import io.welveza.zen.json.ZenJson;
import io.welveza.zen.layout.elements.ZenTextView;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Utilities;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.MainActivity;
import it.emr.arpa.meteo.R;
import it.emr.arpa.meteo.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OsservatiMapController extends ZenFragment {

    private TextView time;
    int picker_hour = 100;
    int picker_minute = 100;
    ProgressDialog progressDialog;
    /**
     * Set once a position is in current, from a real lookup or the fallback; setMap does nothing
     * until then.
     */
    private boolean gotGeo = false;
    private Button oggiToggle;
    private Button ieriToggle;
    /**
     * Markers now on the map, kept so the next renderData can remove them before drawing the new
     * set.
     */
    private List loadedMarkers;
    private LinearLayout itemp, ihum, iwind, irain;
    /**
     * Makes setMap centre the camera only once per attach; onDetach clears it.
     */
    private boolean mapIsLoaded = false;

    @Override
    public void preLoad() {
        addMap(R.id.map);
    }

    @Override
    public void getElements() {
        ((MainActivity) App.getAppActivity()).currentFragment = "osservati";

        // The callbacks are passed as method names, so _getGeoPos and _geoError must keep these
        // exact names and signatures.
        new GeoCheckTask(this, "_getGeoPos", "_geoError").execute();

        itemp = (LinearLayout) findViewById(R.id.butt_temperature);
        ihum = (LinearLayout) findViewById(R.id.butt_humidity);
        iwind = (LinearLayout) findViewById(R.id.butt_wind);
        irain = (LinearLayout) findViewById(R.id.butt_precipitation);
        time = (TextView) findViewById(R.id.mappaosss_ora);
        ieriToggle = (Button) findViewById(R.id.osservati_applybutt_ieri);
        oggiToggle = (Button) findViewById(R.id.osservati_applybutt_oggi);
        // Defaults that the toggles and renderData read later; "day" must be set here because the
        // day toggles call toString on it without a null check.
        current.put("day", "today");
        current.put("selected_data", "temperature");
        // The highlight is set here so the default quantity shows as selected before any data
        // arrives.
        _updateButtonsSelectors("temperature");

    }

    @Override
    public void buildElements() {
        // A fresh list on each build, so markers from an earlier build are not removed by this
        // one.
        loadedMarkers = new ArrayList();
        String data = null;
        String hour = null;
        // When parameters are given, index 0 is the yyyyMMdd date and index 1 the hour string.
        if ( parameters != null ) {
            data = parameters.get(0).toString();
            hour = parameters.get(1).toString();
        } else {
            SimpleDateFormat currentDateString = new SimpleDateFormat("yyyyMMdd");
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, 0);
            // Calendar is lenient, so an hour below 2 rolls into the previous day: at 01:xx the
            // hour becomes -1, which yields 23 of yesterday for both the date and the hour.
            cal.set(Calendar.HOUR_OF_DAY,cal.get(Calendar.HOUR_OF_DAY) - 2 );
            data = currentDateString.format(cal.getTime());
            hour = new SimpleDateFormat("HH").format(cal.getTime());
        }
        current.put("dstring", data);
        // The zero-padded "HH" text is parsed, so "07" becomes 7; hstr keeps "07", but the request
        // and the label use 7.
        Integer hourint = Integer.parseInt(hour);
        current.put("hstr", hour);
        _requestData(hourint);
        // Shows the hour without padding, for example "7:00".
        time.setText(hourint + ":00");

        final TimePickerFragment fragment = new TimePickerFragment();
        fragment.init(this, picker_hour, picker_minute, time);

        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment.show(App.getAppActivity().getSupportFragmentManager(), "timePicker");
            }
        });

        itemp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dataButtonsClick("temperature");
            }
        });
        ihum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dataButtonsClick("humidity");
            }
        });
        iwind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dataButtonsClick("wind");
            }
        });
        irain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _dataButtonsClick("precipitation");
            }
        });

        oggiToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Only acts when the day really changes, so tapping the active toggle again does
                // not refetch.
                if ( !current.get("day").toString().equals("today") ) {
                    current.put("day", "today");
                    SimpleDateFormat currentDateString = new SimpleDateFormat("yyyyMMdd");
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, 0);
                    // Today's date is taken without the two-hour shift used in buildElements.
                    String data = currentDateString.format(cal.getTime());
                    current.put("dstring", data);
                    // Reuses the last chosen hour, so only the date changes.
                    _requestData(Integer.parseInt(current.get("hstr").toString()));
                    ZenTextView dayButton = (ZenTextView) findViewById(R.id.butt_oggi);
                    dayButton.setBackgroundColor(Color.parseColor("#385859"));
                    dayButton = (ZenTextView) findViewById(R.id.butt_ieri);
                    dayButton.setBackgroundColor(Color.parseColor("#5c7273"));
                }
            }
        });

        ieriToggle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // Same as the today toggle, but with the date moved one day back and the highlight
                // colours swapped.
                if ( !current.get("day").toString().equals("yesterday") ) {
                    current.put("day", "yesterday");
                    SimpleDateFormat currentDateString = new SimpleDateFormat("yyyyMMdd");
                    Calendar cal = Calendar.getInstance();
                    cal.add(Calendar.DATE, -1);
                    String data = currentDateString.format(cal.getTime());
                    current.put("dstring", data);
                    _requestData(Integer.parseInt(current.get("hstr").toString()));
                    ZenTextView dayButton = (ZenTextView) findViewById(R.id.butt_oggi);
                    dayButton.setBackgroundColor(Color.parseColor("#5c7273"));
                    dayButton = (ZenTextView) findViewById(R.id.butt_ieri);
                    dayButton.setBackgroundColor(Color.parseColor("#385859"));
                }
            }
        });
    }


    public void showProgressDialog() {
        // A new dialog is created only when none is showing, so back-to-back fetches and redraws
        // do not stack dialogs.
        if(progressDialog == null || !progressDialog.isShowing())  {
            progressDialog = ProgressDialog.show(getActivity(),"", ZenTranslator.T("caricamento"), true);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
    }

    public void cancelProgressDialog() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                // Cancelling is posted to the UI thread, so it works whichever thread the load
                // callback runs on.
                Utilities.RunOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.cancel();
                    }
                });
            }
        }
    }

    @Override
    public void setMap() {
        // Both conditions are needed: the camera target comes from lat/lon, which exist only once
        // gotGeo is true.
        if (!mapIsLoaded && gotGeo) {
            super.setMap();
            mapIsLoaded = true;
            // lat and lon are stored as Double by _getGeoPos and _geoError; any other type here
            // throws ClassCastException.
            LatLng init = new LatLng((Double) current.get("lat"), (Double) current.get("lon"));
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(init, 9f));
        }
    }

    @Override
    public void onDetach() {
        // Clears all cached state and both flags, so the next attach repeats the location lookup
        // and recentres the map.
        current.clear();
        mapIsLoaded = false;
        gotGeo = false;
        super.onDetach();
    }

    /**
     * Despite the method's name, the argument is the hour string. It is stored so a later day
     * toggle requests the same hour.
     */
    public void sendDateToController( String hour ) {
        current.put("hstr", hour);
        _requestData(Integer.parseInt(hour));
    }

    public void _requestData( int hour ) {
        showProgressDialog();
        // The query carries dstring in yyyyMMdd form and the hour as a plain integer, so hour 7 is
        // sent as h=7.
        ZenJson.get(Util.observedUrl + "/map?d=" + current.get("dstring") + "&h=" + hour, this, "_loadData", "_loadData", 15 );
    }

    public void _getGeoPos(Map pos) {
        // The position arrives as strings; a non-numeric or missing value throws here before
        // gotGeo is set.
        current.put("lat", Double.parseDouble((String) pos.get("lat")));
        current.put("lon", Double.parseDouble((String) pos.get("lon")));
        gotGeo = true;
        // renderMap touches the map view, so it is posted to the UI thread.
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                renderMap();
            }
        });
    }

    public void _geoError() {
        // A fixed fallback position, so the map can still open when the location lookup fails.
        current.put("lat", Double.parseDouble("44.494887"));
        current.put("lon", Double.parseDouble("11.342616"));
        gotGeo = true;
        Utilities.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                renderMap();
            }
        });
    }

    public void _loadData( JSONObject res ) {
        try {
            JSONArray data = res.getJSONArray("data");
            // The rows are kept as JSON text so quantity switches can re-parse them without a new
            // request.
            current.put("data", data.toString());
            renderData();
        } catch (Exception e) {
            e.printStackTrace();
            cancelProgressDialog();
        }
    }

    public void _dataButtonsClick(String type) {
        showProgressDialog();
        current.put("selected_data", type);
        _updateButtonsSelectors(type);
        // Redraws from the cached rows; no network request is made when switching quantity.
        renderData();
    }

    public void _updateButtonsSelectors( String type ) {
        String[] array = {"wind", "precipitation", "humidity", "temperature"};
        for (String t : array) {
            int buttonColor;
            int stripColor;
            if (type.equals(t)) {
                buttonColor = Color.parseColor("#385859");
                stripColor = Color.parseColor("#ffffff");
            } else {
                buttonColor = Color.parseColor("#5c7273");
                stripColor = Color.parseColor("#00000000");
            }
            // View ids are looked up by name, for example "butt_wind" and "butt_wind_selected";
            // the layout must define all eight, or findViewById returns null and this throws.
            RelativeLayout strip = (RelativeLayout) findViewById(ZenResManager.getResourceId("butt_" + t + "_selected"));
            strip.setBackgroundColor(stripColor);
            LinearLayout button = (LinearLayout) findViewById(ZenResManager.getResourceId("butt_" + t));
            button.setBackgroundColor(buttonColor);
        }
    }

    public void renderData() {
        try {
            // Old markers are removed first, so the map never mixes values from two quantities or
            // dates.
            for (Object loadedMarker : loadedMarkers) {
                Marker inner = (Marker) loadedMarker;
                inner.remove();
            }
            loadedMarkers.clear();
            // If no data has been loaded yet, current has no "data" and this throws; the catch
            // below swallows it, and the dialog is still cancelled.
            JSONArray data = new JSONArray(current.get("data").toString());

            for ( int i=0; i < data.length(); i++ ) {
                JSONObject row = data.getJSONObject(i);
                String type = current.get("selected_data").toString(); //temperature or precipitation or wind or humidity
                String value;
                // org.json's NULL sentinel equals null, so a JSON null becomes "ND" and that
                // station gets no marker; a missing key throws instead and ends the loop.
                if (row.get(type).equals(null)) {
                    value = "ND";
                } else {
                    value = row.get(type).toString();
                }
                // Each row must carry a "geo" object with lat and lon, read as text and parsed to
                // doubles.
                JSONObject geo = row.getJSONObject("geo");
                Double lat = Double.parseDouble(geo.get("lat").toString());
                Double lon = Double.parseDouble(geo.get("lon").toString());

                LatLng latLng = new LatLng(lat,lon);
                if ( !value.equals("ND") ) {
                    // throws on non-integer values, which stops rendering the remaining rows
                    Integer.parseInt(value);
                    // The icon is picked by name from the quantity, for example
                    // "temperature_marker".
                    int iconID = ZenResManager.getDrawableId(current.get("selected_data").toString() + "_marker");
                    Marker mark = map.addMarker(new MarkerOptions().position(latLng).icon(makeMarker(iconID, value)));
                    loadedMarkers.add(mark);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs after the try, so the dialog closes whether rendering finished, stopped midway or
        // never started.
        cancelProgressDialog();
    }

    private int getMarkerDrawable(String type, int markerValue ) {
        int drawableId = 0;
        if ( type.equals("temperature") ) {
            if ( markerValue < 2 ) {
                drawableId = ZenResManager.getDrawableId("mark_1");
            } else if ( markerValue >= 2 && markerValue < 12 ) {
                drawableId = ZenResManager.getDrawableId("mark_2");
            } else if (  markerValue >= 12 && markerValue < 22 ) {
                drawableId = ZenResManager.getDrawableId("mark_3");
            } else if ( markerValue >= 22 && markerValue < 32 ) {
                drawableId = ZenResManager.getDrawableId("mark_4");
            } else {
                drawableId = ZenResManager.getDrawableId("mark_5");
            }
        } else if ( type.equals("humidity") ) {
            if ( markerValue < 20 ) {
                drawableId = ZenResManager.getDrawableId("mark_1");
            } else if ( markerValue >= 20 && markerValue < 40 ) {
                drawableId = ZenResManager.getDrawableId("mark_2");
            } else if (  markerValue >= 40 && markerValue < 60 ) {
                drawableId = ZenResManager.getDrawableId("mark_3");
            } else if ( markerValue >= 60 && markerValue < 80 ) {
                drawableId = ZenResManager.getDrawableId("mark_4");
            } else {
                drawableId = ZenResManager.getDrawableId("mark_5");
            }
        } else if ( type.equals("precipitation")) {
            if ( markerValue == 0 ) {
                drawableId = ZenResManager.getDrawableId("mark_0");
            } else if ( markerValue > 0 && markerValue < 5 ) {
                drawableId = ZenResManager.getDrawableId("mark_1");
            } else if ( markerValue >= 5 && markerValue < 15 ) {
                drawableId = ZenResManager.getDrawableId("mark_2");
            } else if (  markerValue >= 15 && markerValue < 25 ) {
                drawableId = ZenResManager.getDrawableId("mark_3");
            } else if ( markerValue >= 25 && markerValue < 40 ) {
                drawableId = ZenResManager.getDrawableId("mark_4");
            } else {
                drawableId = ZenResManager.getDrawableId("mark_5");
            }
        } else {
            if ( markerValue == 0 ) {
                drawableId = ZenResManager.getDrawableId("mark_0");
            } else if ( markerValue > 0 && markerValue < 5 ) {
                drawableId = ZenResManager.getDrawableId("mark_1");
            } else if ( markerValue >= 5 && markerValue < 12 ) {
                drawableId = ZenResManager.getDrawableId("mark_2");
            } else if (  markerValue >= 12 && markerValue < 20 ) {
                drawableId = ZenResManager.getDrawableId("mark_3");
            } else if ( markerValue >= 20 && markerValue < 30 ) {
                drawableId = ZenResManager.getDrawableId("mark_4");
            } else {
                drawableId = ZenResManager.getDrawableId("mark_5");
            }
        }
        return drawableId;
    }

    private int getMarkerFontColor() {
        String type = current.get("selected_data").toString(); //temperature or precipitation or wind or humidity
        if ( type.equals("temperature") || type.equals("humidity") ) {
            // Only temperature and humidity use black.
            return Color.BLACK;
        } else if ( type.equals("precipitation") ) {
            return Color.WHITE;
        }
        return Color.WHITE;
    }

    private BitmapDescriptor makeMarker(int resource, String text) {
        // The icon is scaled to 75 percent with rounding: an 80×100 source becomes 60×75.
        int resizeFactor = 75;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), resource);

        Bitmap resizedBitmap = Bitmap.createScaledBitmap(
                bitmap,
                Math.round(bitmap.getWidth() * ((float)resizeFactor/100)),
                Math.round(bitmap.getHeight() * ((float)resizeFactor/100)),
                false
        );

        // Canvas needs a mutable bitmap, so the scaled icon is copied as a mutable ARGB_8888
        // bitmap before drawing on it.
        resizedBitmap = resizedBitmap.copy(Bitmap.Config.ARGB_8888, true);
        Typeface tf = Typeface.create("Helvetica",Typeface.BOLD);

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(getMarkerFontColor());
        paint.setTypeface(tf);
        paint.setTextAlign(Paint.Align.CENTER);
        float scale = App.resources().getDisplayMetrics().density;
        int baseFontSize = 11;
        // Converts 11 dp to pixels with rounding: at density 2.0 this is (int)(22 + 0.5) = 22 px.
        int scaledFontSize = (int)(baseFontSize * scale + 0.5f);
        paint.setTextSize(scaledFontSize);

        Rect textRect = new Rect();
        paint.getTextBounds(text, 0, text.length(), textRect);

        Canvas canvas = new Canvas(resizedBitmap);

        // shrink the text when it does not fit inside the marker
        if (textRect.width() >= (canvas.getWidth() - 4)) {
            // The fallback size is 7 dp, 14 px at density 2.0; it is applied without re-measuring,
            // so very long text can still overflow.
            paint.setTextSize((int)(scale * 7 + 0.5f));
        }

        // With CENTER alignment, x is the middle of the text, moved 2 px left of the bitmap's
        // centre.
        int xPos = (canvas.getWidth() / 2)-2;
        // ascent is negative and descent positive, so subtracting their average from the middle
        // places the baseline where the glyphs sit centred vertically.
        int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint.ascent()) / 2)) ;
        canvas.drawText(text, xPos, yPos, paint);

        return BitmapDescriptorFactory.fromBitmap(resizedBitmap);
    }
}
