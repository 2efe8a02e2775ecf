/*
 * Main screen holding the fragment container, a slide-down menu and buttons for settings and
 * radar. The base class drives setup: _preHelpers cleans the old cache and asks for a location
 * fix, getElements inflates the layout and finds views, and buildElements checks the network,
 * opens the prefs store and wires listeners. The menu opens by animating frameIntercept by the
 * menu height. While it is open, an intercept view catches taps on the content and closes the
 * menu. The menuOpen flag is read by every menu handler and flipped by toggleMenu.
 */
package it.emr.arpa.meteo;

import android.location.Location;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import app.Controllers.PrevisioniController;
import app.helpers.RelativeLayoutIntercept;

import io.welveza.zen.core.ZenActivityMain;
import io.welveza.zen.geo.ZenGeoManager;
import io.welveza.zen.layout.elements.ZenAnimator;
import io.welveza.zen.layout.elements.ZenDialog;
import io.welveza.zen.translator.ZenTranslator;
import io.welveza.zen.utils.Network;

/**
 * Meteo app main activity
 */
public class MainActivity extends ZenActivityMain {

    /**
     * Latitude of last location fix
     */
    public double latitude;
    /**
     * Longitude of last location fix
     */
    public double longitude;

    /**
     * Saved prefs handler
     */
    protected PrefsData prefsData;

    /**
     * Elements
     */
    private Button menuButton;
    private Button settingsButton;
    private RelativeLayout previsioniLayout;
    private RelativeLayout osservatiLayout;
    private RelativeLayout radarLayout;
    /**
     * legacyFrameIntercept is created only below API 11, in getElements. Every use of it sits
     * behind the same SDK check.
     */
    private RelativeLayoutIntercept frameIntercept, legacyFrameIntercept;
    private FrameLayout fragmentContainer;
    private DrawerLayout drawerLayout;
    private RelativeLayout menuLayout;

    /**
     * Keeps track of current fragment loaded
     */
    public String currentFragment = "previsioni";
    public boolean geoAlertShown = false;

    /**
     * Returns null until buildElements has created the PrefsData.
     */
    public PrefsData getDb() {
        return this.prefsData;
    }

    @Override
    public void _preHelpers(Bundle savedInstanceState) {
        super._preHelpers(savedInstanceState);
        App.cache().clean_old();
        // The callback is given as the string "_storeLocation", so it must stay in step with that
        // method's name.
        ZenGeoManager.getPosition("_storeLocation", this, 10);
    }

    /**
     * Store last location (in latitude and longitude vars)
     *
     * @param location Location to be stored
     */
    public void _storeLocation(Location location) {
        // A null fix keeps the previous coordinates, which start at 0.0.
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-applying here makes a language picked in settings take effect when this screen comes
        // back.
        App.setLanguage();
    }

