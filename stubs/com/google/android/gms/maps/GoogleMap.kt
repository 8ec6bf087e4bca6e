// Stand-in for Google Maps, which needs Google Play services: the map keeps what is drawn on it.
package com.google.android.gms.maps

import android.os.*
import android.view.*
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.*

class SupportMapFragment : Fragment() {
  companion object {
    fun newInstance() = SupportMapFragment()
  }

  private val map = GoogleMap()

  fun getMapAsync(callback: (GoogleMap) -> Unit) {
    Handler(Looper.getMainLooper()).post { callback(map) }
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
      View(inflater.context).apply { setBackgroundColor(0xFFB5D8A6.toInt()) }
}

class GoogleMap {
  /**
   * The real GoogleMap exposes no lists of drawn shapes, and tests read these instead.
   */
  val polylines = mutableListOf<PolylineOptions>()
  val markers = mutableListOf<Marker>()

  fun addPolyline(options: PolylineOptions) = polylines.add(options)

  fun addMarker(options: MarkerOptions) = Marker(options.position, options.title, this).also { markers += it }
}
