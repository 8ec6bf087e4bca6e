package com.pelvitro.iu.helpers

import android.content.Context
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.pelvitro.iu.model.Bus
import rx.Emitter
import rx.Observable
import javax.inject.Inject

fun changeImageColor(context: Context, imageView: ImageView, drawable: Int, color: Int) =
    imageView.setImageDrawable(ContextCompat.getDrawable(context, drawable)!!.mutate().apply { setTint(color) })

fun SupportMapFragment.mapObservable(): Observable<GoogleMap> =
    Observable.create({ emitter -> getMapAsync { emitter.onNext(it) } }, Emitter.BackpressureMode.LATEST)

/** Width to height, at once when laid out, then on each layout. */
fun View.sizeObservable(): Observable<Pair<Int, Int>> = Observable.create({ emitter ->
  val listener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> emitter.onNext(view.width to view.height) }
  if (isLaidOut) emitter.onNext(width to height)
  addOnLayoutChangeListener(listener)
  emitter.setCancellation { removeOnLayoutChangeListener(listener) }
}, Emitter.BackpressureMode.LATEST)

class BusHelper @Inject constructor() {

  private var markers = listOf<Marker>()

  fun displayBuses(buses: List<Bus>, googleMap: GoogleMap) {
    markers.forEach { it.remove() }
    markers = buses.map { googleMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.id)) }
  }
}