    @Override
    public void getElements() {

        /** Show only content area, NO TITLE BAR **/
        requestWindowFeature(Window.FEATURE_NO_TITLE);


        /** SET CONTENT VIEW */
        this.setContentView(R.layout.main_screen);

        /** elements */

        menuButton = (Button) findViewById(R.id.menuButton);
        settingsButton = (Button) findViewById(R.id.settingsButton);

        previsioniLayout = (RelativeLayout) findViewById(R.id.menu_previsioni);
        osservatiLayout = (RelativeLayout) findViewById(R.id.menu_osservati);
        radarLayout = (RelativeLayout) findViewById(R.id.menu_radar);

        frameIntercept = (RelativeLayoutIntercept) findViewById(R.id.frameInterceptor);
        fragmentContainer = (FrameLayout) findViewById(R.id.fragment_container);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        menuLayout = (RelativeLayout) findViewById(R.id.menuContainer);


        /** below API 11, add a separate intercept view sized like the fragment container */
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            // It takes the fragment container's layout params so it covers the same area. It
            // starts hidden and is shown only while the menu is open.
            legacyFrameIntercept = new RelativeLayoutIntercept(this.getApplicationContext());
            RelativeLayout.LayoutParams fParams = (RelativeLayout.LayoutParams) fragmentContainer.getLayoutParams();
            legacyFrameIntercept.setLayoutParams(fParams);
            legacyFrameIntercept.setVisibility(View.GONE);
            frameIntercept.addView(legacyFrameIntercept);
        }

    }

    @Override
    public void buildElements() {
        /** check for network status */
        if (!Network.isConnected()) {
            // Execution continues after show(), so PrefsData and the listeners are still set up
            // when offline. Pressing ok closes the activity.
            new ZenDialog(
                ZenTranslator.T("error"),
                ZenTranslator.T("no_connessione"),
                "ok"
            ) {
                @Override
                public void ok() {
                    MainActivity.this.finish();
                }
            }.show();
        }


        /** INITIALIZE DATA CLASSES */

        this.prefsData = new PrefsData(App.context());


        /** ADD LISTENERS */
        menuButton.setOnClickListener(menuClickListener);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The forecast controller is told before leaving it. Any exception is swallowed,
                // so settings still opens.
                if (App.fragments().getCurrent().equals("previsioni")) {
                    try {
                        ((PrevisioniController) App.fragments().getCurrentInstance()).changingFragment();
                    } catch (Exception e) {
                    }
                }
                goTo(SettingsActivity.class, false, false);
            }
        });

        previsioniLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                /** HANDLE MENU CLICK */
                if (menuOpen) {
                    // An already loaded forecast screen is not reloaded, but the menu is still
                    // closed.
                    if (!currentFragment.equals("previsioni")) {
                        App.fragments().load("previsioni");
                    }
                    toggleMenu();
                }
            }
        });

        osservatiLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /** HANDLE MENU CLOSE (IF OPEN) */
                if (menuOpen) {
                    // The forecast controller is notified before being replaced by the
                    // observed-data fragment.
                    if (currentFragment.equals("previsioni")) {
                        ((PrevisioniController) App.fragments().getCurrentInstance()).changingFragment();
                    }
                    /** HANDLE FRAGMENTS SWITCHING */
                    if (!currentFragment.equals("osservati")) {
                        App.fragments().load("osservati");
                    }

                    /** HIDE MENU */
                    toggleMenu();
                }
            }
        });

        radarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (menuOpen) {
                    if (currentFragment.equals("previsioni")) {
                        ((PrevisioniController) App.fragments().getCurrentInstance()).changingFragment();
                    }
                    // Radar runs as a separate activity rather than a fragment. The menu is closed
                    // as well, so it is shut on return.
                    goTo(RadarActivity.class, false, false);
                    toggleMenu();
                }
            }
        });
    }

    boolean menuOpen = false;
    /**
     * One listener serves the menu button and the intercept views, so a tap on either toggles the
     * menu.
     */
    private View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMenu();
        }
    };

    public void toggleMenu() {
        // The height is read on every toggle, so the menu must already be laid out. Opening and
        // closing pass 0 and menuHeight in swapped positions to ZenAnimator.set.
        int menuHeight = menuLayout.getHeight();
        if (menuOpen) {
            ZenAnimator.set(frameIntercept, 0, 0, menuHeight, 0, 200);
            menuOpen = false;
            unbindFrameListener();
            // Below API 11 the top buttons are hidden while the menu is open and shown again when
            // it closes.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                menuButton.setVisibility(Button.VISIBLE);
                settingsButton.setVisibility(Button.VISIBLE);
            }
        } else {
            ZenAnimator.set(frameIntercept, 0, 0, 0, menuHeight, 200);
            menuOpen = true;
            setFrameListener();
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                menuButton.setVisibility(Button.INVISIBLE);
                settingsButton.setVisibility(Button.INVISIBLE);
            }
        }
    }

    /**
     * Setting intercepting and the shared click listener makes a tap on the content area close the
     * menu instead of reaching the fragment.
     */
    public void setFrameListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            legacyFrameIntercept.intercepting = true;
            legacyFrameIntercept.setOnClickListener(menuClickListener);
            legacyFrameIntercept.setVisibility(View.VISIBLE);
        } else {
            frameIntercept.intercepting = true;
            frameIntercept.setOnClickListener(menuClickListener);
        }
    }

    /**
     * Undoes setFrameListener so the content receives touches again. Below API 11 the overlay is
     * also hidden.
     */
    public void unbindFrameListener() {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            legacyFrameIntercept.intercepting = false;
            legacyFrameIntercept.setOnClickListener(null);
            legacyFrameIntercept.setVisibility(View.GONE);
        } else {
            frameIntercept.intercepting = false;
            frameIntercept.setOnClickListener(null);
        }
    }
}
