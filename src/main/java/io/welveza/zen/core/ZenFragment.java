package io.welveza.zen.core;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base screen: inflates its layout, then runs preLoad and, when loaded by the screen loader,
 * getElements and buildElements.
 */
public class ZenFragment extends Fragment {
    static final String BUILD_KEY = "zen_build";

    /**
     * State of the screen
     */
    public Map<String, Object> current = new HashMap<String, Object>();
    /**
     * Parameters of the screen, null unless given
     */
    public List parameters;
    /**
     * The map placed by addMap, null until it is ready
     */
    protected GoogleMap map;
    private GoogleMap readyMap;
    protected View view;

    /**
     * Sets the screen's layout; it is kept in the arguments, so a restored screen has it too.
     * @param name The screen name
     */
    public void setVariables(String name, int layoutId) {
        Bundle arguments = new Bundle();
        arguments.putInt("zen_layout", layoutId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(getArguments().getInt("zen_layout"), container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        preLoad();
        if (getArguments().getBoolean(BUILD_KEY)) {
            getElements();
            buildElements();
        }
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public void preLoad() {
    }

    public void getElements() {
    }

    public void buildElements() {
    }

    /**
     * Places a map in the given container; loadMap runs once it is ready.
     */
    public void addMap(int containerId) {
        SupportMapFragment mapFragment = new SupportMapFragment();
        getChildFragmentManager().beginTransaction().replace(containerId, mapFragment).commitAllowingStateLoss();
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                readyMap = googleMap;
                loadMap();
            }
        });
    }

    /**
     * Fills map with the ready map and renders it.
     */
    public void loadMap() {
        map = readyMap;
        renderMap();
    }

    public void renderMap() {
        if (map != null) {
            setMap();
        }
    }

    /**
     * Runs once a map is there; screens add their own set-up after calling it.
     */
    public void setMap() {
    }
}
