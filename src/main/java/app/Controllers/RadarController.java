/*
 * Shows a map screen that plays a sequence of radar images as a half-transparent overlay over a
 * fixed area. Loading runs in stages that meet in enableRadar. A geolocation callback stores lat
 * and lon in the shared current map, and setMap centers the camera once both a map and a position
 * exist. Meanwhile the JSON frame list fills parallel keys and times lists plus imageList, and the
 * image files are downloaded into the app's radar_images folder and counted through img_index. The
 * loading dialog doubles as the still-loading flag: enableRadar, a failed image and
 * DownCheckTask's timeout each act only while it shows, so whichever comes first closes it. After
 * that, counter selects the frame, stepped by the buttons while paused or by a Timer while
 * playing, and setRadarImage swaps the overlay and the date labels.
 */
package app.Controllers;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import app.helpers.GeoCheckTask;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.welveza.zen.core.ZenFragment;
import io.welveza.zen.http.ZenHTTP;
import io.welveza.zen.json.ZenJson;
import io.welveza.zen.layout.elements.ZenDialog;
import io.welveza.zen.layout.elements.ZenTextView;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Utilities;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.R;
import it.emr.arpa.meteo.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class RadarController extends ZenFragment {
    /**
     * Flipped by each play button tap; true means the pause icon is shown and playback was
     * requested.
     */
    boolean play_button_clicked = false;
    public boolean gotGeo = false;
    public boolean mapIsLoaded = false;
    private boolean radarTimerCreated = false;
    /**
     * Starts true, so the step buttons work before play is ever pressed; the timer task advances
     * frames only while it is false.
     */
    boolean radarTimerPaused = true;
    /**
     * Starts true so enableRadar cannot finish before _loadData has built the frame list. Later it
     * is true only while _downloadImages' files are arriving, and it is cleared on completion, on
     * a failed image, on a timeout or on detach, after which late download callbacks are not
     * counted.
     */
    boolean imgDownloading = true;
    /**
     * Index of the shown frame into both imageList and the times list, which share one order.
     */
    int counter = 0;
    /**
     * Used twice: as the fill cursor while _loadData builds imageList, then, reset to 0, as the
     * count of finished downloads that DownCheckTask polls from its background thread.
     */
    int img_index = 0;
    
    /**
     * Filled once in buildElements; _downloadImages picks the image resolution and setRadarImage
     * the decode size from these.
     */
    private DisplayMetrics outMetrics;
    private ActivityManager.MemoryInfo memoryInfo;
    private Timer radarTimer;
    private TimerTask radarTimerTask;
    /**
     * Replaced by a new overlay on every frame in setRadarImage; radarOverLayOptions, built once
     * in setUpRadarOverlay, is the template for each one.
     */
    private GroundOverlay radarOverlay;
    private GroundOverlayOptions radarOverLayOptions;
    private ZenTextView day;
    private ZenTextView hour;
    
    @Override
    public void preLoad() {
        addMap(R.id.radar_map);
        
        try {
            // Exceptions from wiring the views are only logged, so the screen stays up even if
            // setup fails partway.
            getElements();
            buildElements();
        } catch (Exception e) { App.log.e(e); }
    }
    
    ImageView play_button;
    ImageView backward_button;
    ImageView forward_button;
    ImageView last_button;
    
    String[] imageList;
    
    ProgressDialog progressDialog;
    
    @Override
    public void getElements() {
        // The task reports back by method name, to _getGeoPos or _geoError; both leave a position
        // in current.
        new GeoCheckTask(this, "_getGeoPos", "_geoError").execute();
        play_button = (ImageView) findViewById(R.id.radar_play);
        backward_button = (ImageView) findViewById(R.id.radar_backward);
        forward_button = (ImageView) findViewById(R.id.radar_forward);
        last_button = (ImageView) findViewById(R.id.radar_last);
        day = (ZenTextView) findViewById(R.id.radar_day);
        hour = (ZenTextView) findViewById(R.id.radar_hour);
    }
    
    /**
     * Consecutive failed frame swaps in setRadarImage; a successful swap resets it to 0.
     */
    private int change_errors = 0;
    
    @Override
    public void buildElements() {
        ActivityManager mgr = (ActivityManager) App.context().getSystemService(Context.ACTIVITY_SERVICE);
        memoryInfo = new ActivityManager.MemoryInfo();
        mgr.getMemoryInfo(memoryInfo);

        Display display = App.getAppActivity().getWindowManager().getDefaultDisplay();
        outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        
        play_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                play_button_clicked = !play_button_clicked;
                
                int image;
                
                if(play_button_clicked) {
                    image = R.drawable.radar_pause;
                } else {
                    image = R.drawable.radar_play;
                }
                play_button.setImageDrawable(getResources().getDrawable(image));
                
                if(play_button_clicked) {
                    startRadar();
                } else {
                    pauseRadar();
                }
            }
        });
        
        // Setting a click listener makes a view clickable, so the play button is disabled only
        // after its listener is set; enableRadar turns all four buttons back on once the frames
        // are ready.
        play_button.setClickable(false);
        backward_button.setClickable(false);
        forward_button.setClickable(false);
        last_button.setClickable(false);
        
        last_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // imageList ends with the forecast frames, so the last index is the furthest
                // forecast.
                if(radarTimerPaused) {
                    counter = imageList.length-1;
                    changeRadarFrame();
                }
            }
        });
        
        backward_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(radarTimerPaused) {
                    // With go_to_extremes true the step stops at either end instead of wrapping,
                    // and changeCounter then returns false, so the frame is not redrawn.
                    if(changeCounter(-1, true))
                        changeRadarFrame();
                }
            }
        });
        
        forward_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(radarTimerPaused) {
                    if(changeCounter(1, true))
                        changeRadarFrame();
                }
            }
        });
        
        // The dialog cannot be cancelled by the user; while it shows, the screen counts as still
        // loading.
        progressDialog = ProgressDialog.show(getActivity(), "", ZenTranslator.T("caricamento"), true);
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Success and failure both go to _loadData, whose catch turns missing or malformed content
        // into the error dialog.
        ZenJson.get(Util.radarUrl, this, "_loadData", "_loadData", 9);
    }
    
    /**
     * Observed frames are listed first, then forecast frames, with keys, times and imageList kept
     * index-aligned. For example, 6 observed and 4 forecast entries give 10 names, with indices 6
     * to 9 being forecasts, and counter starts at 5, the newest observation.
     */
    public void _loadData (JSONObject data) {
        try {
            JSONObject radarData = data.getJSONObject("data");
            JSONArray obs_images = radarData.getJSONArray("obs");
            JSONArray fore_images = radarData.getJSONArray("fore");
            
            // The lists live in the shared current map so _downloadImages and setRadarImage can
            // read them; fimages marks which keys need the forecast query.
            current.put("keys", new ArrayList<String>());
            current.put("times", new ArrayList<String>());
            current.put("fimages", new ArrayList<String>());
            imageList = new String[obs_images.length() + fore_images.length()];
            
            for (int i=0; i < obs_images.length(); i++) {
                JSONObject image = obs_images.getJSONObject(i);
                String key = image.getString("key");
                String time = image.getString("date");
                ((ArrayList<String>) current.get("times")).add(time);
                ((ArrayList<String>) current.get("keys")).add(key);
                String imagename = key + ".png";
                imageList[img_index] = imagename;
                img_index++;
            }
            counter = obs_images.length()-1;
            
            for (int i=0; i < fore_images.length(); i++) {
                JSONObject image = fore_images.getJSONObject(i);
                String key = image.getString("key");
                String time = image.getString("date");
                ((ArrayList<String>) current.get("times")).add(time);
                ((ArrayList<String>) current.get("keys")).add(key);
                ((ArrayList<String>) current.get("fimages")).add(key);
                String imagename = key + ".png";
                imageList[img_index] = imagename;
                img_index++;
            }
            // img_index returns to 0 so it can count finished downloads. imgDownloading is cleared
            // before the cache call: if no download starts, the flag stays false and enableRadar
            // below can finish loading from the stored files; if _downloadImages runs, it sets the
            // flag again.
            img_index = 0;
            imgDownloading = false;
            
            // _downloadImages is reached by name through the cache call. It runs again while the
            // folder holds fewer frames than listed, as after a failed or abandoned download.
            String[] frames = new File(App.context().getFilesDir(), "radar_images").list();
            App.cache().get("radar_download_timestamp", this, "_downloadImages", 9, frames == null || frames.length < imageList.length);
            Thread.sleep(1000);
            App.log("imagelist " + imageList + " length: " + imageList.length);
            
            // Does nothing unless the map is ready and no download is running; in that case setMap
            // or the last finished download calls it again.
            enableRadar();
            
        } catch (Exception e) {
            e.printStackTrace();
            // The error appears only while loading is still on screen, and its OK leaves the radar
            // screen.
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
                new ZenDialog (ZenTranslator.T("error"), ZenTranslator.T("no_radar"), ZenTranslator.T("ok")) {
                    @Override public void ok () { App.navigation().back(); }
                }.show();
            }
        }
    }
    
    /**
     * Takes the last path segment and drops the query, so for a key without a slash, a URL ending
     * in KEY?imtype=forecast&disp=1 gives KEY.png, the same name _loadData stored in imageList.
     */
    private String _imageName(String path) {
        String[] tmp = path.split("/");
        String fn = tmp[tmp.length-1];
        String[] res = fn.split("\\?");
        
        return res[0] + ".png";
    }
    
    public String _downloadImages () {
        imgDownloading = true;
        App.log("EXECUTING DOWNLOAD");
        // Old files are deleted first, so the folder's file count matches the files downloaded for
        // the current list, which is what _loadData compares against imageList.length.
        File cfolder = new File(App.context().getFilesDir().toString() + "/radar_images");
        cfolder.mkdirs();
        
        if(cfolder.isDirectory()) {
            File[] cfiles = cfolder.listFiles();
            for (File fl : cfiles) {
                fl.delete();
            }
        }
        
        // Resolution code from screen height: above 1080 gives 0, from 720 to 1080 gives 1, below
        // 720 gives 2; for example a height of 800 passes the first else and the second check and
        // ends as 1.
        int h = outMetrics.heightPixels;
        String disp;
        
        if (h > 1080) disp = "0";
        else disp = "1";
        
        if (h <= 1080 && h >= 720) disp = "1";
        if (h < 720) disp = "2";
        
        ArrayList<String> keys = (ArrayList<String>) current.get("keys");

        for (String key : keys) {
            String radarImg = Util.radarImgUrl + key;
            
            // Forecast keys, recorded in fimages by _loadData, get the forecast image type in
            // addition to the resolution.
            if (((ArrayList<String>) current.get("fimages")).contains(key)) {
                radarImg += "?imtype=forecast";
                radarImg += "&disp=" + disp;
            } else {
                radarImg += "?disp=" + disp;
            }
            
            App.log("downloading " + radarImg);
            String fname = _imageName(radarImg);
            
            // Each file goes straight into radar_images under its imageList name; completions are
            // counted in _downloadedImage and failures go to _downloadImageError.
            ZenHTTP.getFile(radarImg, this, "_downloadedImage", "_downloadImageError", new File(cfolder, fname));
        }
        
        // Watches img_index and ends the loading with an error if no new image completes for a
        // while.
        new DownCheckTask(this).execute();
        
        return "downloaded";
    }
    
    public void _downloadedImage (File f, String url) {
        // Counts only while a download is in progress, so callbacks arriving after an error, a
        // timeout or detach have no effect. When the count reaches the list length, for example
        // the 10th of 10, loading can end.
        if(imgDownloading) {
            App.log("Downloaded img no " + img_index + ": " + url);
            
            img_index++;
            
            if (img_index == imageList.length) {
                imgDownloading = false;
                enableRadar();
            }
        }
    }
    
    public void _downloadImageError (File f, String url) {
        // The first failed image ends the loading with the error at once; later callbacks are
        // ignored, and DownCheckTask, finding the loading dialog gone, shows nothing more.
        if(progressDialog != null && progressDialog.isShowing()) {
            imgDownloading = false;
            progressDialog.cancel();
            new ZenDialog (ZenTranslator.T("error"), ZenTranslator.T("no_radar"), ZenTranslator.T("ok")) {
                @Override public void ok () { App.navigation().back(); }
            }.show();
        }
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Cancelling the timer stops frame changes after the screen is gone; the cleared flag
        // makes a later startRadar build a fresh timer.
        if(radarTimerCreated) {
            radarTimerTask.cancel();
            radarTimer.cancel();
            radarTimerCreated = false;
        }
        
        // Stops late download callbacks from being counted.
        imgDownloading = false;
        // The loading dialog goes with the screen. With it gone, any later enableRadar call does
        // nothing.
        if(progressDialog != null) progressDialog.dismiss();
        progressDialog = null;
        
        // Drops the frame lists and coordinates, and the reset flags make setMap center the camera
        // again after the next geolocation.
        current.clear();
        mapIsLoaded = false;
        gotGeo = false;
    }
    
    @Override
    public void setMap() {
        // Runs its body only once per attach, and only after a position is known, because it reads
        // lat and lon from current.
        if(!mapIsLoaded && gotGeo)
        {
            super.setMap();
            mapIsLoaded = true;
            
            LatLng ll = new LatLng((Double) current.get("lat"), (Double) current.get("lon"));
            // Zoom level 8 centered on the stored position; the radar overlay itself covers a
            // fixed area independent of this.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 8));
            
            enableRadar();
        }
    }
    
    @Override
    public void loadMap() {
        super.loadMap();
        renderMap();
    }

    public void _getGeoPos (Map elements) {
        // Coordinates arrive as strings and are stored as Double, which setMap casts back.
        current.put("lat", Double.parseDouble((String) elements.get("lat")));
        current.put("lon", Double.parseDouble((String) elements.get("lon")));
        gotGeo = true;
        // Map work must run on the UI thread, so renderMap is posted there.
        Utilities.RunOnUIThread(new Runnable() {
            @Override public void run () { renderMap(); }
        });
    }
    
    public void _geoError(){
        // default position: Bologna
        current.put("lat", Double.parseDouble("44.494887"));
        current.put("lon", Double.parseDouble("11.342616"));
        gotGeo = true;
        Utilities.RunOnUIThread(new Runnable() {
            @Override public void run () { renderMap(); }
        });
    }
    
    final void setUpRadarOverlay() {
        try {
            // Fixed overlay bounds: latitude 42 to 47 and longitude 7 to 15, corner to corner.
            LatLng low = new LatLng(42f, 7f);
            LatLng high = new LatLng(47f, 15f);
            
            MapsInitializer.initialize(App.context());
            
            // A 1x1 bitmap serves as a placeholder image, since the options need an image before
            // any frame is loaded.
            Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            
            radarOverLayOptions = new GroundOverlayOptions()
                .image(BitmapDescriptorFactory.fromBitmap(b))
                .transparency(0.5f)
                .positionFromBounds(new LatLngBounds(low, high));
            radarOverlay = map.addGroundOverlay(radarOverLayOptions);
        } catch (Exception e) {
            App.log("NOT ABLE TO CREATE OVERLAY");
            e.printStackTrace();
        }
    }
    
    public void enableRadar() {
        // All three conditions must hold: map ready, no download running and the loading dialog
        // still shown.
        if(mapIsLoaded && !imgDownloading && (progressDialog != null && progressDialog.isShowing())) {
            Utilities.RunOnUIThread(new Runnable() {
                @Override public void run () {
                    // Checked again on the UI thread, because setMap and the last download can
                    // both pass the outer test; the first run cancels the dialog, so any later run
                    // does nothing.
                    if(progressDialog != null && progressDialog.isShowing()) {
                        play_button.setClickable(true);
                        forward_button.setClickable(true);
                        backward_button.setClickable(true);
                        last_button.setClickable(true);
                        progressDialog.cancel();
                        // The overlay must exist before setRadarImage, which removes and replaces
                        // it.
                        setUpRadarOverlay();
                        
                        try { setRadarImage(); }
                        catch (Exception e) {
                            new ZenDialog (ZenTranslator.T("error"), ZenTranslator.T("no_radar"), ZenTranslator.T("ok")) {
                                @Override public void ok () { App.navigation().back(); }
                            }.show();
                        }
                    }
                }
            });
        }
    }
    
    final void startRadar() {
        if(!radarTimerCreated) {
            // A daemon timer does not keep the process alive; it is built only once and later
            // plays just clear the pause flag.
            radarTimer = new Timer("radarTimer", true);
            radarTimerTask = new TimerTask() {
                @Override
                public void run() {
                    if(!radarTimerPaused)
                        changeRadarFrame();
                }
            };
            
            int delay;
            
            // 1200 ms per frame, doubled to 2400 ms on versions before Honeycomb.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                delay = 1200 * 2;
            else delay = 1200;
            
            // A first delay of 0 advances one frame as soon as play is pressed.
            radarTimer.schedule(radarTimerTask, 0, delay);
            radarTimerCreated = true;
        }
        radarTimerPaused = false;
    }
    
    final void changeRadarFrame() {
        // After more than 10 consecutive failed frames, playback is paused instead of retried. The
        // count starts again, so a later play or step tries once more.
        if(change_errors > 10) {
            change_errors = 0;
            pauseRadar();
        } else {
            // Only playback advances here; a step button has already moved counter and sees the
            // paused flag, so the frame is not moved twice.
            if(!radarTimerPaused) changeCounter(1, false);
            
            Utilities.RunOnUIThread(new Runnable() {
                @Override public void run () {
                    setRadarImage();
                }
            });
        }
    }
    
    final void setRadarImage() {
        // Path of the frame at counter inside radar_images, as downloaded by _downloadImages.
        String img = App.context().getFilesDir().toString() + "/radar_images";
        img += "/" + imageList[counter];
        App.log(img);
        
        UiSettings settings = map.getUiSettings();
        
        try {
            // Map gestures are off while the overlay is swapped and come back on in finally,
            // whatever the outcome.
            settings.setRotateGesturesEnabled(false);
            settings.setZoomGesturesEnabled(false);
            settings.setRotateGesturesEnabled(false);
            settings.setTiltGesturesEnabled(false);
            settings.setScrollGesturesEnabled(false);
            
            // The old overlay is removed and a new one is added from the same options, carrying
            // the placeholder image until setImage below.
            radarOverlay.setVisible(false);
            radarOverlay.remove();
            
            radarOverlay = map.addGroundOverlay(radarOverLayOptions);
            
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                BitmapFactory.Options options = new BitmapFactory.Options();

                // Before Jelly Bean, screens under 480 pixels tall decode at full size and are
                // scaled to 512 by 256; taller screens decode at half width and height with
                // inSampleSize 2.
                if (outMetrics.heightPixels < 480) options.inSampleSize = 1;
                else options.inSampleSize = 2;

                Bitmap b;
                
                if (options.inSampleSize == 1)
                	b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(img, options), 512, 256, false);
                else b = Bitmap.createBitmap(BitmapFactory.decodeFile(img, options));

                radarOverlay.setImage(BitmapDescriptorFactory.fromBitmap(b));
            }
            else {
                // Total memory in megabytes; below 800 the image is decoded at half size,
                // otherwise it is loaded straight from the file path.
                long mem = memoryInfo.totalMem / 1024 / 1024;

                if (mem < 800) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap tb = Bitmap.createBitmap(BitmapFactory.decodeFile(img, options));

                    radarOverlay.setImage(BitmapDescriptorFactory.fromBitmap(tb));
                }
                else radarOverlay.setImage(BitmapDescriptorFactory.fromPath(img));
            }
            
            change_errors = 0;
        } catch (Exception e) {
            // A failure counts toward change_errors and tries again through changeRadarFrame,
            // which moves to the next frame while playing or retries the same frame while paused.
            change_errors++;
            changeRadarFrame();
        } finally {
            settings.setRotateGesturesEnabled(true);
            settings.setZoomGesturesEnabled(true);
            settings.setRotateGesturesEnabled(true);
            settings.setTiltGesturesEnabled(true);
            settings.setScrollGesturesEnabled(true);
        }
        
        System.gc();
        Runtime.getRuntime().gc();
        
        // The labels read fixed character positions of the time string: characters 6 to 7, 4 to 5
        // and 2 to 3 become the day label, separated by slashes, and everything from position 9
        // onward follows "h " in the hour label.
        String time = ((ArrayList<String>) current.get("times")).get(counter);
        String d = time.substring(6, 8) + " / " + time.substring(4, 6) + " / " + time.substring(2, 4);
        day.setText(d);
        hour.setText("h " + time.substring(9));
    }
    
    final void pauseRadar() {
        radarTimerPaused = true;
    }
    
    /**
     * Only the sign of inc counts, so a step is always one frame. For example, with 5 frames and
     * counter at 4, a forward step with go_to_extremes true stays at 4 and returns false, while
     * the timer's call with false wraps to 0 and returns true; 0 steps forward.
     */
    public boolean changeCounter(int inc, boolean go_to_extremes) {
        int old_counter = counter;
        
        if(inc < 0) {
            counter = (counter == 0) ? (go_to_extremes) ? 0 : imageList.length-1 : counter-1;
        } else {
            counter = (counter >= imageList.length-1) ? (go_to_extremes) ? imageList.length-1 : 0 : counter+1;
        }
        return old_counter != counter;
    }
    
    /**
     * Polls the download count from a background thread and either stops once all images are in or
     * ends the loading with an error after a stall.
     */
    public class DownCheckTask extends AsyncTask<Void, Void, Void> {
        final RadarController controller;
        /**
         * Last value of img_index seen, so each change resets the idle count.
         */
        private int downloaded = 0;
        
        public DownCheckTask (RadarController controller) { this.controller = controller; }
        
        protected Void doInBackground(Void... params) {
            int waiting_cycles = 0;
            
            while (true) {
                // Any new completion restarts the wait; reaching imageList.length means every
                // image finished and the watch ends.
                if(controller.img_index != downloaded) {
                    downloaded = controller.img_index;
                    if (downloaded == controller.imageList.length) {
                        App.log("DownCheckTask: download succedeed. Breaking.");
                        break;
                    }
                    waiting_cycles = 0;
                } else {
                    // Ten idle cycles of 300 ms allow about 3 seconds without a newly finished
                    // image before giving up.
                    if(waiting_cycles < 10) {
                        waiting_cycles++;
                        try { Thread.sleep(300); }
                        catch(Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    } else {
                        App.log("DownCheckTask: waiting cycle limit reached. Breaking.");
                        // Clearing the flag makes any later download callbacks ignored.
                        controller.imgDownloading = false;
                        
                        Utilities.RunOnUIThread(new Runnable() {
                            @Override public void run() {
                                // The error shows only while loading: not after a failed image has
                                // shown it, nor once the screen is gone.
                                if(controller.progressDialog != null && controller.progressDialog.isShowing()) {
                                    controller.progressDialog.cancel();
                                    new ZenDialog (ZenTranslator.T("error"), ZenTranslator.T("no_radar"), "OK") {
                                        @Override public void ok () { App.navigation().back(); }
                                    }.show();
                                }
                            }
                        });
                        break;
                    }
                }
            }
            return null;
        }
    }
}
