package it.emr.arpa.meteo;

class SplashState {
	final Splashscreen splashscreen;
	
	public boolean shouldLaunch; // should the next activity be launched
	
	SplashState(Splashscreen s) {
		splashscreen = s;
		shouldLaunch = true;
	}
}
