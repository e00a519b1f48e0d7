/*
 * Capacitor bridge entry activity; onCreate only defers to BridgeActivity's own setup.
 */
package com.valrara.syralix;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }
}
