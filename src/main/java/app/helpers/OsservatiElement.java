/*
 * Row item for a list of observed values, with two kinds told apart by type. Rows of type "el"
 * carry temperature, rain, wind and humidity strings, and rows of type "h" carry only an hours
 * label.
 */
package app.helpers;

public class OsservatiElement {
    String temp;
    String rain;
    String wind;
    String hum;
    String type;
    String hours;

    public OsservatiElement(String temp, String rain, String wind, String hum) {
        this.temp = temp;
        this.rain = rain;
        this.wind = wind;
        this.hum = hum;
        this.type = "el";
    }

    /**
     * Leaves the four value fields null. setType changes the kind without touching any fields, so
     * the getters for the other kind return whatever was last set.
     */
    public OsservatiElement(String h) {
        this.type = "h";
        this.hours = h;
    }

    public String getTemp() {
        return temp;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public String getRain() {
        return rain;
    }

    public void setRain(String rain) {
        this.rain = rain;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getHum() {
        return hum;
    }

    public void setHum(String hum) {
        this.hum = hum;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getHours() {
        return hours;
    }

    public void setHours(String hours) {
        this.hours = hours;
    }
}
