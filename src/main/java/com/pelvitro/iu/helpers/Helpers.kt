/*
 * Small Android and Rx helpers: callback APIs wrapped as Observables, bus markers redrawn on a
 * map, a permission bridge, and the HTTP fetch of a route's bus positions. RxPermissions gives
 * each PermissionsRequester a fresh AsyncSubject, which its onRequestPermissionsResult fills and
 * completes.
 */
package com.pelvitro.iu.helpers

import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.gms.maps.*
import com.google.android.gms.maps.model.*
import com.pelvitro.iu.R
import com.pelvitro.iu.model.Bus
import java.io.IOException
import java.net.URL
import rx.*
import rx.subjects.AsyncSubject
import javax.inject.Inject

fun changeImageColor(context: Context, imageView: ImageView, drawable: Int, color: Int) = with(imageView) {
  setImageResource(drawable)
  setColorFilter(color)
}

/**
 * Each subscription calls getMapAsync again, and the map arrives once. The stream never completes.
 */
fun SupportMapFragment.mapObservable(): Observable<GoogleMap> =
    Observable.create({ emitter -> getMapAsync { emitter.onNext(it) } }, Emitter.BackpressureMode.LATEST)

/**
 * Emits the current size at once if the view is already laid out, then again after every layout
 * change.
 */
fun View.sizeObservable(): Observable<Pair<Int, Int>> = Observable.create({ emitter ->
  val listener = View.OnLayoutChangeListener { view, _, _, _, _, _, _, _, _ -> emitter.onNext(view.width to view.height) }
  if (isLaidOut) emitter.onNext(width to height)
  addOnLayoutChangeListener(listener)
  emitter.setCancellation { removeOnLayoutChangeListener(listener) }
}, Emitter.BackpressureMode.LATEST)

class BusHelper @Inject constructor() {

  private var markers = listOf<Marker>()

  fun displayBuses(buses: List<Bus>, googleMap: GoogleMap) {
    // Removing the old markers first leaves only the latest set, and an empty list clears them.
    markers.forEach { it.remove() }
    markers = buses.map { googleMap.addMarker(MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.id)) }
  }
}

class RxPermissions @Inject constructor(private val activity: AppCompatActivity) {

  fun isGranted(permission: String) = activity.checkSelfPermission(permission) == PERMISSION_GRANTED

  /**
   * Prompts only for permissions not yet granted. With none missing, it emits true at once.
   */
  fun request(requester: PermissionsRequester, vararg permissions: String): Observable<Boolean> {
    val missing = permissions.filterNot(::isGranted)
    if (missing.isEmpty()) return Observable.just(true)
    requester.result = AsyncSubject.create()
    requester.requestPermissions(missing.toTypedArray())
    return requester.result
  }

  abstract class PermissionsRequester {

    internal var result = AsyncSubject.create<Boolean>()

    abstract fun requestPermissions(permissions: Array<String>)

    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
      // An empty result array counts as denied, and so does any single denial.
      result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED })
      result.onCompleted()
    }
  }
}

class TransitApi @Inject constructor(context: Context) {

  private val baseUrl = context.getString(R.string.transit_server_url)

  fun buses(routeId: String): List<Bus> = try {
    // Each non-blank line is id,latitude,longitude, so "a,1.0,1.0" gives Bus("a", 1.0, 1.0). A
    // short line or a bad number throws. Only an IOException yields an empty list.
    URL("$baseUrl/routes/$routeId/buses").readText().lines().filter { it.isNotBlank() }.map {
      val (id, latitude, longitude) = it.split(",")
      Bus(id, latitude.toDouble(), longitude.toDouble())
    }
  } catch (e: IOException) {
    emptyList()
  }
}
