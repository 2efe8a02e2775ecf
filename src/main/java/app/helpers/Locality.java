/*
 * Immutable value object for a named place, holding its coordinates plus municipality and
 * province. The values are set once in the constructor and read only through getters.
 */
package app.helpers;

public class Locality {
    private String name;
    private double lat;
    private double lon;
    private String municipality;
    private String province;

    public Locality(String name, double lat, double lon, String municipality, String province) {
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.municipality = municipality;
        this.province = province;
    }

    public String getName() {
        return name;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    public String getProvince() {
        return province;
    }

    public String getMunicipality() {
        return municipality;
    }
}
