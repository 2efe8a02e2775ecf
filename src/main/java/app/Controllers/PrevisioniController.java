/*
 * Runs the forecast section: a pager of location tabs plus a regional map overlay of weather
 * icons. getFragment builds tab 0 as a search screen and the other tabs as detail screens, keeping
 * the detail screens in pagerMap. toggleCalendar records the chosen day in the shared current map
 * and highlights its button. buildElements requests the map JSON; storeData flattens it into
 * current under "day:phase:index" keys, draws fourteen markers and wires the map toggle. While the
 * map is open, a daemon Timer cycles the day phase every four seconds and map_do_update repaints
 * the marker drawables on the UI thread.
 */
package app.Controllers;

import android.graphics.Color;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.helpers.BaseDataController;
import app.helpers.RelativeLayoutIntercept;

import io.welveza.zen.core.ZenResManager;
import io.welveza.zen.json.ZenJson;
import io.welveza.zen.layout.elements.ZenAnimator;
import io.welveza.zen.layout.elements.ZenTextView;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Utilities;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.MainActivity;
import it.emr.arpa.meteo.PrefsData.Pref;
import it.emr.arpa.meteo.R;
import it.emr.arpa.meteo.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class  PrevisioniController  extends BaseDataController {
	/**
	 * Indicate wether a map error has occurred per day
	 */
	private Map<String, Boolean> mapErrors = new HashMap<String, Boolean>();
	
	/**
	 * Indicates wether the map is being shown
	 */
	private boolean isMapOpen = false;
	
	/**
	 * The day the map is displaying on
	 */
	private String map_cur_day = "today";
	
	/**
	 * The phases of the overlay
	 */
	String[] map_phases = new String[] {"night", "morning", "afternoon", "evening"};
	/**
	 * Italian names to show on top
	 */
	String[] map_phases_ita = new String[] {"notte", "mattina", "pomeriggio", "sera"};
	
	/**
	 * The current phase in the overlays
	 */
	int map_cur_phase = 0;
	
	/**
	 * Timer needed to update overlays
	 */
	private Timer map_timer;
	
	
	/**
	 * Rotating spinner inside the map: toggleMap starts its animation on open and clears it on
	 * close.
	 */
	private RelativeLayout progressBar;
		
	/**
	 * Looked up only below Honeycomb and null otherwise, so every use of it sits behind the same
	 * version check.
	 */
	private RelativeLayoutIntercept mapIntercept;
	
	/**
	 * Its height is the distance toggleMap slides the pager to reveal or hide the map.
	 */
	private LinearLayout map_block; 

	
	/**
	 * Position 0 always gets a fresh SearchController that is not cached. Other positions are
	 * built once and cached in pagerMap. A tab uses the stored preference from prefsDataMap when
	 * one exists, otherwise the lat, lon and location held in current.
	 */
	@Override
	public Fragment getFragment(int pos) {
		Fragment mFragment;
		
		if (pos == 0) {
			//First tab is the search controller
			
			mFragment = new SearchController();
			
			((SearchController) mFragment).init(this, "previsioni");
			
			
		} else {
			
			//Check if fragment exists
			mFragment = pagerMap.get(pos);	
			
			//If it doesn't, create it from the stored preference or from the current position
			if (mFragment == null) {
	
				Pref dbdata = prefsDataMap.get(pos);
	
				PrevisioniDetailController frag = new PrevisioniDetailController();
	
				if(dbdata != null){
					App.log("Got fragment data from db");
					
					// Coordinates are turned into strings by concatenating with "". The current
					// day is passed so a new tab opens on the day already chosen.
					frag.init(this, dbdata.getLat()+"", dbdata.getLon()+"", dbdata.getEid(), dbdata.getId(), current.get("day").toString());
				}else{
					App.log("Fragment data from position");
					
					// With no stored preference the id is -1L.
					frag.init(this, current.get("lat").toString(), current.get("lon").toString(), current.get("location").toString(), -1L, current.get("day").toString());
				}
				
				mFragment = frag;

				
				// Only the second position (index 1) gets the geolocation icon. A geo fallback
				// changes just the trash icon.
				if(pos == 1 && gotGeo){
					App.log("ENABLING GEOICON ON POSITION: "+pos);
					frag.showGeoIcon();
					frag.changeTrashIcon();
				}
				
				if(pos == 1 && geoFallback){
					frag.changeTrashIcon();
				}
				
				// Caching means the day toggles' later getFragment(pos) calls reach the same
				// instance the pager shows.
				pagerMap.put(pos, mFragment);
			}	

		}

        return mFragment;
        
	}
			
	@Override 
	public void _onPageScrolled(int page) {
		// The flag is cleared before loading, so the detail screen at cur_page loads the current
		// day only once per flag set. Any exception only logs and skips the load.
		if(_get_do_view_inflate() && page == 0){
			_set_do_view_inflate(false);
			try{  
				((PrevisioniDetailController)getFragment(cur_page)).loadDay(current.get("day").toString());
			}catch(Exception e){
				App.log("scrolling to fast!!");
			}
			
		}
	}
	
	@Override
	public void getElements() {
		// Tags MainActivity with "previsioni" as the section in view.
		super.getElements();
		
		((MainActivity) App.getAppActivity()).currentFragment = "previsioni";
		
		mapToggle = (Button) findViewById(R.id.mapToggle);
		map_block = (LinearLayout) findViewById(R.id.map_block);
		progressBar = (RelativeLayout)findViewById(R.id.progressBar);
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			mapIntercept = (RelativeLayoutIntercept)findViewById(R.id.map_intercept);
		

	}
	
	@Override
	public void buildElements(){
		super.buildElements();
		// The map is fetched and shown only when gotGeoAddr is set. storeData is named for both of
		// ZenJson's callbacks.
		if(gotGeoAddr){
			ZenJson.get(Util.forecastsUrl+"/map", this, "storeData", "storeData", 30);	
			
			((ZenTextView)findViewById(R.id.map_spinner_text)).setText(ZenTranslator.T(map_phases_ita[map_cur_phase]));
			((LinearLayout) findViewById(R.id.map_block)).setVisibility(View.VISIBLE);

		}
	}
	
	@Override
	public void setListeners(){
		super.setListeners();
		
		// Each toggle acts only when the chosen day differs from current's "day". The search tab
		// (position 0) is skipped, but the map is still advanced.
		todayToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!current.get("day").toString().equals("today")){
					int pos = pager_content.getCurrentItem();
					
					if(pos != 0){
						PrevisioniDetailController fr = (PrevisioniDetailController) getFragment(pos);
						
						fr.loadDay("today");
					}
					
					
					
					// map_set_phase compares current's day with map_cur_day. If they differ, the
					// map switches day and restarts at phase 0. Otherwise it moves to the next
					// phase.
					map_set_phase();
					map_do_update();
				}
				
			}
		});
		
		tomorrowToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(!current.get("day").toString().equals("tomorrow")){
					int pos = pager_content.getCurrentItem();
					
					if(pos != 0){
						PrevisioniDetailController fr = (PrevisioniDetailController) getFragment(pos);
						
						fr.loadDay("tomorrow");
					}
					
					
					
					map_set_phase();
					map_do_update();
				}
				
			}
		});
		

		tdatToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(!current.get("day").toString().equals("tdat")){
					
					int pos = pager_content.getCurrentItem();
					
					if(pos != 0){
						PrevisioniDetailController fr = (PrevisioniDetailController) getFragment(pos);
						
						fr.loadDay("tdat");
					}
					
					
					
					
					map_set_phase();
					map_do_update();
				}
			}
		});
		

	}
	
	@Override
	public void toggleCalendar(String calendar){
        // Any value other than "today" or "tomorrow" highlights the third button. The chosen
        // button gets #005e9d and the others #0d3360.
        current.put("day", calendar);
        
        
        if(calendar.equals("today")){
        	((RelativeLayout)todayToggle.getParent()).setBackgroundColor(Color.parseColor("#005e9d"));
        	((RelativeLayout)tomorrowToggle.getParent()).setBackgroundColor(Color.parseColor("#0d3360"));
        	((RelativeLayout)tdatToggle.getParent()).setBackgroundColor(Color.parseColor("#0d3360"));
        	
        }else if(calendar.equals("tomorrow")){
        	((RelativeLayout)todayToggle.getParent()).setBackgroundColor(Color.parseColor("#0d3360"));
        	((RelativeLayout)tomorrowToggle.getParent()).setBackgroundColor(Color.parseColor("#005e9d"));
        	((RelativeLayout)tdatToggle.getParent()).setBackgroundColor(Color.parseColor("#0d3360"));
        	
        }else{
        	((RelativeLayout)todayToggle.getParent()).setBackgroundColor(Color.parseColor("#0d3360"));
        	((RelativeLayout)tomorrowToggle.getParent()).setBackgroundColor(Color.parseColor("#0d3360"));
        	((RelativeLayout)tdatToggle.getParent()).setBackgroundColor(Color.parseColor("#005e9d"));
        	
        }
	}
	

	/**
	 * Opening or closing both slide the pager over 400 ms. Closing stops the timer, removes the
	 * tap-to-close handler, restores the buttons below Honeycomb and stops the spinner. Opening
	 * starts the spinner and binds the tap-to-close handler. It checks mapErrors for map_cur_day,
	 * not current's day, and starts the timer only when that day has no error.
	 */
	public void toggleMap() {
		
		int mapHeight = map_block.getHeight();
		
		if (isMapOpen) {
			//The map is currently shown, hide it
			ZenAnimator.set(pager, 0, 0, mapHeight, 0, 400);
			
			isMapOpen = false;
			// bind_map_timer makes a new Timer on every open. Cancelling here keeps a second timer
			// from also advancing the phase.
			this.unbind_map_timer();
			this.unbindMapFrameListener();
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				this.mapToggle.setVisibility(View.VISIBLE);
				this.searchToggle.setVisibility(View.VISIBLE);
				
			}
				
			
			progressBar.clearAnimation();
				
			
		} else {
			//The map is currently hidden, show it
			
			Animation anim  = AnimationUtils.loadAnimation(App.context(), R.anim.progress_rotate);
			progressBar.startAnimation(anim);
			
			ZenAnimator.set(pager, 0, 0, 0, mapHeight, 400);
			
			isMapOpen = true;

			RelativeLayout overlays = (RelativeLayout)getView().findViewById(R.id.map_overlays);			
			ZenTextView errorText = (ZenTextView)getView().findViewById(R.id.map_error);
						
			// mapErrors only ever holds true entries, so a null lookup means the day parsed
			// without error.
			if(mapErrors.get(map_cur_day) != null){
				//A map error has occurred for this overlay
				overlays.setVisibility(View.INVISIBLE);
				errorText.setVisibility(View.VISIBLE);
				
			}else{
				overlays.setVisibility(View.VISIBLE);
				errorText.setVisibility(View.INVISIBLE);
				
				bind_map_timer();
			}		
			
			bindMapFrameListener();
			
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
				this.mapToggle.setVisibility(View.INVISIBLE);
				this.searchToggle.setVisibility(View.INVISIBLE);
			}	
			
			
		}
	}
	
	/**
	 * Callback for map json call
	 * @param json
	 */
	public void storeData(JSONObject json) {
		// Expects "data" to hold one object per day, in the order today, tomorrow, tdat. Each
		// object has "times" with an array per phase. For example, the third entry of today's
		// morning array is stored as "today:morning:2". A failing day is marked in mapErrors and
		// keeps the entries already stored, and parsing moves on to the next day. A missing "data"
		// array skips everything, including the toggle wiring.
		try {
			
			JSONArray days = json.getJSONArray("data");

			String[] daysToGet = {"today", "tomorrow", "tdat" };
			String[] dayTimesToGet = {"night", "morning", "afternoon", "evening" };
			
			for (int i = 0; i < daysToGet.length; i++) {
				try{
					
					
					// Days are matched by array position, not by any name in the JSON.
					JSONObject dayTimes = days.getJSONObject(i).getJSONObject("times");
					
					for (int t = 0; t < dayTimesToGet.length; t++) {
						JSONArray now = dayTimes.getJSONArray(dayTimesToGet[t]);
						
						for (int j = 0; j < now.length(); j++) {
							String id = daysToGet[i] + ":" +dayTimesToGet[t]+":"+j;
							current.put(id, now.getString(j));	
						}
						
					}
				}catch(Exception e){
					mapErrors.put(daysToGet[i], true);
					App.log("EXCEPTION in map storedata previsioncontroller");
				}
				
			}
			
			
			// The map toggle is wired only after the map data has been parsed, so the map cannot
			// be opened before storeData has run, and before the markers are drawn, so a failed
			// drawing leaves it working.
			mapToggle.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					toggleMap();
				}
			});

			render_reg_map();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		
	}
	
	
	/**
	 * The overlay is sized against a 1080x517 base image. The measured width and height come from
	 * the overlays layout, falling back to the image when a value is zero; mheight prefers the
	 * image. For example, with mheight 400 the ratio is about 0.774 and mwidth is 835. With a
	 * width of 1000, offset is 165 and markers are shifted right by 82 to centre them.
	 */
	public void render_reg_map(){
		
		RelativeLayout overlays = (RelativeLayout)getView().findViewById(R.id.map_overlays);
		ImageView overlayImage = (ImageView)getView().findViewById(R.id.mapoverlay);
				
		
		int width = overlays.getMeasuredWidth()==0?overlayImage.getMeasuredWidth():overlays.getMeasuredWidth();
		int height = overlays.getMeasuredHeight()==0?overlayImage.getMeasuredHeight():overlays.getMeasuredHeight();
				
		int mheight = overlayImage.getMeasuredHeight()==0?overlays.getMeasuredHeight():overlayImage.getMeasuredHeight();
				
		float ratio = mheight / 517.0F;
		int mwidth = (int) (ratio * 1080.0F);
		
		// Clearing first stops a re-render from stacking duplicate markers with the same ids 0 to
		// 13.
		overlays.removeAllViewsInLayout();
		
		int offset = width - mwidth;
		
		App.log("MAP OVERLAY " + mwidth + " - " + height);

		// With mwidth 835 each marker is a 69-pixel square.
		int marker_width = mwidth/12; 
		
		
		List<int[]> coords = new ArrayList<int[]>();
		
			
		// X is a fraction of the scaled width mwidth, while y is a fraction of the container
		// height. So the first marker sits at x 133, y 0.38×height.
		coords.add(new int[] {(int) (mwidth * 0.16), (int) (height * 0.38)});
		coords.add(new int[] {(int) (mwidth * 0.16), (int) (height * 0.1)});
		coords.add(new int[] {(int) (mwidth * 0.29), (int) (height * 0.18)});
		coords.add(new int[] {(int) (mwidth * 0.30), (int) (height * 0.40)});
		coords.add(new int[] {(int) (mwidth * 0.44), (int) (height * 0.25)});
		coords.add(new int[] {(int) (mwidth * 0.44), (int) (height * 0.56)});
		
		coords.add(new int[] {(int) (mwidth * 0.60), (int) (height * 0.52)});
		coords.add(new int[] {(int) (mwidth * 0.56), (int) (height * 0.37)});
		coords.add(new int[] {(int) (mwidth * 0.60), (int) (height * 0.18)});
		coords.add(new int[] {(int) (mwidth * 0.73), (int) (height * 0.19)});
		
		coords.add(new int[] {(int) (mwidth * 0.75), (int) (height * 0.40)});
		coords.add(new int[] {(int) (mwidth * 0.70), (int) (height * 0.75)});
		coords.add(new int[] {(int) (mwidth * 0.72), (int) (height * 0.55)});
		coords.add(new int[] {(int) (mwidth * 0.86), (int) (height * 0.72)});
		
		
		
		
		// Markers start on the night icons of the day chosen at render time, which matches phase
		// 0.
		String day = current.get("day").toString();
		
		// Fourteen markers, one per entry in coords, even for a day with a map error, so that
		// map_do_update has them when another day is chosen. Each index of a day without an error
		// needs a matching "day:night:i" entry in current before this runs.
		for (int i = 0; i < 14; i++) {
			ImageView iw = new ImageView(overlays.getContext());
			
			if(mapErrors.get(day) == null){
				String weather = current.get(day+":night:"+i).toString();
				
				iw.setImageDrawable(ZenResManager.getDrawable(weather+"_map"));
			}
							
			// The id equals the index, so map_do_update finds each marker with findViewById(i).
			iw.setId(i);
			
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(marker_width, marker_width);
			p.setMargins(offset/2+coords.get(i)[0], coords.get(i)[1], 0, 0);
			
			iw.setLayoutParams(p);
			
			overlays.addView(iw);
			
		}
		
		
	} 

	
	
	
	/**
	 * A daemon thread first fires after 4 s and then every 4 s. map_set_phase runs on that timer
	 * thread, and only map_do_update hands its work to the UI thread. Each call replaces
	 * map_timer, so an earlier Timer keeps running unless it was cancelled.
	 */
	protected void bind_map_timer(){
		map_timer = new Timer("maptimer", true);
		map_timer.schedule(new TimerTask() {
			@Override
			public void run() {
				map_set_phase();
				map_do_update();
			}
		}, 4000, 4000);
		
		
	}
	
	protected void unbind_map_timer(){
		// A cancelled Timer cannot be rescheduled, which is why bind_map_timer always creates a
		// new one.
		if(map_timer != null)
			map_timer.cancel();
	}
	
	/**
	 * Change the phase in the overlay map
	 */
	protected void map_set_phase(){

		// Cycles through night, morning, afternoon and evening, wrapping from 3 back to 0.
		map_cur_phase = (map_cur_phase + 1) % 4;
		
		if(!current.get("day").toString().equals(map_cur_day)){
			map_cur_day = current.get("day").toString();
			map_cur_phase = 0;
		}
			
		
	}
	
	
	
	
	/**
	 * UI update image icons
	 */
	protected void map_do_update(){
		// The day is captured now, while the phase is read when the runnable runs on the UI
		// thread.
		final String day = map_cur_day;
		
		
		Utilities.RunOnUIThread( 
			new Runnable() {
			    @Override
			    public void run() {
			        



					// If the fragment's view is gone, the lookup throws and the whole update is
					// skipped.
					try{
						((ZenTextView)getView().findViewById(R.id.map_spinner_text)).setText(ZenTranslator.T(map_phases_ita[map_cur_phase]));
					}catch(Exception e){
						return;
					}
					
					
			    	
					
					
					for (int i = 0; i < 14; i++) {
						// A missing key, such as an error day or a shorter phase array, makes
						// toString throw. That marker keeps its previous icon.
						try{
							String weather = current.get(day+":"+map_phases[map_cur_phase]+":"+i).toString();
							
							((ImageView)getView().findViewById(i)).setImageDrawable(ZenResManager.getDrawable(weather+"_map"));
						}catch (Exception e) {
						}
						
					}
					
					
			    }
			}
		);
		
		
	}
	
	/**
	 * Below Honeycomb, a separate intercepting layer is shown to catch taps and close the map.
	 * Newer versions put the click listener on the pager itself. Either way, a tap on the map area
	 * calls toggleMap.
	 */
	protected void bindMapFrameListener(){
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
			
			mapIntercept.intercepting = true;

			mapIntercept.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleMap();

				}
			});
			
			mapIntercept.setVisibility(View.VISIBLE);
			
			
			pager.intercepting = true;
			pager.interceptView = null;
			
			
		}else{
			
			pager.intercepting = true;

			pager.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleMap();

				}

			});
		}
	}
	
	/**
	 * Undoes bindMapFrameListener for the same version branch, hiding the intercept layer and
	 * clearing the listeners.
	 */
	protected void unbindMapFrameListener(){
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){

			mapIntercept.intercepting = false;
			mapIntercept.setOnClickListener(null);
			mapIntercept.setVisibility(View.INVISIBLE);
			
			pager.intercepting = false;
			
		
		}else{
		
			pager.intercepting = false;
			pager.setOnClickListener(null);
		}	
	}
	
	
	/**
	 * Only cancels the timer. isMapOpen and the tap listeners stay as they were.
	 */
	public void changingFragment(){
		this.unbind_map_timer();
	}
	
	
	
}
