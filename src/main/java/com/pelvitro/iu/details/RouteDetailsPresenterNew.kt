/*
 * Turns one Route and injected UI event streams into observables for the details screen. These are
 * values fixed by the route, clicks mapped to what their targets need, a touch-exploration signal,
 * and map drawings. Each map drawing is paired with the NonJdkKeeper from its map emission. Bus
 * positions are polled from TransitApi every three seconds while subscribed.
 */
package com.pelvitro.iu.details

import android.Manifest.permission.*
import android.view.*
import android.view.accessibility.AccessibilityManager
import android.widget.TextView
import com.appunite.rx.NonJdkKeeper
import com.appunite.rx.android.adapter.ViewHolderManager
import com.google.android.gms.maps.model.*
import com.pelvitro.iu.dagger.ActivityScope
import com.pelvitro.iu.helpers.*
import com.pelvitro.iu.model.*
import rx.*
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.*

@ActivityScope
class RouteDetailsPresenterNew @Inject constructor(
    val route: Route,
    @Named("routeColor") routeColor: Int,
    @Named("mapHeightObservable") val mapHeightObservable: Observable<Double>,
    @Named("stopClickObservable") stopClickObservable: Observable<Stop>,
    @Named("alertClickObservable") alertClickObservable: Observable<Unit>,
    @Named("scheduleDetailsClickObservable") scheduleDetailsClickObservable: Observable<Unit>,
    @Named("navigationClickObservable") val navigationClickObservable: Observable<Unit>,
    @Named("nonJdkMapObservable") map: Observable<NonJdkKeeper>,
    accessibilityManager: AccessibilityManager,
    rxPermissions: RxPermissions,
    transitApi: TransitApi
) {
  val itemsObservable = Observable.just(route.stops)
  val alertsVisibilityObservable = Observable.just(route.alerts.isNotEmpty())
  val openAlertForBusObservable = alertClickObservable.map { route }
  val stopInfoVisibilityObservable = stopClickObservable.map { true }
  val stopsEmptyViewVisibilityObservable = Observable.just(route.stops.isEmpty())
  // Emits Unit only when touch exploration turns on, not when it turns off. The listener is
  // removed on unsubscribe, and backpressure keeps only the latest value.
  val accessibilityObservable = Observable.create<Unit>({ emitter ->
    val listener = AccessibilityManager.TouchExplorationStateChangeListener { if (it) emitter.onNext(Unit) }
    accessibilityManager.addTouchExplorationStateChangeListener(listener)
    emitter.setCancellation { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
  }, Emitter.BackpressureMode.LATEST)
  // Pairs the route name with its schedule_url, which must be non-null by the time a click
  // arrives.
  val scheduleDetailsObservable = scheduleDetailsClickObservable.map { route.name to route.schedule_url!! }
  // The permission check runs at each subscription, not at construction. It gives one Unit if
  // either location permission is missing, and otherwise completes with nothing.
  val showPermissionsDialogObservable = Observable.just(Unit)
      .filter { !rxPermissions.isGranted(ACCESS_COARSE_LOCATION) || !rxPermissions.isGranted(ACCESS_FINE_LOCATION) }
  // Draws one polyline in the route colour through every stop in list order, so three stops give a
  // three-point line.
  val mapDataObservable = map.map { PolylineOptions().color(routeColor).addAll(route.stops.map { LatLng(it.latitude, it.longitude) }) to it }
  val stopsToMapObservable = map.map { keeper ->
    route.stops.map { MarkerOptions().position(LatLng(it.latitude, it.longitude)).title(it.name) } to keeper
  }
  // switchMap restarts polling for each new map. Ticks come at 0 s and then every 3 s, the
  // blocking fetch runs on io, and results reach the main thread before pairing.
  val busesToMapObservable = map.switchMap { keeper ->
    Observable.interval(0, 3, TimeUnit.SECONDS, Schedulers.io())
        .map { transitApi.buses(route.id) }
        .observeOn(AndroidSchedulers.mainThread())
        .map { it to keeper }
  }
}

class RouteStopItemHolderManager @Inject constructor(
    @Named("stopClickObserver") private val stopClickObserver: Observer<Stop>
) : ViewHolderManager {

  override fun matches(item: Any) = item is Stop

  override fun createViewHolder(parent: ViewGroup) = object : ViewHolderManager.BaseViewHolder(
      LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {
    override fun bind(item: Any) {
      (itemView as TextView).text = (item as Stop).name
      itemView.setOnClickListener { stopClickObserver.onNext(item) }
    }
  }
}
