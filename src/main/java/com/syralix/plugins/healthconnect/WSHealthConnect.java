/*
 * Echoes the given value back to the caller after logging it.
 */
package com.syralix.plugins.healthconnect;

import android.util.Log;

public class WSHealthConnect {

    public String echo(String value) {
        Log.i("Echo", value);
        return value;
    }
}
