package org.brarotro.mobile.messaging.showcase.ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import org.brarotro.mobile.messaging.showcase.R

/**
 * Hosts UserProfileFragment, which handles the up arrow and back itself.
 */
class UserActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user)
        setUpToolbar(findViewById<Toolbar>(R.id.toolbar), getString(R.string.screen_title_user), true)
    }
}
