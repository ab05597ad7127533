/*
 * Shows the custom events screen and sets up the layout's toolbar with its title and an up arrow.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import org.brarotro.mobile.messaging.showcase.R

class CustomEventsActivity : BaseActivity() {
    private var toolbar: Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_custom_events)

        // setUpToolbar returns early on a null toolbar, so a layout without R.id.toolbar leaves
        // the default action bar in place.
        toolbar = findViewById<Toolbar>(R.id.toolbar).also {
            setUpToolbar(it, getString(R.string.screen_title_custom_events), true)
        }
    }
}
