/*
 * Renders installations as list rows, each with a name, an OS line, a primary marker and buttons,
 * reusing row views through a holder kept in each view's tag. Row data is read from the
 * installations list passed to the constructor, the same list given to ArrayAdapter.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import org.brarotro.mobile.messaging.Installation
import org.brarotro.mobile.messaging.showcase.R

open class InstallationsAdapter(context: Context, resource: Int, private val installations: List<Installation>) : ArrayAdapter<Installation>(context, resource, installations) {

    private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    /**
     * All fields are lateinit and are set right after inflation, before the holder is stored in
     * the tag.
     */
    private class InstallationViewHolder {
        lateinit var tvDeviceName: TextView
        lateinit var tvDeviceOsData: TextView
        lateinit var ivPrimary: ImageView
        lateinit var btnPrimary: ImageButton
        lateinit var btnRemove: ImageButton
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view: View
        val holder: InstallationViewHolder

        if (convertView == null) {
            view = inflater.inflate(R.layout.list_item_trusted_device, parent, false)

            holder = InstallationViewHolder().apply {
                tvDeviceName = view.findViewById(R.id.tv_device_name) as TextView
                tvDeviceOsData = view.findViewById(R.id.tv_device_os_data) as TextView
                ivPrimary = view.findViewById(R.id.iv_is_primary) as ImageView
                btnPrimary = view.findViewById(R.id.btn_primary) as ImageButton
                btnRemove = view.findViewById(R.id.btn_remove) as ImageButton
            }

            view.tag = holder

        } else {
            view = convertView
            holder = view.tag as InstallationViewHolder
        }

        val installation = installations[position]

        // Falls back to the device model when no device name is set.
        holder.tvDeviceName.text = installation.deviceName ?: installation.deviceModel
        holder.tvDeviceOsData.text = "${installation.os} ${installation.osVersion}"

        val isPrimary = installation.isPrimaryDevice

        // The primary device shows ivPrimary and hides btnPrimary, and other devices show the
        // reverse. Both branches set both views because rows are recycled.
        if (isPrimary) {
            holder.btnPrimary.visibility = View.GONE
            holder.ivPrimary.visibility = View.VISIBLE
        } else {
            holder.btnPrimary.visibility = View.VISIBLE
            holder.ivPrimary.visibility = View.GONE
        }

        // The remove button is shown on every row, including the primary device's. This adapter
        // attaches no click handlers.
        holder.btnRemove.visibility = View.VISIBLE

        return view
    }
}
