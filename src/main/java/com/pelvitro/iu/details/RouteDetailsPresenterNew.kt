package com.pelvitro.iu.details

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.view.accessibility.AccessibilityManager
import com.appunite.rx.NonJdkKeeper
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.pelvitro.iu.api.TransitApi
import com.pelvitro.iu.dagger.ActivityScope
import com.pelvitro.iu.helpers.RxPermissions
import com.pelvitro.iu.model.Route
import com.pelvitro.iu.model.Stop
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Named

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
  val accessibilityObservable = Observable.create<Unit>({ emitter ->
    val listener = AccessibilityManager.TouchExplorationStateChangeListener { if (it) emitter.onNext(Unit) }
    accessibilityManager.addTouchExplorationStateChangeListener(listener)
    emitter.setCancellation { accessibilityManager.removeTouchExplorationStateChangeListener(listener) }
  }, Emitter.BackpressureMode.LATEST)
  val scheduleDetailsObservable = scheduleDetailsClickObservable.map { route.name to route.schedule_url!! }
  val showPermissionsDialogObservable = Observable.just(Unit)
      .filter { !rxPermissions.isGranted(ACCESS_COARSE_LOCATION) || !rxPermissions.isGranted(ACCESS_FINE_LOCATION) }
  private val positions = route.stops.map { LatLng(it.latitude, it.longitude) }
  val mapDataObservable = map.map { PolylineOptions().color(routeColor).addAll(positions) to it }
  val stopsToMapObservable = map.map { keeper ->
    route.stops.mapIndexed { i, stop -> MarkerOptions().position(positions[i]).title(stop.name) } to keeper
  }
  val busesToMapObservable = map.switchMap { keeper ->
    Observable.interval(0, 3, TimeUnit.SECONDS, Schedulers.io())
        .map { transitApi.buses(route.id) }
        .observeOn(AndroidSchedulers.mainThread())
        .map { it to keeper }
  }
}
