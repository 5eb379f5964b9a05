/*
 * Callback with one method, invoked when a search button is pressed.
 */
package com.mitavex.vhactivity;

public interface SearchButtonListener {
    public void searchButtonPressed();
}
