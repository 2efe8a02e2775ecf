/*
 * Base fragment for one pager page that shows the weather details of a single location, either a
 * stored one or the geolocated fallback tab, marked by lid -1. init fills in the controller,
 * coordinates, name, id and day. When the page becomes visible, buildView starts an InflaterTask
 * that waits for the inflated layout and then, on the UI thread, runs renderTask, getElements and
 * buildElements in that order. The remove/geo button either deletes the stored location through
 * the PrefsData handle or stores the current one. The update button spins until _after_refresh is
 * called, and the remaining methods are drawing helpers for dp/pixel conversion, text fitting,
 * wind sector names and the rain drop offset.
 */
package app.helpers;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import io.welveza.zen.layout.elements.ZenDialog;
import io.welveza.zen.layout.elements.ZenTextView;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Utilities;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.MainActivity;
import it.emr.arpa.meteo.PrefsData;
import it.emr.arpa.meteo.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class BasePagerChild extends Fragment {
    protected Map current = new HashMap();
    /**
     * Set once the InflaterTask has looked up and wired the views, and while it is true buildView
     * does nothing. onDestroyView clears it, so the elements are set up again the next time the
     * page becomes visible.
     */
    protected boolean viewIsLoaded = false;

    public String day;
    /**
     * showGeoIcon switches this to VISIBLE; buildElements reads it together with trashEnabled and
     * lid to decide whether to hide the remove/geo button.
     */
    public int geoVisibility = View.GONE;
    /**
     * When true, the button removes the stored location. When false (set by changeTrashIcon), it
     * shows the geo icon and adds the current locality to the stored ones instead.
     */
    public boolean trashEnabled = true;
    /**
     * Starts true, so loadDay shows no missing-data dialog until _after_refresh has cleared it.
     */
    public boolean isRefreshing = true;
    /**
     * Stored-location id passed to deletePref and destroyFragment; -1 marks the geo fallback tab.
     */
    public long lid;
    /*
    Coordinates of the current locality.
    Used when saving it as a new location from the geo button.
     */
    public String lat;
    public String lon;
    public String location;
    public BaseDataController controller;
    public View rootView;
    public int selector_id;
    /**
     * Layout resource inflated in onCreateView, so it must be set before the fragment's view is
     * created.
     */
    public int detail_layout_id;
    public LinearLayout detail_container;
    public int day_block_id;
    public int four_blocks_id;
    public int scroll_id;
    public LinearLayout loading;
    /**
     * Not assigned in this class; getElements looks up the remove and update controls inside it,
     * so it must be set before the InflaterTask finishes.
     */
    public View removeblock;
    public RelativeLayout trash;
    public ImageView trash_image;
    public ImageView update_butt;
    public ZenTextView update_text;
    PrefsData db;
    public ViewTreeObserver.OnScrollChangedListener scrollStateListener;

    // wind direction sectors, in degrees
    public class WindDir {
        public String name;
        public int startDegrees;
        public int endDegrees;

        public WindDir(String n, int s, int e) {
            this.name = n;
            this.startDegrees = s;
            this.endDegrees = e;
        }
    }

    /**
     * Sectors are half-open, with the start inclusive and the end exclusive, so 23 maps to NE
     * rather than N. North appears twice to cover both sides of 0, and the last sector ends at 361
     * so that 360 still maps to N.
     */
    public WindDir[] WIND_DIR_LIST = new WindDir[]{
            new WindDir("N", 0, 23),
            new WindDir("NE", 23, 68),
            new WindDir("E", 68, 113),
            new WindDir("SE", 113, 158),
            new WindDir("S", 158, 203),
            new WindDir("SO", 203, 248),
            new WindDir("O", 248, 293),
            new WindDir("NO", 293, 338),
            new WindDir("N", 338, 361),
    };

    /**
     * Only stores the values; nothing is drawn until the page becomes visible and buildView runs.
     */
    public void init(BaseDataController c, String la, String lo, String loc, long li, String d) {
        App.log("init child fragment " + loc + " with day: " + d);
        this.controller = c;
        this.lat = la;
        this.lon = lo;
        this.location = loc;
        this.lid = li;
        this.day = d;
    }

    /**
     * Returns today shifted by the keyword, in yyyyMMdd form: befyesterday gives -2 days,
     * yesterday -1, tomorrow +1 and tdat +2. Any other string gives today.
     */
    public String getFormattedDate(String extra) {
        SimpleDateFormat SDF = new SimpleDateFormat("yyyyMMdd");
        Calendar cal = Calendar.getInstance();

        if(extra.equals("befyesterday")){
            cal.add(Calendar.DATE,-2);
        }
        if(extra.equals("yesterday")){
            cal.add(Calendar.DATE,-1);
        }
        if(extra.equals("tomorrow")){
            cal.add(Calendar.DATE,1);
        }
        if(extra.equals("tdat")){
            cal.add(Calendar.DATE,2);
        }

        return SDF.format(cal.getTime());
    }

    public void _missing_data_error(){
        PagerChildDialog error = new PagerChildDialog(this, ZenTranslator.T("ops"),ZenTranslator.T("no_dati"),ZenTranslator.T("ok"));
        error.show();
    }

    /**
     * Always true here, so loadDay's missing-data branch is reached only when an override returns
     * false.
     */
    public boolean isDayLoaded(String d){
        return true;
    }

    public void loadDay(String d){
        App.log("loadDay of "+this.location+": "+ this.day+" "+d);
        // Asking for the current day again does nothing. The new day is stored before the data
        // check, so a day whose data is missing is not retried on the next call with the same
        // value.
        if(!this.day.equals(d)) {
            this.day = d;

            if(!isDayLoaded(d)){
                if(!this.isRefreshing)
                    _missing_data_error();
            }else {
                // The controller's calendar is switched to the new day before render redraws the
                // page.
                this.controller.toggleCalendar(d);
                App.log("starting render() on day change");
                this.render();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is kept in rootView because _getView and the InflaterTask poll that field,
        // not the framework's view.
        this.rootView = inflater.inflate(this.detail_layout_id, container, false);

        return rootView;
    }

    public View _getView(){
        return this.rootView;
    }

    /**
     * While the framework holds no view for this fragment, this falls back to the rootView from
     * onCreateView, so callers still get the inflated layout.
     */
    @Override
    public View getView() {
        if(super.getView() != null)
            return super.getView();
        else
            return this.rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Setup is attempted on every switch to visible, but buildView skips it once viewIsLoaded
        // is set.
        if (isVisibleToUser) {
            this.buildView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        App.log("VIEW DESTROYED");
        this.viewIsLoaded = false;
    }

    public void buildView(){
        if (!this.viewIsLoaded) {
            App.log("STARTING INFLATING TASK");
            new InflaterTask(this).execute();
        }
    }

    public void renderTask(){

    }


    /**
     * Waits off the UI thread, then posts the element setup back to it.
     */
    public static class InflaterTask extends AsyncTask<Void, Void, Void> {
        final BasePagerChild child;

        public InflaterTask(BasePagerChild child) {
            super();
            this.child = child;
        }

        @Override
        protected Void doInBackground(Void... v) {

            // wait up to 30 * 100ms for the view to be inflated
            int elapsed = 0;
            // Only the rootView set in onCreateView counts. Thirty tries of 100 ms each means it
            // gives up after about 3 seconds.
            while (child._getView() == null) {
                if (elapsed < 30) {
                    try {
                        App.log("Waiting for view inflating..");
                        Thread.sleep(100);
                        elapsed++;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }else{
                    // Giving up leaves viewIsLoaded false, so the next visibility change starts a
                    // new task.
                    return null;
                }
            }

            // Order matters here: renderTask runs first, and getElements must fill trash,
            // trash_image and update_butt before buildElements uses them.
            Utilities.RunOnUIThread(new Runnable() {
                @Override
                public void run() {
                    child.renderTask();
                    child.viewIsLoaded = true;
                    child.getElements();
                    child.buildElements();
                }
            });
            return null;
        }

    }

    public void getElements(){
        this.loading = (LinearLayout) _getView().findViewById(R.id.prefs_loading);

        // Removes the loading indicator from its parent. If the parent is not a RelativeLayout,
        // the cast throws and the indicator is only hidden.
        try{
            RelativeLayout parent = (RelativeLayout) this.loading.getParent();
            parent.removeView(this.loading);
        }catch(Exception e){
            this.loading.setVisibility(View.GONE);
        }

        this.trash = (RelativeLayout) this.removeblock.findViewById(R.id.detail_remove);
        this.trash_image = (ImageView) this.removeblock.findViewById(R.id.detail_remove_icon);
        this.update_butt = (ImageView) this.removeblock.findViewById(R.id.detail_update_button);
        this.update_text = (ZenTextView) this.removeblock.findViewById(R.id.detail_update_text);

        // The app activity must be a MainActivity; its PrefsData handle is opened and closed
        // around each remove or add.
        MainActivity mainActivity = (MainActivity)App.getAppActivity();
        this.db = mainActivity.getDb();
    }

    public void buildElements(){
        ZenTextView locationText = (ZenTextView) _getView().findViewById(R.id.detail_location);
        locationText.setText(this.location);

        // In geo mode the button shows the geo icon, and it is hidden outright when the geo icon
        // is visible and the page belongs to a stored location (lid not -1).
        if(!this.trashEnabled){
            this.trash_image.setImageResource(R.drawable.icon_geo);
            if(this.geoVisibility == View.VISIBLE){
                if(this.lid != -1){
                    this.trash.setVisibility(View.GONE);
                    this.trash_image.setVisibility(View.GONE);
                }
            }
        }

        this.trash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.log("inside trash click");
                // trashEnabled is read at click time, so a later changeTrashIcon or a successful
                // add changes what the button does without binding it again.
                if(trashEnabled) {
                    ZenDialog dialog = new ZenDialog(ZenTranslator.T("rimozione"),ZenTranslator.T("conferma_rimozione"),ZenTranslator.T("ok"),ZenTranslator.T("cancel")){
                        @Override
                        public void ok(){
                            // On confirm, the row for lid is deleted. Only on success does the
                            // controller drop this page; otherwise an error dialog opens from the
                            // confirmation.
                            BasePagerChild.this.db.open();
                            boolean result = BasePagerChild.this.db.deletePref(BasePagerChild.this.lid);
                            if (result) {
                                BasePagerChild.this.controller.destroyFragment(BasePagerChild.this.lid);
                            } else {
                                RemovalErrorDialog error = new RemovalErrorDialog(this,ZenTranslator.T("ops"),ZenTranslator.T("impossibile_rimozione"),ZenTranslator.T("ok"));
                                error.show();
                            }
                            BasePagerChild.this.db.close();
                        }

                        @Override
                        public void cancel(){
                        }
                    };

                    dialog.show();
                }else{
                    App.log("Clicked adding location.");
                    MainActivity mainActivity = (MainActivity)App.getAppActivity();
                    db = mainActivity.getDb();
                    db.open();
                    // The locality is added only if no row with this name exists, so a repeated
                    // click does nothing and shows no toast.
                    if(db.getPref(location) == null) {
                        App.log("Clicked location is not in db, going to store it.");
                        db.createPref(location, lat, lon);
                        trash.setVisibility(View.GONE);
                        trash_image.setVisibility(View.GONE);

                        /*
                        in the geo fallback case the tab now shows a stored location
                         */
                        if(lid == -1){
                            controller.geoFallback = false;
                            trashEnabled = true;
                        }
                        Toast.makeText(App.context(), ZenTranslator.T("location_added"), Toast.LENGTH_SHORT).show();
                    }

                    db.close();
                }
            }
        });

        this.update_butt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                _on_refresh();
            }
        });
    }

    public void showGeoIcon(){
        this.geoVisibility = View.VISIBLE;
    }

    public void changeTrashIcon(){
        this.trashEnabled = false;
    }

    public void render(){
    }

    /**
     * Spins the update icon around its centre at one turn per 500 ms, repeating until
     * _after_refresh clears the animation.
     */
    public void _on_refresh(){
        this.isRefreshing = true;
        RotateAnimation rotate = new RotateAnimation(0.0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f,Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(500);
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setFillAfter(true);
        this.update_butt.startAnimation(rotate);
    }
    public void _after_refresh(){
        this.update_butt.clearAnimation();
        this.isRefreshing = false;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: at density 1.5, 25 dips gives 37.5
     * + 0.5, which becomes 38 px.
     */
    public int dipsToPixels(int dips){
        float density = this.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) ((float) dips * density + 0.5f);
    }

    public int pixelsToDips(int pixels){
        float density = this.getResources().getDisplayMetrics().density;
        // Convert the pixels to dps, based on density scale
        return (int) (((float) pixels - 0.5f) / density);
    }

    /**
     * Returns a two-item list: whether s, drawn at maxSize dips, is wider than dipsWidth dips, and
     * a character count that should fit. The count cuts the length by the share of the width that
     * is too much, using integer math. For example, 30 chars measuring 300 px against a 200 px
     * limit lose 100 * 30 / 300 = 10, leaving 20.
     */
    public ArrayList isStringTooLong(String s, int maxSize, int dipsWidth){
        ArrayList returns = new ArrayList();

        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5f);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setTextSize(dipsToPixels(maxSize));

        float width = mPaint.measureText(s);
        int maxWidth = dipsToPixels(dipsWidth);

        if(width > maxWidth){
            int adj = ((int)width - maxWidth) * s.length()/((int)width);
            int newLength = s.length()-adj;
            returns.add(true);
            returns.add(newLength);
        }else{
            returns.add(false);
            returns.add(s.length());
        }
        return returns;
    }

    public String getWindDirection(int degrees){
        for(WindDir wd : WIND_DIR_LIST){
            if(degrees >= wd.startDegrees && degrees < wd.endDegrees)
                return wd.name;
        }
        // Degrees outside 0..360 match no sector and return a single space.
        return " ";
    }

    public int getDropHeight(String prec){
        int precValue = 0;
        try{
            // Decimals count by their whole part, so "2.5" counts as 2. An empty string or null
            // leaves precValue at 0, so no offset is applied.
            precValue = (int) Float.parseFloat(prec);
        }catch(Exception e){
            App.log("EXCEPTION IN parsing rain to float");
        }

        float qt;
        // The amount is sorted into buckets: 0 gives no offset, 1–2 gives 0.2, 3–5 gives 0.4, 6–24
        // gives 0.6 and 25–99 gives 0.8. Values of 100 and above, and negative values, fall
        // through to 1.0.
        if(precValue == 0){
            qt = 0f;
        }else if(precValue >= 1 && precValue < 3){
            qt = 0.2f;
        }else if(precValue >= 3 && precValue < 6){
            qt =  0.4f;
        }else if(precValue >= 6 && precValue < 25){
            qt =  0.6f;
        }else if(precValue >= 25 && precValue < 100){
            qt =  0.8f;
        }else{
            qt =  1.0f;
        }

        // Start from 40 dp: at density 2, "4.2" gives qt 0.4, so 80 - round(0.4 * 50) = 60 px.
        int middle = dipsToPixels(40);
        return middle - Math.round(qt*dipsToPixels(25)); //offset shrinks by up to 25dps as rain grows
    }
}
