/*
 * Shows a three-day weather forecast for one place as four period blocks, with a panel that
 * expands under them to show one period's 3-hour detail. buildElements requests forecast JSON for
 * the place's coordinates and the device language. storeData flattens each day's arrays into the
 * inherited current map under keys such as "today:t:3" or "tomorrow:evening:rain", then calls
 * render to fill the block headings and icons for the selected day. A click on a block goes
 * through toggleInnerBlock, which opens, switches or closes the panel, and renderInner reads that
 * period's keys back out of current. renderTask uses the layout id set in init, getElements
 * searches the views renderTask inflated, and buildElements wires the views getElements found, so
 * they must run in that order.
 */
package app.Controllers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import app.helpers.BaseDataController;
import app.helpers.BasePagerChild;

import io.welveza.zen.core.ZenResManager;
import io.welveza.zen.json.ZenJson;
import io.welveza.zen.layout.elements.ZenAnimator;
import io.welveza.zen.layout.elements.ZenTextView;
import io.welveza.zen.layout.elements.ZenTickerRunnable;
import io.welveza.zen.layout.elements.ZenValueAnimator;
import io.welveza.zen.translator.ZenTranslator;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.R;
import it.emr.arpa.meteo.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

//Previsioni
public class PrevisioniDetailController extends BasePagerChild {
	
	/**
	 * Selector view ids indexed by clickedBlock (0 morning, 1 afternoon, 2 evening, 3 night),
	 * filled in getElements and read by setSelector and toggleInnerBlock.
	 */
	int[] selectors_id;
	
    /**
     * Each row is one phase, night to evening as in day_phases, and holds its two 3-hour slots, so
     * renderInner reads slots index*2 and index*2+1; index 1 (morning) gives "6/9" and "9/12" and
     * reads keys ":t:2" and ":t:3". Blocks count from morning (clickedBlock 0), so the row of a
     * block is clickedBlock + 1, wrapping night to 0.
     */
    private static String[][] day_time_phases = new String[4][2];
    
    static {
		day_time_phases[0][0] = "0/3";
		day_time_phases[0][1] = "3/6";
		day_time_phases[1][0] = "6/9";
		day_time_phases[1][1] = "9/12";
		day_time_phases[2][0] = "12/15";
		day_time_phases[2][1] = "15/18";
		day_time_phases[3][0] = "18/21";
		day_time_phases[3][1] = "21/24";
    }
    
    /**
     * Block last clicked, 0 to 3 in screen order; each click listener sets it just before
     * toggleInnerBlock reads it on the UI thread.
     */
    int clickedBlock;
	/**
	 * Block whose detail is currently shown; toggleInnerBlock compares it with clickedBlock to
	 * choose between closing the panel and switching it.
	 */
	int previousClicked = 0;
	/**
	 * Whether the panel is expanded; it flips when a show or hide begins, not when its animation
	 * ends.
	 */
	boolean isOpen = false;
	/**
	 * False while the panel height is animating; toggleInnerBlock ignores every click until the
	 * animation's onComplete sets it back to true.
	 */
	boolean innerMoved = true;
	LinearLayout inner_block;
	
	private View fourblocks;
	private RelativeLayout morning_block, afternoon_block, night_block, evening_block;
	
	private ZenTextView temp0, temp1, hum0, hum1;
	private ZenTextView time0, time1;
	private RelativeLayout rain_level;
	private ZenTextView rain_text;
	private ImageView wind_direction;
	private ZenTextView wind_text;
	
	/**
	 * Day keys used both to find each day's JSON through getFormattedDate and as the prefix of
	 * every key stored in current.
	 */
	private String[] dayNames = { "today", "tomorrow", "tdat" };
	/**
	 * Order of the phases inside each JSON array: index 0 is night, so weather[1] becomes the
	 * morning entry. It is also the row order of day_time_phases.
	 */
	private String[]  day_phases    = { "night", "morning", "afternoon", "evening" };
	/**
	 * Italian phase names in the same order as day_phases, passed to ZenTranslator for the panel
	 * heading.
	 */
	private String[]  day_phases_it   = { "notte", "mattina", "pomeriggio", "sera" };
	
	
	/**
	 * Text shown in update_text; it holds the cached store time for this place once buildElements
	 * or _refreshData has run.
	 */
	public String data_timestamp;

