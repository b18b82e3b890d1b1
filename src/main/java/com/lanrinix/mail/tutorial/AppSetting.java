/*
 * Wraps one private SharedPreferences file as a lazily created shared instance for reading and
 * writing string values.
 */
package com.lanrinix.mail.tutorial;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSetting {
    private SharedPreferences preferences;
    private static volatile AppSetting _AppSetting = null;
    public static String TUTORIAL ="tutorial";
    private static String SHARED_NAME = "AppPreference";


    /**
     * Only the first call's Context is used; later calls return the existing instance whatever
     * Context they pass.
     */
    public static AppSetting getInstance(Context mContext){
        if(_AppSetting == null)
            _AppSetting =new AppSetting(mContext);
        return _AppSetting;
    }

    public AppSetting(Context mContext) {
         preferences=mContext.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }
    public String getString(String key, String defauleValue){
        return preferences.getString(key,defauleValue);
    }
    public void setString(String key,String value){
        // commit() writes synchronously before returning.
        preferences.edit().putString(key,value).commit();
    }
}
