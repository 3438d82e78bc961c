/*
 * Top-bar button that recentres the osmdroid map on the newest location the device already knows.
 * On click it checks fine-location permission and reads the last-known fix of every enabled
 * provider. It keeps the fix with the latest timestamp and animates the shared MapView to it.
 * Without permission, a fix or a map, the click does nothing.
 */
package com.jalvovel.logger.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView

internal class MapScreenLocateButton(
  private val context: Context,
  private val mapViewRef: MutableState<MapView?>,
) {
  @Composable
  operator fun invoke(
    topAppBar: RowScope,
  ) {
    IconButton(
      onClick = {
        val hasFine: Boolean =
          ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
          ) ==
            PackageManager.PERMISSION_GRANTED
        if (hasFine) {
          val locationManager: LocationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
          var bestLoc: Location? = null
          try {
            // Pick the most recent last-known fix across enabled providers
            for (provider in locationManager.getProviders(true)) {
              val loc: Location? = locationManager.getLastKnownLocation(provider)
              // The newer time wins, so a fix at t=5000 replaces one at t=3000, and the first
              // non-null fix is taken when none is held yet.
              if (loc != null && (bestLoc == null || loc.time > bestLoc.time)) {
                bestLoc = loc
              }
            }
            if (bestLoc != null) {
              // Zooms to level 15 over a 1000 ms animation, and a null map reference skips the
              // move.
              mapViewRef.value?.controller?.animateTo(GeoPoint(bestLoc.latitude, bestLoc.longitude), 15.0, 1000L)
            }
          } catch (se: SecurityException) {
            // Permission revoked meanwhile; leave the map where it is
          }
        }
      },
      content = { Icon(Icons.Filled.MyLocation, contentDescription = null) },
    )
  }
}
