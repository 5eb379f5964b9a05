/*
 * Builds a request URL for the Google Directions JSON service from two locations and a travel
 * mode; the mode constants give values for that mode, and the maneuver constants hold step
 * maneuver names.
 */
package com.mitavex.vhactivity;

import android.location.Location;

import com.mitavex.vhservice.VHService;

class GoogleMapsHelper {
    
    public final static String MANEUVER_TURN_LEFT = "turn-left";
    public final static String MANEUVER_TURN_RIGHT = "turn-right";
    public final static String MODE_DRIVING="driving";
    public final static String MODE_WALKING="walking";
    public final static String MODE_TRANSIT="transit";
    
    
    
    /**
     * Coordinates are written with Double.toString and the mode is appended as given. For a start
     * at 51.5,-0.12, an end at 48.85,2.35 and walking, the query is
     * ?origin=51.5,-0.12&destination=48.85,2.35&sensor=true&mode=walking&alternatives=true, where
     * alternatives=true asks for more than one route.
     */
    public static String makeDirectionsURL(Location startLoc, Location endLoc, String mode) {
        // Create a Url
    
        StringBuilder urlString = new StringBuilder();
        urlString.append("https://maps.googleapis.com/maps/api/directions/json");
        urlString.append("?origin=");// from
        urlString.append(Double.toString(startLoc.getLatitude()));
        urlString.append(",");
        urlString
            .append(Double.toString(startLoc.getLongitude()));
        urlString.append("&destination=");// to
        urlString
            .append(Double.toString(endLoc.getLatitude()));
        urlString.append(",");
        urlString.append(Double.toString(endLoc.getLongitude()));
        urlString.append("&sensor=true&mode="+mode+"&alternatives=true");
        
        VHService.log("urlString=" + urlString);
        return urlString.toString();
    }
    
    
    

}
