/*
 * Holds the service endpoint URLs (definition, source selection and two update hosts) as static
 * defaults backed by the app's private SharedPreferences file named "UserInfo" plus the
 * application name. Each setter writes both the static field and the preference with a synchronous
 * commit. Each getter prefers a non-empty stored value and otherwise falls back to the field.
 * Every call needs VHApplication's context to be available.
 */
package com.mitavex.vhservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.mitavex.vhactivity.VHApplication;

public class LocalConfiguration
{
// ====< Public API >==================================================

    public static void setSourceSelectionURL(String url){
        // The field is only read by getSourceURL when the stored value is empty; the preference is
        // what survives a process restart.
        SOURCE_SELECTION_URL=url;
        // The file name is rebuilt on each call and must match the getters' name exactly, or
        // values written here are never read back.
        SharedPreferences settings = VHApplication.getContext().getSharedPreferences
                ("UserInfo"+VHService.getApplicationName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SOURCE_SELECTION_URL",url);
        // commit() writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public static String getDefinitionURL(){
        // first get from setting; if not define it here;
        String storedURL="";
        SharedPreferences settings = VHApplication.getContext().getSharedPreferences
                ("UserInfo"+VHService.getApplicationName(), Context.MODE_PRIVATE);
        storedURL= settings.getString("DEFINITION_URL", "");
        // An empty stored string counts as unset, so the getter falls through to the field. For
        // example, setDefinitionURL("") also sets the field to "", so this getter then returns "".
        if(storedURL.length()>0){
                 return storedURL;
        }
        return DEFINITION_URL;
    }
    public static void setDefinitionURL(String url){
        DEFINITION_URL=url;
        SharedPreferences settings = VHApplication.getContext().getSharedPreferences
                ("UserInfo"+VHService.getApplicationName(), Context.MODE_PRIVATE);
        // Logs the application name, which selects the preferences file being written.
        VHService.log("VHService.getApplicationName():"+VHService.getApplicationName());
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("DEFINITION_URL",url);
        editor.commit();
    }

    public static String getSourceURL(){
        // first get from setting; if not define it here;
        String storedURL="";
        SharedPreferences settings = VHApplication.getContext().getSharedPreferences
                ("UserInfo"+VHService.getApplicationName(), Context.MODE_PRIVATE);
        // Reads the key written by setSourceSelectionURL.
        storedURL= settings.getString("SOURCE_SELECTION_URL", "");
        if(storedURL.length()>0){
            return storedURL;
        }
        return SOURCE_SELECTION_URL;
    }

    /**
     * Base URLs of the update servers UpdateChecker tries in order, host1 first; the same rule as
     * the URLs above: a non-empty stored value wins over the field.
     */
    public static String getUpdateHost1(){
        return storedOr("UPDATE_HOST1", UPDATE_HOST1);
    }
    public static String getUpdateHost2(){
        return storedOr("UPDATE_HOST2", UPDATE_HOST2);
    }
    public static void setUpdateHosts(String host1, String host2){
        UPDATE_HOST1=host1;
        UPDATE_HOST2=host2;
        SharedPreferences settings = VHApplication.getContext().getSharedPreferences
                ("UserInfo"+VHService.getApplicationName(), Context.MODE_PRIVATE);
        // Both hosts go into one edit and are committed together.
        settings.edit().putString("UPDATE_HOST1",host1).putString("UPDATE_HOST2",host2).commit();
    }
    /**
     * Shared rule for the update hosts: a non-empty stored value, otherwise the in-memory field.
     */
    private static String storedOr(String key, String field){
        SharedPreferences settings = VHApplication.getContext().getSharedPreferences
                ("UserInfo"+VHService.getApplicationName(), Context.MODE_PRIVATE);
        String storedURL= settings.getString(key, "");
        return storedURL.length()>0 ? storedURL : field;
    }

// ====< Member Variable >===========================================

    private static String DEFINITION_URL="";
    /**
     * These values last for the process lifetime; setters overwrite them, and after a restart the
     * stored preferences take over again.
     */
    private static String SOURCE_SELECTION_URL="http://rest.hotelapp.example/DEV_LON_3_1.json";
    private static String UPDATE_HOST1="https://203.0.113.10/app-updates";
    private static String UPDATE_HOST2="https://203.0.113.20/app-updates";
}
