/*
 * Builds the endpoint URLs once, at class load, from the meteo.baseUrl system property or a
 * default base.
 */
package it.emr.arpa.meteo;

public class Util {
	public static String baseUrl = System.getProperty("meteo.baseUrl", "http://webapp.weather.example/");
	public static String apiUrl = baseUrl + "apis/api/json/";
	public static String forecastsUrl = apiUrl + "forecasts";
	public static String observedUrl = apiUrl + "observed";
	public static String radarUrl = apiUrl + "radar";
	public static String radarImgUrl = baseUrl + "radarimg/";
}
