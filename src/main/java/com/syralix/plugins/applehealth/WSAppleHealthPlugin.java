/*
 * Capacitor plugin that reports health data as unavailable on this platform, echoes back its
 * "value" argument, and rejects the monitoring and sync calls as unimplemented.
 */
package com.syralix.plugins.applehealth;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "WSAppleHealth")
public class WSAppleHealthPlugin extends Plugin {
  @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        // Callers get the number 1 under "unavailable", not a boolean.
        ret.put("unavailable", 1);
        call.resolve(ret);
    }
    @PluginMethod
    public void echo(PluginCall call) {
        String value = call.getString("value");
        JSObject ret = new JSObject();
        ret.put("value", value);
        call.resolve(ret);
    }
    @PluginMethod
    public void startMonitoring(PluginCall call) {
        // Rejects the call as unimplemented, as stopMonitoring and syncDays also do.
        call.unimplemented();
    }
    @PluginMethod
    public void stopMonitoring(PluginCall call) {
        call.unimplemented();
    }
    @PluginMethod
    public void syncDays(PluginCall call) {
        call.unimplemented();
    } 
}
