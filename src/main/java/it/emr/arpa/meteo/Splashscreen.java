/*
 * Shows a splash layout chosen by screen type and, after 1000 ms, opens TabletMainActivity on
 * tablets and MainActivity otherwise. SplashState is handed over across configuration changes, so
 * a recreated splash sees shouldLaunch already false and schedules no second launch.
 */
package it.emr.arpa.meteo;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;

import io.welveza.zen.core.ZenActivity;
import io.welveza.zen.utils.Screen;

public class Splashscreen extends ZenActivity {
			
	protected SplashState state;
	
	@Override
	public void _preHelpers(Bundle savedInstanceState) {
		// Null on a first start, which creates a new state with shouldLaunch true.
		state = (SplashState) getLastCustomNonConfigurationInstance();
		if (state == null) {
			state = new SplashState(this);
		}
		
		// launch main?
		if (state.shouldLaunch)
			launchMain();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		return state;
	}
	
	@Override
	public void getElements() {
		App.log("IN SPLASHSCREEN");
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setTitle("Splashscreen");
		
		if (Screen.isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			setContentView(R.layout.splashscreen_tablet);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setContentView(R.layout.splashscreen);
		}
	}

	@Override
	public void buildElements() {
		
	}
	
	protected void launchMain() {
		// Cleared before scheduling, so the retained state blocks a repeat launch.
		state.shouldLaunch = false;
		App.log("LAUNCHING");
		if (Screen.isTablet())
			goToOnTimeout(TabletMainActivity.class, 1000);
		else
			goToOnTimeout(MainActivity.class, 1000);
	}
}
