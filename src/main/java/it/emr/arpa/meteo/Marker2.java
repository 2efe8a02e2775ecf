/*
 * Declares an empty package-private class with no fields or methods.
 */
package it.emr.arpa.meteo;

class Marker2 {
}
