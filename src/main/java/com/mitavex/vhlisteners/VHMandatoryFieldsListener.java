/*
 * Callback interface for reading the current item as an int, asking for a refresh, and reporting
 * keyed selection changes.
 */
package com.mitavex.vhlisteners;

public interface VHMandatoryFieldsListener {


    public int getCurrentItem();

    public void update();

    public void valueChanged(String key, boolean isSelected);
}
