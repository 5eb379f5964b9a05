/*
 * Plain holder for a product's name, coordinates as strings, phone number and web link, all set
 * through the constructor.
 */
package com.mitavex.vhmodel;

public class VHDirectionsData {
    public String productName;
    public String longitude;
    public String latitude;
    public String phoneNumber;
    public String weblink;

    /**
     * Note that the parameters put latitude before longitude.
     */
    public VHDirectionsData(String productName, String latitude, String longitude, String phoneNumber, String weblink) {
        this.productName = productName;
        this.longitude = longitude;
        this.latitude = latitude;
        this.phoneNumber = phoneNumber;
        this.weblink = weblink;
    }
}
