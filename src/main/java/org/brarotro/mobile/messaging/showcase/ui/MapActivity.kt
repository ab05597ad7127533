/*
 * Shows one geofence area, passed in as a JSON extra, on a Google map as a marker plus a circle of
 * its radius, and fits the camera around it. onCreate deserializes the area and fills the action
 * bar, and onMapReady stores the map and draws. Drawing then either requests fine location
 * permission or enables the my-location layer right away. The permission result repeats that
 * enabling step. In both paths the zoom is posted through the handler, whose pending work
 * onDestroy clears. computeOffsetLatLng supplies the four edge points that bound the camera.
 */
package org.brarotro.mobile.messaging.showcase.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import java.util.Locale
import org.brarotro.mobile.messaging.api.support.http.serialization.JsonSerializer
import org.brarotro.mobile.messaging.geo.Area
import org.brarotro.mobile.messaging.showcase.R

class MapActivity : AppCompatActivity(), OnMapReadyCallback {

    /**
     * Assigned only in onMapReady. onRequestPermissionsResult uses it and relies on the request
     * being made from drawGeofence, which runs after the assignment.
     */
    private lateinit var map: GoogleMap
    /**
     * Null when the extra is missing or cannot be deserialized. Each helper returns early in that
     * case.
     */
    private var geofenceArea: Area? = null
    /**
     * Created with the no-arg constructor in onCreate, so it posts to the main thread's looper.
     */
    private lateinit var handler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_maps)
        val geofenceAreaJson = intent.getStringExtra(EXTRA_GEOFENCE_AREA)
        val serializer = JsonSerializer()
        geofenceArea = serializer.deserialize(geofenceAreaJson, Area::class.java)
        // An area that cannot be read ends the screen with a toast.
        if (geofenceArea == null) {
            Toast.makeText(this, R.string.toast_geofencing_area_empty, Toast.LENGTH_SHORT).show()
            finish()
        }
        handler = Handler()
        updateActionBar()
        (supportFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?)?.getMapAsync(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing null removes every pending post, so a queued zoom cannot run after destroy.
        handler.removeCallbacksAndMessages(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home arrow enabled in updateActionBar behaves like Back.
        if (item.itemId == android.R.id.home) {
            this.onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // grantResults is empty when the request was interrupted. Permission is checked again
            // with checkSelfPermission before isMyLocationEnabled is set, since that setter needs
            // the permission granted.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                val hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    map.isMyLocationEnabled = true
                    // Defers the camera move to a later pass of the main loop instead of running
                    // it inside this callback.
                    handler.post {
                        zoomToGeofence(map)
                    }
                }
            } else {
                Toast.makeText(this, "Not showing your current location", Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    private fun updateActionBar() {
        val area = geofenceArea ?: return
        val title = area.title
        // Produces a subtitle such as "45.8:15.9".
        val subTitle = area.latitude.toString() + ":" + area.longitude
        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.title = title
            actionBar.subtitle = subTitle
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun drawGeofence(map: GoogleMap) {
        val area = geofenceArea ?: return
        // Latitude, longitude and radius are asserted non-null with !!.
        val latLng = LatLng(area.latitude!!, area.longitude!!)
        map.addMarker(MarkerOptions()
                .position(latLng)
                .draggable(false)
                .title(area.title)
                .snippet(String.format(Locale.getDefault(), "radius: %dm", area.radius)))

        // The circle's radius is in metres, matching the distance that computeOffsetLatLng takes.
        val circleOptions = CircleOptions()
                .center(latLng)
                .radius(area.radius!!.toDouble())
                .fillColor(ContextCompat.getColor(this, R.color.colorPrimary_30))
                .strokeColor(ContextCompat.getColor(this, R.color.colorPrimaryDark_30))
                .strokeWidth(10f)
        map.addCircle(circleOptions)

        // Shows the current location on the map once the location permission is granted.
        val hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without the permission, this requests it and skips the zoom here.
        // onRequestPermissionsResult does the enabling and zooming once the permission is granted.
        if (hasPermission != PackageManager.PERMISSION_GRANTED) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
            ActivityCompat.requestPermissions(this, permissions, LOCATION_PERMISSION_REQUEST_CODE)
        } else {
            map.isMyLocationEnabled = true
            handler.post {
                zoomToGeofence(map)
            }
        }
    }

    private fun zoomToGeofence(map: GoogleMap) {
        val area = geofenceArea ?: return
        val latLng = LatLng(area.latitude!!, area.longitude!!)
        // Bounds span the points one radius north, east, south and west of the centre, so the
        // whole circle fits. For 100 m at the equator, that is about ±0.0009° in both latitude and
        // longitude.
        val latLngBounds = LatLngBounds.Builder()
                .include(computeOffsetLatLng(latLng, area.radius!!.toDouble(), 0.0))
                .include(computeOffsetLatLng(latLng, area.radius!!.toDouble(), 90.0))
                .include(computeOffsetLatLng(latLng, area.radius!!.toDouble(), 180.0))
                .include(computeOffsetLatLng(latLng, area.radius!!.toDouble(), 270.0))
                .build()
        // newLatLngBounds pads the bounds by this many pixels on each side.
        val cameraUpdate = CameraUpdateFactory.newLatLngBounds(latLngBounds, DEFAULT_ZOOM_PADDING)
        map.moveCamera(cameraUpdate)
    }

    override fun onMapReady(map: GoogleMap) {
        // The map is stored before drawing because the later permission callback reads this field.
        this.map = map
        drawGeofence(map)
    }

    companion object {
        const val EXTRA_GEOFENCE_AREA = "geofenceArea"

        const val LOCATION_PERMISSION_REQUEST_CODE = 100

        /**
         * Earth radius in metres. Dividing a distance by it turns metres into an angle in radians.
         */
        const val EARTH_RADIUS = 6371009.0
        const val DEFAULT_ZOOM_PADDING = 50

        /**
         * Great-circle destination point from a start, a distance in metres and a compass heading
         * (0 north, 90 east). dist is the angular distance in radians, and newLatSin holds the sine
         * of the new latitude. Example: 100 m north from the equator gives dist ≈ 1.57e-5 rad,
         * about 0.0009° of latitude, with longitude unchanged.
         */
        private fun computeOffsetLatLng(latLng: LatLng, distance: Double, heading: Double): LatLng {
            val dist = distance / EARTH_RADIUS
            val radHead = Math.toRadians(heading)
            val radLat = Math.toRadians(latLng.latitude)
            val radLng = Math.toRadians(latLng.longitude)
            val latSin = Math.sin(radLat)
            val latCos = Math.cos(radLat)
            val distSin = Math.sin(dist)
            val distCos = Math.cos(dist)
            // At heading 0, cos(radHead) is 1, so this reduces to sin(radLat + dist), and latitude
            // grows by exactly dist.
            val newLatSin = latSin * distCos + latCos * distSin * Math.cos(radHead)
            // At the equator with heading 90, latSin is 0 and newLatSin is 0, so diffLng is
            // atan2(distSin, distCos), which equals dist: the point moves east by the angular
            // distance.
            val diffLng = Math.atan2(Math.sin(radHead) * distSin * latCos, distCos - latSin * newLatSin)

            // The longitude offset is added to the start longitude in radians before converting
            // back to degrees.
            return LatLng(Math.toDegrees(Math.asin(newLatSin)), Math.toDegrees(radLng + diffLng))
        }
    }
}
