/*
 * Shows a policy page in a Custom Tab and closes itself once the user returns from that page.
 */
package com.syralix.plugins.healthconnect

import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent

class PermissionsRationaleActivity : AppCompatActivity() {

    var isOpen: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val tabBuilder = CustomTabsIntent.Builder()
        val customTabsIntent = tabBuilder.build()
        customTabsIntent.launchUrl(this, Uri.parse("https://www.company.example/device-privacy-policy"));
    }

    override fun onResume() {
        super.onResume()
        // The first resume follows onCreate while the tab opens. The next resume means the user
        // has come back from the tab, so the activity finishes.
        if (!isOpen) {
            isOpen = true
        } else {
            finish()
        }
    }
}
