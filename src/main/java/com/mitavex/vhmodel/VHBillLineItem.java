/*
 * Holds one bill line read from JSON: its description, amount and date, with the date also kept as
 * preformatted day/month/two-digit-year text.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHDateFormat;
import com.mitavex.vhservice.VHDateService;

import java.util.Date;

import org.json.JSONObject;

public class VHBillLineItem {
    public String lineDescription;
    public int amount;
    private Date lineDate;
    public String lineDateString;


    public void updateFromJSONObject(JSONObject item) {
        lineDescription = item.optString("ItemDescription");
        // A missing key reads as empty text or as 0.
        amount = item.optInt("ItemAmount");
        lineDate = VHDateService.getDateFromJsonString(item.optString("ItemDate"));
        VHDateFormat dateFormat = new VHDateFormat("dd/MM/yy");
        lineDateString = dateFormat.format(lineDate);
    }
}
