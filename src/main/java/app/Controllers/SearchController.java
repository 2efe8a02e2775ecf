/*
 * Fragment for searching localities by text and saving one as a page in the BaseDataController's
 * pager. Pressing Enter with more than two characters starts a lookup through ZenGeoUtil, limited
 * to Italy and Emilia-Romagna. The results come back into _showAddresses, which removes duplicates
 * and fills the list. Tapping a row stores the locality in PrefsData if it is new and adds a page
 * to the controller's pager; if it already exists, the pager jumps to its page instead. init must
 * be called first, because onCreateView and onResume read type and controller.
 */
package app.Controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.helpers.BaseDataController;
import app.helpers.Locality;

import io.welveza.zen.geo.ZenGeoUtil;
import io.welveza.zen.layout.elements.ZenTextView;

import it.emr.arpa.meteo.App;
import it.emr.arpa.meteo.MainActivity;
import it.emr.arpa.meteo.PrefsData;
import it.emr.arpa.meteo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchController extends Fragment{
	/**
	 * Hex colours parsed in buildElements. The light colour of each pair goes on the form and its
	 * container, and the dark one on the outer container; type picks the pair.
	 */
	private static String PREVISIONI_LIGHT = "#005e9d";
	private static String PREVISIONI_DARK = "#0d3360";
	private static String OSSERVATI_LIGHT = "#5c7273";
	private static String OSSERVATI_DARK = "#385859";
	

	/**
	 * The owning pager controller. Its maps, adapter and pager are changed directly when a
	 * locality is saved.
	 */
	BaseDataController controller;
	/**
	 * Set by init and must not be null. "previsioni" picks the PREVISIONI colours, and any other
	 * value picks the OSSERVATI ones.
	 */
	private String type;
	EditText form;
	LinearLayout loading;
	private LinearLayout search_container;
	private LinearLayout form_container;
	private ListView search_results;
	SearchAdapter search_results_adapter;
	private ViewGroup view;
	ZenTextView noResults;
	
    public void init(BaseDataController controller, String type) {
     	this.controller = controller;
     	this.type = type;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Order matters: getElements needs this inflated view, and buildElements needs the fields
        // that getElements sets.
        view = (ViewGroup) inflater.inflate(R.layout.search_controller_view, container, false);
    	
        getElements();
        buildElements();
        
    	return view;
    }
       
    public void onResume(){
    	super.onResume();
		App.log("TEST search controller");
		
		// The controller hides its button bar only when its current page is 0.
		controller.hideButtons();
    }
	
    public void getElements(){
    	this.search_container = (LinearLayout) view.findViewById(R.id.search_container);
    	this.form_container = (LinearLayout) view.findViewById(R.id.search_form_container);

    	this.form = (EditText) view.findViewById(R.id.search_form);
    	this.search_results = (ListView) view.findViewById(R.id.search_results);
    	this.noResults = (ZenTextView) view.findViewById(R.id.search_no_results);
    	this.loading = (LinearLayout) view.findViewById(R.id.loading);
	}
	
	public void buildElements(){
		
		if(type.equals("previsioni")){
			search_container.setBackgroundColor(Color.parseColor(PREVISIONI_DARK));
			form_container.setBackgroundColor(Color.parseColor(PREVISIONI_LIGHT));
			form.setBackgroundColor(Color.parseColor(PREVISIONI_LIGHT));
		}
		else{
			search_container.setBackgroundColor(Color.parseColor(OSSERVATI_DARK));
			form_container.setBackgroundColor(Color.parseColor(OSSERVATI_LIGHT));
			form.setBackgroundColor(Color.parseColor(OSSERVATI_LIGHT));
		}
		
		form.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so one press starts one search.
                // Enter is consumed even when the text is too short; other keys return false and
                // reach the EditText.
                if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN){
                	// Fewer than three characters start nothing: "Bo" (length 2) is ignored, while
                	// "Bol" searches. The no-results label is hidden and the spinner shown until
                	// _showAddresses answers.
                	if(form.getText().length() > 2){
                		noResults.setVisibility(View.INVISIBLE);
                		loading.setVisibility(View.VISIBLE);
                		callGoogleForAddress(form.getText().toString());
                	}
                    return true;
                }
                return false;
            }
        });
		
		// The adapter starts empty around this list; _showAddresses refills it through clear and
		// add.
		ArrayList<Locality> list = new ArrayList<Locality>();
		search_results.setVerticalFadingEdgeEnabled(false);
		search_results_adapter = new SearchAdapter(
				 App.context(),
				 R.layout.search_controller_list_item_view,
				 list);
				
		search_results.setAdapter(search_results_adapter);
		search_results.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
		    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		    	((ImageView)view.findViewById(R.id.item_symbol)).setImageResource(R.drawable.star_full);
		    	
		        // The database is opened here and closed only after the pager has been updated.
		        PrefsData db = ((MainActivity)App.getAppActivity()).getDb();
		        db.open();
		    	Locality loc = (Locality) search_results_adapter.getItem(pos);
		        // Preferences are looked up by locality name, so two results with the same name
		        // share one preference.
		        PrefsData.Pref p = db.getPref(loc.getName());
		    	PrefsData.Pref newPref;
		    	
				if(p == null){
					App.log("LOCALITY IS NEW: ADDING TO DB");
					// Coordinates are stored as strings built from the doubles.
					newPref = db.createPref(loc.getName(),loc.getLat()+"",loc.getLon()+"");
					if(controller.geoFallback){ // no pref, no geoloc, so first entry of pagerAdapter is not in prefs
						// In fallback, page 1 is a placeholder with no preference. After this
						// reset count goes from 1 to 2 below, so the new preference takes page 1.
						controller.pagerAdapter.count = 1;
						controller.prefsMap.clear();
						controller.pagerMap.clear();
						controller.geoFallback = false;
					}
					
					// Adds a page at the end: with count 4 (search page 0, location page 1, saved
					// pages 2 and 3), count becomes 5 and the new preference maps to page 4 in
					// both maps. The adapter is notified and the pager scrolls there.
					controller.pagerAdapter.count++;
					controller.prefsDataMap.put(controller.pagerAdapter.count-1, newPref);
					controller.prefsMap.put(newPref.getId(),controller.pagerAdapter.count-1);
					
					controller.pagerAdapter.notifyDataSetChanged();
					controller.pager_content.setCurrentItem(controller.pagerAdapter.count-1,true);
				}
				else{
					App.log("LOCALITY IS EXISTENT, MOVING PAGER");
					// An existing pref is not added again; the pager jumps to the page recorded
					// for its id. The current place, saved by the geo button, has none: its page is 1.
					Integer page = controller.prefsMap.get(p.getId());
					controller.pager_content.setCurrentItem(page != null ? page : 1,true);
				}
				db.close();
		    }
		});
	}
	
    /**
     * Sends the typed text to ZenGeoUtil.findPosition and names _showAddresses as the method that
     * receives the JSON results. The first map limits the search to country IT and Emilia-Romagna;
     * the second asks for the province in its "short" form.
     */
    final void callGoogleForAddress(String keyword){
		ZenGeoUtil.findPosition(keyword,"_showAddresses",this,"json",
				new HashMap<String,String>(){{
					put("country","IT");
					put("administrative_area","Emilia-Romagna");
				}},
				new HashMap<String,String>(){{
					put("province","short");
		}}); 
	}
	
	/**
	 * Each result needs locality, lat, lon, municipality and province, with lat and lon as numeric
	 * strings. A result that fails to parse is skipped.
	 */
	public void _showAddresses(JSONArray result){
		try{
		// Clearing first means each search replaces the earlier results. The spinner is hidden
		// even when nothing is found.
		search_results_adapter.clear();
		loading.setVisibility(View.INVISIBLE);
		
		HashMap<String,Locality> comuni = new HashMap<String, Locality>();
		for(int i=0;i<result.length();i++){
			try{
			JSONObject comune_js = (JSONObject) result.get(i);
			Locality comune = new Locality(
					comune_js.getString("locality"), 
					Double.parseDouble(comune_js.getString("lat")), 
					Double.parseDouble(comune_js.getString("lon")), 
					comune_js.getString("municipality"), 
					comune_js.getString("province"));
			// Duplicates are dropped by locality plus province: two "Imola" entries in "BO" keep
			// only the first, while the same name in another province is kept.
			String key = comune_js.getString("locality")+"_"+comune_js.getString("province");
			if(!comuni.containsKey(key)){
				comuni.put(key,comune);
			}
			}
			catch(Exception e){
				App.log("EXCEPTION in show address, search controller");
			}
		}
		
		// HashMap iteration order is unspecified, so the list order need not follow the order of
		// the results.
		for(String key:comuni.keySet()){
			Locality c = comuni.get(key);
			search_results_adapter.add(c);
		}
		
		// The label appears when nothing came back or every result failed to parse.
		if(search_results_adapter.getCount() == 0){
    		noResults.setVisibility(View.VISIBLE);
    	}
		search_results_adapter.notifyDataSetChanged();
		}
		catch(Exception e){
			App.log("EXCEPTION in show address, search controller");
			e.printStackTrace();
		}
	}
    /**
     * Starts an activity of the given class from the app's activity.
     */
    public void goTo(Class<?> klass){
	    Intent intent = new Intent(App.getAppActivity(), klass);
	    startActivity(intent);
	}	
	/**
	 * Adapter for the result rows. Every item must be a Locality, since getView casts to it.
	 */
	public class SearchAdapter extends ArrayAdapter {
        
        public SearchAdapter(Context context, int textViewResourceId,
                List objects) {
            super(context, textViewResourceId, objects);
          }
        
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            LayoutInflater mInflater = (LayoutInflater)getContext().getSystemService
           	      (Context.LAYOUT_INFLATER_SERVICE);
            Locality c = (Locality)getItem(position);
           
            // Rows are recycled, and the holder saves repeated findViewById calls. The text and the
            // symbol are set on every call because a recycled row still shows its old item.
            if (convertView == null) {
        		convertView = mInflater.inflate(R.layout.search_controller_list_item_view, null);
        		
        		holder = new ViewHolder();
        		
        		holder.name = (ZenTextView) convertView.findViewById(R.id.item_name);
        		holder.region = (ZenTextView) convertView.findViewById(R.id.item_region);
        		holder.symbol = (ImageView) convertView.findViewById(R.id.item_symbol);
        	   
        		convertView.setTag(holder);
        	  }
            else {
              holder = (ViewHolder)convertView.getTag();
            }

            // The second line combines municipality and province, for example "Imola (BO)".
            String sub_desc = c.getMunicipality()+" ("+c.getProvince()+")";
            
            holder.name.setText(c.getName());
            holder.region.setText(sub_desc);
            // Every row is drawn with an empty star, which also clears a star filled by a tap once
            // the row is recycled.
            holder.symbol.setImageResource(R.drawable.star_empty);
            
 
            return convertView;
        }
        
        
        /**
         * Holds the row's three views and is stored on the row through setTag.
         */
        class ViewHolder {
            ZenTextView name;
            ZenTextView region;
            ImageView symbol;
         }
        
	}
}
