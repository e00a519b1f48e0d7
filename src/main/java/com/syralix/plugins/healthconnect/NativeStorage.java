/*
 * Stores strings in the private "NativeStorage" shared preferences under a namespace prefix. The
 * prefix is read once, unprefixed, from "WS_PREFIX" when the object is built. getItem parses a
 * stored value as a JSON object, and setString and remove commit synchronously and report success
 * as a boolean.
 */
package com.syralix.plugins.healthconnect;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Prefixed string storage on top of the "NativeStorage" shared preferences.
 */
public class NativeStorage {
  public static final String LOG_TAG = "hcbs.ns";
  private final SharedPreferences sharedPref;
  private final SharedPreferences.Editor editor;
  public String PREFIX;
  private String cleanPrefix(String it)
  {
    // Lowercases and drops everything but a-z, digits and hyphens, so "My_App 2" becomes "myapp2".
    return it.toLowerCase().replaceAll("[^a-z0-9\\-]","");
  }
  public NativeStorage(Context context)
  {
    sharedPref = context.getApplicationContext().getSharedPreferences("NativeStorage",Context.MODE_PRIVATE);
    editor = sharedPref.edit();
    // Read without a prefix because PREFIX is not set yet; a missing key gives an empty prefix.
    PREFIX = cleanPrefix(getString("WS_PREFIX",false));
  }
  public String addPrefix(String key) {
    // With PREFIX "abc", key "days" becomes "abc.days"; an empty prefix leaves the key as it is.
    return (PREFIX.equals("") ? "" : PREFIX + ".") + key;
  }

  public String getString(String key)
  {
    return getString(key,true);
  }
  public String getString(String key,boolean prefix)
  {

    if (prefix)
      key = addPrefix(key);
    // The sentinel default marks a missing key, which is then returned as an empty string.
    String value = sharedPref.getString(key, "nativestorage_null");
    if (value.equals("nativestorage_null")) {
      Log.d(LOG_TAG, "item not found." + key);
      value = "";
    }
    return value;
  }
  public JSONObject getItem(String key)
  {
    try {
      if (key == null || key.equals(""))
        return new JSONObject();
      String currJSON = getString(key);
      // Only values whose first non-blank character is '{' are parsed; anything else, a JSON array
      // included, yields an empty object.
      if ((currJSON == null) || (currJSON.equals("")) || (currJSON.trim().charAt(0) != '{'))
        return new JSONObject();
      else
        return new JSONObject(currJSON);
    }
    catch (JSONException jse)
    {
      jse.printStackTrace();
      return new JSONObject();
    }

  }
  public boolean setString(String key, String value)
  {
    try {
      editor.putString(addPrefix(key), value);
      if (editor.commit())
        return true;
    } catch (Exception e) {
      // If any exception return error
      Log.e(LOG_TAG, "setItem :", e);
    }
    return false;
  }

  public boolean remove(String key)
  {
    try {
      editor.remove(addPrefix(key));
      if (editor.commit())
        return true;
    } catch (Exception e) {
      // If any exception return error
      Log.e(LOG_TAG, "Removing failed :", e);
    }
    return false;
  }

}
