/*
 * Full-screen radar screen that adds a RadarController fragment once the window first gains focus.
 * A static flag stops later focus changes from adding it again. Back press resets the flag, and so
 * does recreation from saved state. The on-screen back button behaves like system back.
 */
package it.emr.arpa.meteo;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import app.Controllers.RadarController;

import io.welveza.zen.core.ZenActivity;

public class RadarActivity extends ZenActivity {
    // Elements
    private FrameLayout fragmentContainer;
    private Button backButton;

    /**
     * Being static, the flag is shared across instances, which is why it must be reset on exit and
     * on recreation.
     */
    private static volatile boolean radarStarted = false;

    @Override
    public boolean doAndroidStateRecover() {
        return false;
    }

    @Override
    public void _preHelpers(Bundle savedInstanceState) {
        App.setLanguage();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.radar_screen);
        // Resetting after recreation lets onWindowFocusChanged add the fragment for the new
        // instance.
        if (savedInstanceState != null) {
            radarStarted = false;
        }
    }

    @Override
    public void getElements() {
        this.fragmentContainer = (FrameLayout) findViewById(R.id.radar_fragmentContainer);
        this.backButton = (Button) findViewById(R.id.radar_back);
    }

    @Override
    public void buildElements() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Cleared so the next launch shows the radar again.
        radarStarted = false;
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (!radarStarted && hasFocus) {
            radarStarted = true;
            showRadarFragment();
        }
    }

    private void showRadarFragment() {
        FragmentManager mFragmentManager = getSupportFragmentManager();
        RadarController mFragment = new RadarController();
        mFragment.setVariables("radar", R.layout.radar_fragment_view);
        FragmentTransaction mFragmentTransaction = mFragmentManager
                .beginTransaction();
        mFragmentTransaction.add(R.id.radar_fragmentContainer, mFragment);
        // commitAllowingStateLoss lets the add go through even after the activity state has been
        // saved, at the cost of the transaction not being restored.
        mFragmentTransaction.commitAllowingStateLoss();

    }
}
