/*
 * Logs the given string under the "Echo" tag and returns it unchanged.
 */
package com.syralix.plugins.applehealth;

import android.util.Log;

public class WSAppleHealth {

  public String echo(String value) {
      Log.i("Echo", value);
      return value;
  }
}
