/*
 * Currency description read from JSON in the constructor. The common content fields are read
 * first, then the code, locale, precision text, integer ratio and sign; the raw JSON is logged
 * before these fields are read.
 */
package com.mitavex.vhmodel;

import com.mitavex.vhservice.VHService;

import org.json.JSONObject;

public class VHCurrency extends VHGenericContent {

    public String code;
    public String locale;
    public String precision;
    public int ratio;
    public String sign;

    public VHCurrency(JSONObject jsonObject) {

        super.updateFromJSONObject(jsonObject);

        VHService.log("bprecision=" + jsonObject.toString());

        code = jsonObject.optString("Code");
        locale = jsonObject.optString("Locale");
        precision = jsonObject.optString("Precision");
        ratio = jsonObject.optInt("Ratio");
        sign = jsonObject.optString("Sign");
    }
}