	ScrollView previsioni_scroll_view;

    /**
     * Runs before renderTask, which inflates the layout whose id is set here; these ids are fields
     * inherited from BasePagerChild.
     */
    @Override
	public void init(BaseDataController controller, String lat, String lon, String location, long lid, String day) {
		super.init(controller, lat, lon, location, lid, day);
		scroll_id = R.id.forecast_scroll_view;
		four_blocks_id = R.layout.four_blocks;
        day_block_id = R.layout.day_block;
        detail_layout_id = R.layout.forecast_detail;
        selector_id    =  R.drawable.arrow_selector;
	}
    
    @Override
	public void renderTask(){
        super.renderTask();

        // aggiungi blocchi dettaglio
		LayoutInflater inflater;    
		
		// If the activity cannot supply an inflater, the method returns with nothing added and
		// fourblocks stays unset.
		try{
			inflater = (LayoutInflater) App.getAppActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		catch (Exception e){
			return;
		}
		
		detail_container = (LinearLayout) this._getView().findViewById(R.id.details_container);
    	// With attachToRoot true, inflate returns the root, so fourblocks is detail_container
    	// itself and later lookups search the whole container, including the remove_location view
    	// added next.
    	fourblocks = inflater.inflate(four_blocks_id, detail_container, true);
        removeblock = inflater.inflate(R.layout.remove_location, detail_container, true);
    }
	
    /**
     * Must follow renderTask, since every block lookup here goes through fourblocks.
     */
    @Override
	public void getElements() {
        super.getElements();
		this._getView().findViewById(R.id.city_main_season).setVisibility(this.geoVisibility);

		previsioni_scroll_view = (ScrollView) this._getView().findViewById(this.scroll_id);
        
		morning_block = (RelativeLayout) this.fourblocks.findViewById(R.id.morning_block);
		afternoon_block = (RelativeLayout) this.fourblocks.findViewById(R.id.afternoon_block);
		evening_block = (RelativeLayout) this.fourblocks.findViewById(R.id.evening_block);
		night_block = (RelativeLayout) this.fourblocks.findViewById(R.id.night_block);
		
		this.inner_block = (LinearLayout) this.fourblocks.findViewById(R.id.inner_block);
		
		this.time0 = (ZenTextView) this.fourblocks.findViewById(R.id.time0);
		this.time1 = (ZenTextView) this.fourblocks.findViewById(R.id.time1);
		this.temp0 = (ZenTextView) this.fourblocks.findViewById(R.id.temp0);
		this.hum0 = (ZenTextView) this.fourblocks.findViewById(R.id.hum0);
		this.temp1 = (ZenTextView) this.fourblocks.findViewById(R.id.temp1);
		this.hum1 = (ZenTextView) this.fourblocks.findViewById(R.id.hum1);
		
		// animations
		rain_text = (ZenTextView) this.fourblocks.findViewById(R.id.rain_level_text);
		rain_level = (RelativeLayout) this.fourblocks.findViewById(R.id.rain_level);
		
		this.wind_text = (ZenTextView) this.fourblocks.findViewById(R.id.wind_text);
		this.wind_direction = (ImageView) this.fourblocks.findViewById(R.id.wind_direction);
		
		
		// selectors
		selectors_id = new int[4];
		// This order follows the clickedBlock values set by the click listeners, not day_phases,
		// where night comes first.
		selectors_id[0] = R.id.morning_block_selector;
		selectors_id[1] = R.id.afternoon_block_selector;
		selectors_id[2] = R.id.evening_block_selector;
		selectors_id[3] = R.id.night_block_selector;
		
    }

    @Override
	public void buildElements() {
        super.buildElements();

		// Each listener only records its block and delegates; toggleInnerBlock maps the block to a
		// forecast phase.
		this.morning_block.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickedBlock = 0;
				toggleInnerBlock();
			}
		});

		this.afternoon_block.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickedBlock = 1;
				toggleInnerBlock();
			}
		});

		this.evening_block.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickedBlock = 2;
				toggleInnerBlock();
			}
		});

		this.night_block.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				clickedBlock = 3;
				toggleInnerBlock();
			}
		});
        
        /* caching database - SIMPLIFIED !! */
        this.data_timestamp = "now";

        final String JSONurl = Util.forecastsUrl + "?lat=" + this.lat + "&lon=" + this.lon + "&lang=" + Locale.getDefault().getLanguage();
        App.log("JSON "+JSONurl);
		// The cache key keeps only ASCII letters, lowercased: "Reggio Emilia" gives
		// "reggioemilia", and an accented letter such as ì is dropped entirely.
		String cacheKey = this.location.replace(" ", "");
		cacheKey = cacheKey.replaceAll("[^a-zA-Z ]","").toLowerCase();
        // Callbacks are named by strings that match _getStoreTime and storeData in this class, so
        // those method names must stay in step with these calls.
        this.data_timestamp = App.cache().get(cacheKey+"_time", this, "_getStoreTime",15).toString();
 	   	ZenJson.get(JSONurl, this, "storeData","storeData", 15);
    
        this.update_text.setText(this.data_timestamp);
    }

	/**
	 * Repeats the buildElements requests with an extra true argument on both the cache and the
	 * JSON call; storeData ends the refresh through _after_refresh when isRefreshing is set.
	 */
	public void _refreshData() {
		App.log(this.location+" _refreshData started");

		final String JSONurl = Util.forecastsUrl + "?lat="+this.lat+"&lon="+this.lon+"&lang="+Locale.getDefault().getLanguage();
		String cacheKey = this.location.replace(" ", "");
		cacheKey = cacheKey.replaceAll("[^a-zA-Z ]","").toLowerCase();
		this.data_timestamp = App.cache().get(cacheKey+"_time", this, "_getStoreTime",15,true).toString();
		ZenJson.get(JSONurl, this, "storeData","storeData", 15,true);
	}

	
	
	/**
	 * Each phase-indexed entry is stored under its phase name. For example, today's weather[2] is
	 * stored as the icon key "today:weather:i:afternoon", and its resource text goes under
	 * ":weather:t:". Temperatures and humidities are stored by slot number, and rain, wind and
	 * wstrings by phase name.
	 */
	public void storeData(JSONObject result) {
		try {
			App.log(this.location + " JSON inside store data");
			JSONObject daysData = result.getJSONObject("data").getJSONObject("days");
			
			for (String current_day : dayNames) {
				// A failure inside one day is logged and skips the rest of that day's arrays while
				// the other days still load; keys already written for that day stay in current.
				try {
					JSONObject jsonDay = daysData.getJSONObject(getFormattedDate(current_day));
					
					JSONArray weathers = jsonDay.getJSONArray("weather");
					
					// Index i picks the phase name from day_phases, so weather[0] is stored as the
					// night icon.
					for (int i = 0; i < weathers.length(); i++) {
						String weather_key = current_day + ":weather:i:" + day_phases[i];
                        String weather_icon = weathers.getString(i);
						current.put(weather_key, weather_icon);
                        weather_key = current_day + ":weather:t:" + day_phases[i];
                        String weather_text = ZenResManager.getString(weather_icon);
						current.put(weather_key, weather_text);
					}
					
					// Temperatura
					JSONArray temperatures = jsonDay.getJSONArray("temperature");
					
					// Slot numbers are kept as they come; renderInner later reads slots index*2
					// and index*2+1 for a phase.
					for (int i = 0; i < temperatures.length(); i++) {
						String temperature_key   = current_day + ":t:"+i;
						String temperature_value = temperatures.get(i).toString();
						current.put(temperature_key, temperature_value);
					}

					// Umidità relativa
					JSONArray humidities = jsonDay.getJSONArray("humidity");
					for (int i = 0; i < humidities.length(); i++) {
						String humidity_key   = current_day + ":h:"+i;
						String humidity_value = humidities.get(i).toString();
						current.put(humidity_key,humidity_value);
					}
					
					// Pioggia, 6 h ciclo
					JSONArray rain = jsonDay.getJSONArray("precipitation");
					
					for (int i = 0; i < rain.length(); i++) {
						String rain_key   = current_day + ":"+day_phases[i]+":rain";
						String rain_value = rain.get(i).toString();
						current.put(rain_key,rain_value);
					}
					
					// Vento (direzione e velocità) 6 h ciclo
					JSONArray wind = jsonDay.getJSONArray("wind");
					for (int i = 0; i < wind.length(); i++) {
						// Each wind entry is an object: d goes to ":wind:direction", later parsed
						// as an integer angle, and v goes to ":wind:text".
						JSONObject wind_info = (JSONObject)wind.get(i);
							
						String wind_dir_key   = current_day + ":"+day_phases[i]+":wind:direction";
						String wind_dir_value = wind_info.get("d").toString();
						current.put(wind_dir_key,wind_dir_value);
							
						String wind_key   = current_day + ":"+day_phases[i]+":wind:text";
						String wind_value = wind_info.get("v").toString();
						current.put(wind_key,wind_value);
					}

					JSONArray wstring = jsonDay.getJSONArray("wstrings");
					for (int i = 0; i < wstring.length(); i++) {
						String st_key   = current_day + ":"+day_phases[i]+":wstring";
						String st_value = (String)wstring.get(i);
						
						current.put(st_key,st_value);
					}
						
				} catch (Exception e) {
					e.printStackTrace();
					App.log("exception occurred for day "+current_day);
				}
			}

			// Any exception from render, such as a key missing for the selected day, is caught
			// below and reported as missing data.
			this.render();
			
		} catch (Exception e) {
			App.log("ERRORE");
			e.printStackTrace();

			this._missing_data_error();

		}
		// Reached after both success and the outer catch, so a refresh is closed out either way.
		if (this.isRefreshing)
			this._after_refresh();
	}
    
    /**
     * Value cached under the place's _time key: the current day/month and 24-hour time.
     */
    public String _getStoreTime(){
    	return new SimpleDateFormat("dd/MM HH:mm").format(Calendar.getInstance().getTime());
    }

    // override 
	@Override
	public void loadDay(String day){
		App.log("In loadDay");

		// Closes an open panel before the day changes; toggleInnerBlock skips the close if an
		// animation is still running.
		if (this.isOpen)
			this.toggleInnerBlock();
		
		super.loadDay(day);
		
	}

	// override
	@Override
	public boolean isDayLoaded(String day){
		// A day counts as loaded when no refresh is running and the evening wind text exists;
		// evening is the last wind entry storeData writes. toggleInnerBlock will not open the
		// panel otherwise.
		return !this.isRefreshing && this.current.get(day+":evening:wind:text") != null;
	}

	@Override
	public void render(){
        // Builds resource names such as "morning_weather" and "morning_weather_icon" and looks
        // their ids up by name to fill each block.
        for (int idx = 0; idx < 4; idx++){

            String idwstring = this.day_phases[idx]   + "_weather";
            String idicon    = idwstring+ "_icon";
            String weather_key = this.day + ":weather:";
            String st_str_text = this.current.get(this.day + ":" + this.day_phases[idx] + ":wstring").toString();

            String weather_icon = this.current.get(weather_key + "i:" + this.day_phases[idx]).toString();
            
            ((ZenTextView)this.fourblocks.findViewById( ZenResManager.getResourceId(idwstring) )).setText( st_str_text );
            ((ImageView)this.fourblocks.findViewById( ZenResManager.getResourceId(idicon) )).setImageDrawable( ZenResManager.getDrawable(weather_icon) );
            
        }
        
        DateFormat       formato_data  = new SimpleDateFormat("dd/MM/yyyy");
		Calendar         calendario_it = Calendar.getInstance();
		
		// The shown date is today plus 0, 1 or 2 days; any day other than today and tomorrow
		// counts as the day after tomorrow.
		if (! this.day.equals("today")){
			
			if (this.day.equals("tomorrow"))
				calendario_it.add(Calendar.DATE, 1);
			else
				calendario_it.add(Calendar.DATE, 2);
		}
		
        ((ZenTextView)this._getView().findViewById(R.id.forecast_day)).setText(formato_data.format(calendario_it.getTime()));

    }

	final void toggleInnerBlock() {

		// Runs on the UI thread because it changes views and starts animations.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				if (isOpen) {

					// While innerMoved is false, in the middle of an animation, a click does
					// nothing in either branch.
					if (innerMoved) {

						// Clicking the same block again closes the panel and clears its selector;
						// a different block keeps the panel open and redraws it.
						if (previousClicked == clickedBlock) {
							_getView().findViewById(selectors_id[clickedBlock])
									.setBackgroundResource(0);
							hideInnerBlock();
							isOpen = false;
						} else {
							previousClicked = clickedBlock;
							
							// Blocks 0 and 1 scroll to the top and blocks 2 and 3 scroll 190dp
							// down; showInnerBlock makes the same choice when its opening
							// animation ends.
							if (clickedBlock < 2){
								previsioni_scroll_view.smoothScrollTo(0, 0);
							}
							else{
								previsioni_scroll_view.smoothScrollTo(0, dipsToPixels(190));
							}
								
							setSelector(clickedBlock);
							renderInner((clickedBlock + 1) % 4);
						}

					}

				} else {
					if (innerMoved) {
						// Opening waits for isDayLoaded, so a click made before the data arrives
						// is dropped, not queued.
						if (isDayLoaded(day)) { // check if loadData has been completed
							
							previousClicked = clickedBlock;
							
							showInnerBlock();
							setSelector(clickedBlock);
							renderInner((clickedBlock + 1) % 4);
							
							// isOpen turns true as the animation starts, while innerMoved stays
							// false until it ends.
							isOpen = true;
						}
					}

				}
			} // end run
		});
	}

	final void showInnerBlock() {
		this.innerMoved = false;
		
		this.inner_block.setVisibility(View.VISIBLE);

		// Grows the panel height from 0 to 230dp with a duration of 300, writing each ticked value
		// into the panel's layout params.
		new ZenValueAnimator().set(0, dipsToPixels(230), 300).go(
				new ZenTickerRunnable() {

					@Override
					public void tick() {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inner_block
								.getLayoutParams();
						params.height = (Integer) get();
						inner_block.setLayoutParams(params);
					}

					@Override
					public void onComplete() {
						innerMoved = true;						
						
						if (clickedBlock < 2){
							previsioni_scroll_view.smoothScrollTo(0, 0);
						}
						else{
							previsioni_scroll_view.smoothScrollTo(0, dipsToPixels(190));
						}
					}
				});
	}

	final void hideInnerBlock() {
		this.innerMoved = false;

		new ZenValueAnimator().set(dipsToPixels(230), 0, 300).go(
				new ZenTickerRunnable() {

					@Override
					public void tick() {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) inner_block
								.getLayoutParams();
						params.height = (Integer) get();
						inner_block.setLayoutParams(params);
					}

					@Override
					public void onComplete() {
						// The panel is hidden only after its height reaches 0, so it stays visible
						// while it shrinks.
						inner_block.setVisibility(View.INVISIBLE);
						innerMoved = true;
						previsioni_scroll_view.smoothScrollTo(0, 0);
					}
				});
	}

	/**
	 * Gives the chosen selector the arrow_selector background set in init and clears the other
	 * three with resource 0.
	 */
	final void setSelector(int sel)
	{
		for (int i = 0; i < 4; i++){
			if (i != sel)
				 _getView().findViewById(selectors_id[i]).setBackgroundResource(0); 
			else
				_getView().findViewById(selectors_id[i]).setBackgroundResource(this.selector_id);
		}
			
	}
	
	
	/**
	 * index is a phase row, 0 night to 3 evening, not a block number. For index 2 (afternoon) it
	 * shows slots 4 and 5 as "h 12/15" and "15/18", plus the afternoon rain and wind.
	 */
	final void renderInner(int index) {
		
		((ZenTextView)_getView().findViewById(R.id.forecast_hour)).setText(ZenTranslator.T(this.day_phases_it[index]));
		
		String keyHum = this.day + ":h:" + index * 2;
		String keyHum1 = this.day + ":h:" + (index * 2 + 1);
		String Hum = this.current.get(keyHum).toString();
		String Hum1 = this.current.get(keyHum1).toString();
		
		this.hum0.setText(Hum);
		this.hum1.setText(Hum1);
		
		String keyTemp = this.day + ":t:" + index * 2;
		String keyTemp1 = this.day + ":t:" + (index * 2 + 1);
		String temp = this.current.get(keyTemp).toString();
		String temp1 = this.current.get(keyTemp1).toString();
		
		this.temp0.setText(temp);
		this.temp1.setText(temp1);
		
		
		this.time0.setText("h " + day_time_phases[index][0]);
		this.time1.setText(day_time_phases[index][1]);
		
		String rain_key = this.day + ":" + this.day_phases[index] + ":rain";
		String wind_key = this.day + ":" + this.day_phases[index] + ":wind:text";
		
		String rain = this.current.get(rain_key).toString();
		String wind = this.current.get(wind_key).toString();

		rain = this.getRainLabel(rain);
		
		this.rain_text.setText(rain);
		// The wind speed is set here first, and loadAnimations then appends the direction to it,
		// so the two calls must stay in this order.
		this.wind_text.setText(wind);
		
		// ANIMATIONS
		this.loadAnimations(index);
	}
	
	public String getRainLabel(String level_string)
	{
		try
		{
			// Decimals count by their whole part, so "2.5" becomes "0-5". A value of 0 stays "0", 1
			// to 4 become "0-5", and 5 or more, or a negative value, is returned unchanged.
			int level = (int) Float.parseFloat(level_string);
			
			if (level == 0){
				level_string = "0";
			}
			else if (level > 0 && level < 5) {
				level_string = "0-5";
			}
		}
		catch (Exception e){
			App.log("EXCEPTION IN parsing rain to float");
			level_string = "0";
		}
		
		return level_string;
	}
	
	private void loadAnimations(int index)
	{
		// Reads the raw rain value again, not the label, so getDropHeight gets the number from the
		// JSON.
		String rain_key = this.day + ":" + this.day_phases[index] + ":rain";
		String wind_key = this.day + ":" + this.day_phases[index] + ":wind:direction";
		
		String rain = this.current.get(rain_key).toString();
		
		
		int dropHeight = this.getDropHeight(rain);
		int rotation_duration = 1800;

		ZenAnimator.set(this.rain_level, 0, 0, 0, dropHeight , rotation_duration);
		
		
		
		String wind = this.current.get(wind_key).toString();
		// The direction must be an integer string; it is both the rotation angle in degrees and
		// the input to getWindDirection.
		int dir = Integer.parseInt(wind);
		String wind_text = this.getWindDirection(dir);
		
		// Appends to the speed text set by renderInner, so the label reads the speed, then " - ",
		// then the direction text.
		this.wind_text.append(" - " + wind_text);
		
		// The pivot is at the horizontal centre of the view and an absolute 25dp from the top.
		// Every animation starts again from 0 degrees and turns to dir.
		RotateAnimation r_animation = new RotateAnimation(0, dir, Animation.RELATIVE_TO_SELF, 0.5f, Animation.ABSOLUTE,
				this.dipsToPixels(25));
		r_animation.setDuration(rotation_duration);
		// Fill-after keeps the arrow at dir degrees once the rotation ends.
		r_animation.setFillAfter(true);
		this.wind_direction.startAnimation(r_animation);
	}

	/**
	 * Reloads this place's forecast after the base refresh handling has run.
	 */
	@Override
	public void _on_refresh(){
        super._on_refresh();
		this._refreshData();
	}
	
	
	/**
	 * Shows the store time read in _refreshData once storeData has finished.
	 */
	@Override
	public void _after_refresh(){

        super._after_refresh();
		
	    this.update_text.setText(this.data_timestamp);
	}
	
}
