/*
 * Base fragment that builds a swipeable pager. Page 0 is reached by the search button, page 1
 * holds the current location or a placeholder, and later pages each hold one saved PrefsData
 * preference. getElements binds the views and, when connected, starts a geolocation check. Its
 * callbacks _getGeoPos or _geoError lead to _getGeoAddr, which records the location and calls
 * buildElements once this fragment is the current one. buildElements numbers the preferences into
 * pages in prefsMap and prefsDataMap and creates FPA, which takes its pages from getFragment.
 * SearchController and destroyFragment later change these maps and the adapter's count together.
 */
package app.helpers;

import android.os.Build;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import io.welveza.zen.core.ZenFragment;
import io.welveza.zen.geo.ZenGeoUtil;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Network;
import io.welveza.zen.utils.Utilities;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.MainActivity;
import it.emr.arpa.meteo.PrefsData;
import it.emr.arpa.meteo.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseDataController extends ZenFragment {
	
	/**
	 * Fragments keyed by page. Nothing in this class fills it; it is cleared on detach and
	 * whenever pages shift.
	 */
	public Map<Integer,Fragment> pagerMap = new HashMap<Integer,Fragment>();
	/**
	 * Maps preference id to page index. Key -1 marks page 1 as the current location, which has no
	 * stored preference.
	 */
	public Map<Long,Integer> prefsMap = new HashMap<Long,Integer>();
	/**
	 * Maps page index to preference. Keys start at 2, or at 1 when there is no geolocation but
	 * preferences exist.
	 */
	public Map<Integer,PrefsData.Pref> prefsDataMap = new HashMap<Integer,PrefsData.Pref>();
	public FPA pagerAdapter;
	public RelativeLayout bar;
	public ViewPager pager_content;
	public RelativeLayoutIntercept pager;
	public RelativeLayoutIntercept calendarIntercept;
	public LinearLayout loading;
	public Button todayToggle;
	public Button tomorrowToggle;
	public Button tdatToggle;
	public Button mapToggle;
	public Button searchToggle;
	/**
	 * The last selected page, starting at 1 to match the page set in buildElements; hideButtons
	 * reads it.
	 */
	protected int cur_page;
	/**
	 * Set to true when a non-zero page is selected. Its accessors are synchronized on this
	 * fragment.
	 */
	protected boolean do_view_inflate = false;	
	protected synchronized void _set_do_view_inflate(boolean bool) {
		do_view_inflate = bool;
	}
	protected synchronized boolean _get_do_view_inflate() {
		return do_view_inflate;
	}
	public boolean isCalendarOpen = false;
	public LinearLayout calendarDaysFrame;
	/**
	 * Guards buildElements so its body runs once after each getElements.
	 */
	public boolean buildedElements;
	public boolean gotGeo;
	public boolean gotGeoAddr;
	/**
	 * True when there is neither a geolocation nor a saved preference. Page 1 is then a
	 * placeholder, and SearchController rebuilds the maps when the first locality is saved.
	 */
	public boolean geoFallback;

    @Override
	public void onDetach() {
		super.onDetach();
		pagerMap.clear();
		prefsMap.clear();
		prefsDataMap.clear();
	}
	
   public void getElements(){
	   // Resets the build state before the geolocation callbacks can reach buildElements.
	   cur_page = 1;
	   buildedElements = false;
       gotGeo = false;
       gotGeoAddr = false;
       geoFallback = false;
       current.put("day","today");
       mapToggle = (Button) findViewById(R.id.bmap);
	   searchToggle = (Button)findViewById(R.id.bsearch);
       pager = (RelativeLayoutIntercept) findViewById(R.id.flipper);
       pager_content = (ViewPager) findViewById(R.id.pager_content);
	   bar = (RelativeLayout) getActivity().findViewById(R.id.buttonBar);
	   todayToggle = (Button) findViewById(R.id.today);
       tomorrowToggle = (Button) findViewById(R.id.tomorrow);
	   tdatToggle = (Button) findViewById(R.id.duedays);
       loading = (LinearLayout) findViewById(R.id.loading);
	   // GeoCheckTask gets the names of its success and failure callbacks, _getGeoPos and
	   // _geoError.
	   if(Network.isConnected()){
		   (new GeoCheckTask(this, "_getGeoPos","_geoError")).execute();
	   }
    	// The calendar views are looked up only below Honeycomb.
    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB){
    		this.calendarIntercept = (RelativeLayoutIntercept) findViewById(R.id.previsioni_cal_wrapper);
    		this.calendarDaysFrame = (LinearLayout) this.findViewById(R.id.previsioni_cal_days);
    	}
   }
   
   public void buildElements(){
	   // Runs only after the address step has finished (gotGeoAddr), and only once.
	   if(gotGeoAddr && !buildedElements){
		   toggleCalendar("today");

		   PrefsData db = ((MainActivity)App.getAppActivity()).getDb();
		   db.open();
		   List<PrefsData.Pref> prefs = db.getAllPrefs();
		   int prefs_counter;
		   
		   // Without geolocation but with preferences, preferences start at page 1. Otherwise page
		   // 1 is kept under key -1 and preferences start at 2; with neither geolocation nor
		   // preferences, page 1 becomes the geoFallback placeholder.
		   if(!gotGeo && prefs.size() != 0){
			   prefs_counter = 1;
		   }
		   else{
			   prefsMap.put(-1l,1); 
			   if(!gotGeo && prefs.size() == 0){
				   geoFallback = true;
			   }
			   prefs_counter = 2;
		   }
		   for (int i = 0; i < prefs.size(); i++) {
			   if(gotGeo || geoFallback){
				   // With a location page, a preference whose eid equals the current location is
				   // skipped so it is not shown twice. For preferences A, B and C where B matches,
				   // A lands on page 2 and C on page 3.
				   if(!prefs.get(i).getEid().equals(current.get("location"))){
					   prefsMap.put(prefs.get(i).getId(),prefs_counter);
					   prefsDataMap.put(prefs_counter,prefs.get(i));
					   prefs_counter++;
				   }
			   }
			   else{
				   prefsMap.put(prefs.get(i).getId(),prefs_counter);
				   prefsDataMap.put(prefs_counter,prefs.get(i));
				   prefs_counter++;
			   }
		   }
		   
		   // geoAlertShown limits the no-geolocation dialog to one showing per activity.
		   if(geoFallback && !((MainActivity)App.getAppActivity()).geoAlertShown){
			   new ControllerDialog(this,ZenTranslator.T("geo_alert"),ZenTranslator.T("no_geoloc"),"OK").show();
			   ((MainActivity)App.getAppActivity()).geoAlertShown = true;
		   }
		   
		   // Removes the spinner from its parent. If that fails (for example the parent is not a
		   // RelativeLayout), it is only hidden.
		   try{
			   ((RelativeLayout) loading.getParent()).removeView(loading);
		   }
		   catch(Exception e){
			   loading.setVisibility(View.GONE);
		   }
		   
		   pagerAdapter = new FPA(App.getAppActivity().getSupportFragmentManager());
		   // One more than the mapped pages, to cover page 0. For example, key -1 plus two
		   // preferences makes 3 entries and 4 pages.
		   pagerAdapter.count = prefsMap.size()+1;
		   pager_content.setAdapter(pagerAdapter);
		    pager_content.setOffscreenPageLimit(2);
		   // Opens on page 1 rather than the search page.
		   pager_content.setCurrentItem(1,true);
		   pager_content.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
			   public void onPageScrollStateChanged(int state){
				   _onPageScrolled(state);
			   }
			   public void onPageScrolled(int position, float positionOffset,int positionOffsetPixels){ }
			   
			   public void onPageSelected(int position) {
				   // Page 0 hides the button bar; any other page shows it and sets
				   // do_view_inflate.
				   if(position != cur_page){
					   cur_page = position;
					   if(position != 0){
						   ((RelativeLayout)findViewById(R.id.buttonBar)).setVisibility(View.VISIBLE);
						   _set_do_view_inflate(true);
					   }
					   else{
						   ((RelativeLayout)findViewById(R.id.buttonBar)).setVisibility(View.INVISIBLE);
					   }
				   }
				 
			   }
			   
		   });
		   setListeners();
		   
		   buildedElements = true;
	   }
	}
   
   public void setListeners(){
	   searchToggle.setOnClickListener(new View.OnClickListener() {
		     public void onClick(View v) {
		    	 pager_content.setCurrentItem(0,true);
		     }
		  });
   }
    /**
     * Returns null here, and FPA.getItem returns whatever this gives for the position.
     */
    public Fragment getFragment(int position){
   	return null;
   }
   
    public void hideButtons(){
		try{
			App.log("TEST CUR PAGE "+cur_page);
			if(cur_page == 0){
				((RelativeLayout)findViewById(R.id.buttonBar)).setVisibility(View.INVISIBLE);
			}	
		}
		catch(Exception e){
			App.log("TEST exception removing buttons");
		}
	}
    
    public void toggleCalendar(String day){
    	
    }
    public void _onPageScrolled(int state){
    	
    }
    /**
     * Stores the coordinates parsed from the map's lat and lon strings, then requests their
     * address and names _getGeoAddr as the method that receives it.
     */
    public void _getGeoPos(Map<String,String> m){
    	gotGeo = true;	
    	current.put("lat",Double.parseDouble(m.get("lat")));
		current.put("lon",Double.parseDouble(m.get("lon")));
		ZenGeoUtil.positionToAddress(
				(Double)current.get("lat"),
				(Double)current.get("lon"),
				"_getGeoAddr",
				this,
				"json"
			);
	}
	
	public void _geoError(){
		// With no position, the fixed Bologna coordinates and a one-element address array go
		// through _getGeoAddr. The build then follows the same path as a real lookup, while gotGeo
		// stays false.
		current.put("lat",Double.parseDouble("44.494887"));
		current.put("lon",Double.parseDouble("11.342616"));
		try{
			JSONObject jo = new JSONObject();
			jo.put("locality","Bologna");
			jo.put("region","Emilia-Romagna");
			JSONArray ja = new JSONArray();
			ja.put(jo);
			_getGeoAddr(ja);
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void _getGeoAddr(JSONArray addr){
		try{	
			JSONObject address = addr.getJSONObject(0);
			// An address outside the region counts as no geolocation and uses Bologna, with the
			// fallback coordinates of _geoError. A missing field or an empty array gives "???".
			if(!address.getString("region").equals("Emilia-Romagna")){
				gotGeo = false;
				current.put("location","Bologna");
				current.put("lat",Double.parseDouble("44.494887"));
				current.put("lon",Double.parseDouble("11.342616"));
			}
    	   	else
    	   		current.put("location",address.getString("locality"));
    	   }
       catch(Exception e){
    	   current.put("location","???");
       }
		gotGeoAddr = true;
    	   
    	// buildElements runs on the UI thread, and only if the app's current fragment is of this
    	// class; a result that arrives after the user has moved away builds nothing.
    	final String name = this.getClass().getName();
 	   Utilities.RunOnUIThread(new Runnable() {
 	       public void run() {
 	    	   if(name.equals(App.fragments().getCurrentInstance().getClass().getName()))
 	    		   buildElements();
 	    	   }
 	   });
    }
    
	public void destroyFragment(final long id){
		for(long l:prefsMap.keySet()){
			App.log(""+l+" "+prefsMap.get(l));
		}
		// id must be in prefsMap. Its page is emptied and the remaining preferences are renumbered
		// from the lowest key without gaps.
		final int pos = prefsMap.get(id);
		App.log("DESTROYING: "+id);
		App.log("DESTROYING ON POS:"+pos);
		for(int l:prefsDataMap.keySet()){
			App.log(""+l+" "+prefsDataMap.get(l).getEid());
		}
		prefsDataMap.put(pos,null);
		Map<Integer,PrefsData.Pref> dataMap_shifted = new HashMap();
		
		int s = Collections.min(prefsDataMap.keySet());
		int n = s;
		
		// Walks size() consecutive keys from the lowest one. With keys 2, 3 and 4 and page 3
		// removed, the entries at 2 and 4 become 2 and 3.
		for(int i=s;i<prefsDataMap.size()+s;i++){
			if(prefsDataMap.get(i)!=null){
				App.log("POSITION "+i+" is not null");
				dataMap_shifted.put(n,prefsDataMap.get(i));
				n++;
			}
			else
				App.log("POSITION "+i+" is null");
		}
		prefsDataMap = dataMap_shifted;
		
		for(int l:prefsDataMap.keySet()){
			App.log(""+l+" "+prefsDataMap.get(l).getEid());
		}

		// The pages after the removed one move back by one, as in prefsDataMap.
		prefsMap.remove(id);
		for(Map.Entry<Long,Integer> page:prefsMap.entrySet()){
			if(page.getValue() > pos)
				page.setValue(page.getValue()-1);
		}
		
		App.log(prefsMap.toString());
		
		// One page fewer. Because getItemPosition returns POSITION_NONE, every page is recreated
		// on notify, and the pager returns to page 1.
		pagerAdapter.count--;
		pagerMap.clear();
		pagerAdapter.notifyDataSetChanged();
		pager_content.setCurrentItem(1,true);	
	}

	/**
	 * Pager adapter whose count is set from outside and whose pages come from getFragment.
	 */
	public class FPA extends FragmentStatePagerAdapter {

		public int count = 2;

		public FPA(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			App.log("PREVISIONI calling pager adapter getItem "+position);
			return getFragment(position);
		}
		
		public int getItemPosition(Object object) {
			// POSITION_NONE makes every page rebuild on notifyDataSetChanged, so renumbered pages
			// show their new preference.
			return POSITION_NONE; 
		}

		@Override
		public int getCount() {
			return count ;
		}


		@Override
	    public Parcelable saveState() {
	        return null;
	    }
	}
}
