// Stand-in for Google Maps, which needs Google Play services: the map keeps what is drawn on it.
package com.google.android.gms.maps

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

class SupportMapFragment : Fragment() {

  companion object {
    @JvmStatic fun newInstance() = SupportMapFragment()
  }

  private val map = GoogleMap()

  fun getMapAsync(callback: OnMapReadyCallback) {
    Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
      View(inflater.context).apply { setBackgroundColor(0xFFB5D8A6.toInt()) }
}

fun interface OnMapReadyCallback {
  fun onMapReady(googleMap: GoogleMap)
}

class GoogleMap {

  val polylines = mutableListOf<PolylineOptions>()
  val markers = mutableListOf<Marker>()

  fun addPolyline(options: PolylineOptions) {
    polylines += options
  }

  fun addMarker(options: MarkerOptions) = Marker(options.position, options.title, this).also { markers += it }
}
