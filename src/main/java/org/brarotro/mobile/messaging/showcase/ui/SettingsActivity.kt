/*
 * Binds the notifications switch to the stored notifications-disabled flag. On each toggle it
 * stores the new value and then restarts navigation at the inbox, with an extra asking the inbox
 * to apply the notification settings again.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import org.brarotro.mobile.messaging.showcase.ApplicationProperty
import org.brarotro.mobile.messaging.showcase.R

/**
 * A change of the notifications switch is stored and brings the inbox back, which builds the SDK
 * again with the new setting.
 */
class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setUpToolbar(findViewById<Toolbar>(R.id.toolbar), getString(R.string.screen_title_settings), true)

        val notifications = findViewById<Switch>(R.id.switch_notifications)
        // The flag is stored inverted relative to the switch. When nothing is stored the flag
        // reads as false, so the switch starts on.
        notifications.isChecked = !ApplicationProperty.NOTIFICATIONS_DISABLED.getBoolean(this, false)
        notifications.setOnCheckedChangeListener { _, isChecked ->
            ApplicationProperty.NOTIFICATIONS_DISABLED.putBoolean(this, !isChecked)
            // CLEAR_TOP together with SINGLE_TOP finishes any screens above an existing inbox and
            // hands it this intent through onNewIntent, instead of stacking a second inbox. When
            // this settings screen sits above that inbox, it is finished too.
            startActivity(Intent(this, InboxActivity::class.java)
                    .putExtra(InboxActivity.EXTRA_REINIT_NOTIFICATION_SETTINGS, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        }
    }
}
