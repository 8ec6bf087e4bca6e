// Stand-in for Google Maps' model classes (see GoogleMap.kt).
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/**
 * Unlike the real LatLng, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)

class PolylineOptions {
  var color = 0
  val points = mutableListOf<LatLng>()

  fun color(color: Int) = apply { this.color = color }

  fun addAll(points: Iterable<LatLng>) = apply { this.points += points }
}

class MarkerOptions {
  lateinit var position: LatLng
  var title: String? = null

  fun position(position: LatLng) = apply { this.position = position }

  fun title(title: String) = apply { this.title = title }
}

class Marker(val position: LatLng, val title: String?, private val map: GoogleMap) {
  fun remove() = map.markers.remove(this)
}
