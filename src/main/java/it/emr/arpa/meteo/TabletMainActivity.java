/*
 * Marks MainActivity as tablet: isTablet returns the field, which starts true.
 */
package it.emr.arpa.meteo;

public class TabletMainActivity extends MainActivity {
	
	protected boolean tablet = true;
	
	public boolean isTablet() {
		return tablet;
	}
}
