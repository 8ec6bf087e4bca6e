/*
 * Shows one route's details: a map in the top half, a list of stops, alert and schedule buttons,
 * and a stop-info bottom sheet. The activity builds a Dagger component from the app component, a
 * map fragment it creates itself, and itself; the module reads the route from the intent and turns
 * views of the inflated layout into click and size streams. The component is lazy and is first
 * read after setContentView, which those view lookups need. onCreate subscribes to the presenter's
 * streams and turns each into view changes, navigation or map drawing. All of these subscriptions
 * sit in one SerialSubscription, which onDestroy releases.
 */
package com.pelvitro.iu.details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.appunite.rx.NonJdkKeeper
import com.appunite.rx.android.adapter.UniversalAdapter
import com.appunite.rx.android.widget.RxToolbarMore
import com.pelvitro.iu.MainApplication
import com.pelvitro.iu.R
import com.pelvitro.iu.alert.AlertChooseActivityNew
import com.pelvitro.iu.base.BaseActivityNew
import com.pelvitro.iu.dagger.ActivityModuleNew
import com.pelvitro.iu.details.RouteDetailsActivityNew.Component.Module
import com.pelvitro.iu.dagger.ActivityScope
import com.pelvitro.iu.dagger.AppComponent
import com.pelvitro.iu.helpers.BusHelper
import com.pelvitro.iu.helpers.RxPermissions
import com.pelvitro.iu.helpers.changeImageColor
import com.pelvitro.iu.helpers.mapObservable as reactiveMapObservable
import com.pelvitro.iu.helpers.sizeObservable
import com.pelvitro.iu.model.Route
import com.pelvitro.iu.model.Stop
import com.pelvitro.iu.webview.WebViewActivity
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.jakewharton.rxbinding.view.RxView
import dagger.BindsInstance
import dagger.Provides
import javax.inject.Named
import javax.inject.Provider
import rx.Observable
import rx.Observer
import rx.subjects.BehaviorSubject
import rx.subscriptions.SerialSubscription
import rx.subscriptions.Subscriptions

class RouteDetailsActivityNew : BaseActivityNew(), RouteDetailsStopsBottomDialog.Subcomponent.Builder.Provider {

  companion object {
    /**
     * Request code passed to ActivityCompat; onRequestPermissionsResult matches it to send the
     * results back to the same requester.
     */
    private const val PERMISSIONS_REQUEST = 0

    private const val EXTRA_ROUTE = "EXTRA_ROUTE"

    /**
     * The route travels as an extra under EXTRA_ROUTE and is read back with getSerializable by
     * Module.route.
     */
    @JvmStatic fun newIntent(context: Context, route: Route): Intent {
      return Intent(context, RouteDetailsActivityNew::class.java)
          .putExtra(EXTRA_ROUTE, route)
    }
  }

  /**
   * Holds the composite of every presenter subscription; set() unsubscribes whatever it held
   * before, so setting an empty one in onDestroy releases them all.
   */
  private val subscription: SerialSubscription
  /**
   * Created in init so the same instance can be bound into the component and placed in the map
   * container.
   */
  private val mapFragment: SupportMapFragment
  /**
   * Stored lazily so the instance that sends the request is the one that receives the results in
   * onRequestPermissionsResult.
   */
  private val permissionsRequester by lazy {
    object : RxPermissions.PermissionsRequester() {
      override fun requestPermissions(permissions: Array<String>) {
        ActivityCompat.requestPermissions(this@RouteDetailsActivityNew, permissions, PERMISSIONS_REQUEST)
      }
    }
  }
  /**
   * Built on first access, which must come after setContentView, because providers in Module look
   * up views in the layout.
   */
  private val component: Component by lazy {
    DaggerRouteDetailsActivityNew_Component.builder()
      .mainComponent((application as MainApplication).component)
      .mapFragment(mapFragment)
      .activity(this)
      .build()
  }
  private val busHelper: BusHelper by lazy { component.busHelper }
  /**
   * One dialog instance, shown and dismissed as the presenter's stop-info visibility changes.
   */
  private val bottomSheetDialog: RouteDetailsStopsBottomDialog by lazy { RouteDetailsStopsBottomDialog() }


  init {
    this.subscription = SerialSubscription()
    this.mapFragment = SupportMapFragment.newInstance()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_route_details)

    val detailsToolbar: Toolbar = findViewById(R.id.route_details_toolbar)
    setupToolbar(detailsToolbar)

    // The map is always attached; when touch exploration is on, a second transaction hides it.
    supportFragmentManager.beginTransaction().replace(R.id.route_details_map_container, mapFragment).commit()
    if (component.accessibilityManager.isTouchExplorationEnabled) {
      supportFragmentManager.beginTransaction().hide(mapFragment).commit()
    }

    val recyclerView: RecyclerView = findViewById(R.id.route_details_recycler_view)
    recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
    recyclerView.adapter = component.adapter
    recyclerView.setHasFixedSize(true)

    // Reading the presenter makes the component create it, running the view-reading providers.
    val route = component.presenter.route
    val routeTitle: TextView = findViewById(R.id.route_details_title)
    routeTitle.text = route.name
    detailsToolbar.setBackgroundColor(route.makeColor())
    val emptyImageView: ImageView = findViewById(R.id.route_details_empty_image)
    // Tints the empty-state icon with the route colour, as the toolbar is tinted above.
    changeImageColor(this@RouteDetailsActivityNew, emptyImageView, R.drawable.ic_empty_stop, route.makeColor())

    val scheduleButton: ImageView = findViewById(R.id.route_details_schedule)
    // Routes whose schedule_url is null or empty get no schedule button.
    scheduleButton.visibility = if (route.schedule_url.isNullOrEmpty()) View.GONE else View.VISIBLE

    subscription.set(Subscriptions.from(
      component.presenter.itemsObservable.subscribe(component.adapter),
      component.presenter.mapHeightObservable.subscribe {
        // The emitted height is a Double and toInt truncates it, e.g. 600.5 becomes 600 pixels.
        findViewById<FrameLayout>(R.id.route_details_map_container).layoutParams.height = it.toInt()
        findViewById<FrameLayout>(R.id.route_details_map_container).requestLayout()
      },
      component.presenter.alertsVisibilityObservable.subscribe(RxView.visibility(findViewById<ImageView>(R.id.route_details_notification))),
      component.presenter.openAlertForBusObservable.subscribe {
        // Opens the alert chooser for the emitted value, with 0 as the third argument.
        startActivity(AlertChooseActivityNew.newIntent(this@RouteDetailsActivityNew, it, 0))
      },
      component.presenter.stopInfoVisibilityObservable.subscribe {
        // Acts only when the requested state differs from the dialog's current one, so repeated
        // true or false values do not show or dismiss twice.
        when {
          it && !bottomSheetDialog.isVisible -> bottomSheetDialog.show(supportFragmentManager, "bottomSheet")
          !it && bottomSheetDialog.isVisible -> bottomSheetDialog.dismiss()
        }
      },
      component.presenter.stopsEmptyViewVisibilityObservable.subscribe {
        // An empty stop list hides the ETA container and its descendants from accessibility and
        // swaps the recycler for the empty view.
        findViewById<LinearLayout>(R.id.outside_route_etas_container).importantForAccessibility =
            if (it) View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
            else View.IMPORTANT_FOR_ACCESSIBILITY_YES
        findViewById<LinearLayout>(R.id.route_details_empty_view).visibility = if (it) View.VISIBLE else View.GONE
        findViewById<RecyclerView>(R.id.route_details_recycler_view).visibility = if (it) View.GONE else View.VISIBLE
      },
      component.presenter.accessibilityObservable.subscribe {
        // Any emission hides the map fragment; the emitted value is ignored.
        supportFragmentManager.beginTransaction().hide(mapFragment).commit()
      },
      component.presenter.scheduleDetailsObservable.subscribe {
        // The pair's first and second values are passed to WebViewActivity in that order.
        startActivity(WebViewActivity.newIntent(this@RouteDetailsActivityNew, it.first, it.second))
      },
      component.presenter.showPermissionsDialogObservable.subscribe {
        // Asks for both location permissions through the requester; the answer arrives through
        // onRequestPermissionsResult.
        component.rxPermissions.request(
            permissionsRequester,
            android.Manifest.permission.ACCESS_COARSE_LOCATION,
            android.Manifest.permission.ACCESS_FINE_LOCATION
        )
      },
      component.presenter.mapDataObservable.subscribe { (polylineOptions, googleMapKeeper) ->
        googleMapKeeper.element(GoogleMap::class.java).addPolyline(polylineOptions)
      },
      component.presenter.stopsToMapObservable.subscribe { (markers, googleMapKeeper) ->
        val googleMap = googleMapKeeper.element(GoogleMap::class.java)
        // The map is unwrapped from its keeper and each marker option is added in list order.
        markers.forEach { googleMap.addMarker(it) }
      },
      component.presenter.busesToMapObservable.subscribe {
        val (buses, googleMapKeeper) = it
        // Drawing the buses is left to busHelper, given the unwrapped map.
        busHelper.displayBuses(buses, googleMapKeeper.element(GoogleMap::class.java))
      },
      component.presenter.navigationClickObservable.subscribe { finish() }
    ))
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    when (requestCode) {
      // Other request codes fall through to the base class.
      PERMISSIONS_REQUEST -> permissionsRequester.onRequestPermissionsResult(permissions, grantResults)
      else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }
  }

  override fun onDestroy() {
    super.onDestroy()
    // Releases every presenter subscription so no stream touches views after destruction.
    subscription.set(Subscriptions.empty())
  }

  override fun builder(): RouteDetailsStopsBottomDialog.Subcomponent.Builder {
    // Each call takes a new value from the Provider; the subcomponent is declared in Module.
    return component.routeDetailsSubcomponentBuilderProvider.get()
  }

  @ActivityScope
  @dagger.Component(
      modules = [
        Module::class
      ],
      dependencies = [
        AppComponent::class
      ]
  )
  /**
   * Exposes what onCreate needs. Because of ActivityScope, each scoped binding (adapter, map
   * observable, keeper observable, stop-click subject) is created once per component.
   */
  interface Component {

    val presenter: RouteDetailsPresenterNew

    @get:Named("adapter")
    val adapter: UniversalAdapter

    val busHelper: BusHelper

    val accessibilityManager: AccessibilityManager

    val routeDetailsSubcomponentBuilderProvider: Provider<RouteDetailsStopsBottomDialog.Subcomponent.Builder>

    val rxPermissions: RxPermissions

    @dagger.Component.Builder
    interface Builder {

      @BindsInstance
      fun mapFragment(fragment: SupportMapFragment): Builder

      @BindsInstance
      fun activity(activity: AppCompatActivity): Builder

      fun mainComponent(appComponent: AppComponent): Builder

      fun build(): Component
    }

    @dagger.Module(includes = [
      ActivityModuleNew::class
    ], subcomponents = [
      RouteDetailsStopsBottomDialog.Subcomponent::class
    ])
    class Module {

      /**
       * Measures the main content frame and emits its height, the second value of the size pair,
       * once, shared among subscribers.
       */
      @Provides @Named("mainContentHeightObservable")
      fun mainContentHeightObservable(
          activity: AppCompatActivity
      ): Observable<Int> = activity
          .findViewById<FrameLayout>(R.id.route_details_main_content)
          .sizeObservable()
          .map { it.second }
          .take(1)
          .share()

      /**
       * Half the main content height, e.g. 1200 gives 600.0, used for the bottom sheet.
       */
      @Provides @Named("bottomSheetHeightObservable")
      fun bottomSheetHeightObservable(
          @Named("mainContentHeightObservable") mainContentHeight: Observable<Int>
      ): Observable<Double> = mainContentHeight
          .map { it / 2.0 }
          .share()

      /**
       * The same half height for the map, so the map and the sheet can each take half the screen.
       */
      @Provides @Named("mapHeightObservable")
      fun mapHeightObservable(
          @Named("mainContentHeightObservable") mainContentHeight: Observable<Int>
      ): Observable<Double> = mainContentHeight
          .map { it / 2.0 }
          .share()

      /**
       * Scoped so the RecyclerView and the items subscription in onCreate use one adapter.
       */
      @ActivityScope @Provides @Named("adapter")
      fun adapter(
          routeStopItemHolderManager: RouteStopItemHolderManager
      ): UniversalAdapter {
        return UniversalAdapter(
            listOf(routeStopItemHolderManager)
        )
      }

      /**
       * Scoped and shared so the map is fetched from the fragment once for all consumers.
       */
      @ActivityScope @Provides
      fun mapObservable(
          mapFragment: SupportMapFragment
      ): Observable<GoogleMap> = mapFragment.reactiveMapObservable().share()

      /**
       * Wraps the GoogleMap in a NonJdkKeeper; subscribers unwrap it with
       * element(GoogleMap::class.java).
       */
      @ActivityScope @Provides @Named("nonJdkMapObservable")
      fun nonJdkMapObservable(
          mapObservable: Observable<GoogleMap>
      ): Observable<NonJdkKeeper> = mapObservable
          .map { NonJdkKeeper(it) }
          .share()

      /**
       * Clicks on the notification icon, reduced to Unit.
       */
      @Provides @Named("alertClickObservable")
      fun alertClickObservable(
          activity: AppCompatActivity
      ): Observable<Unit> = RxView.clicks(activity
          .findViewById<ImageView>(R.id.route_details_notification))
          .map { Unit }
          .share()

      /**
       * Clicks on the schedule icon, reduced to Unit.
       */
      @Provides @Named("scheduleDetailsClickObservable")
      fun scheduleDetailsClickObservable(
          activity: AppCompatActivity
      ): Observable<Unit> = RxView.clicks(activity
          .findViewById<ImageView>(R.id.route_details_schedule))
          .map { Unit }
          .share()

      @Provides
      fun route(
          activity: AppCompatActivity
      ): Route {
        // Expects the intent from newIntent; without extras the !! throws, and a value that is not
        // a Route fails the cast.
        val intent = activity.intent
        return intent.extras!!.getSerializable(EXTRA_ROUTE) as Route
      }

      /**
       * Colour derived from the route through makeColor, as used for the toolbar in onCreate.
       */
      @Provides @Named("routeColor")
      fun routeColor(
          route: Route
      ): Int = route.makeColor()

      /**
       * Toolbar navigation clicks; onCreate finishes the activity on them.
       */
      @Provides @Named("navigationClickObservable")
      fun navigationClickObservable(
          activity: AppCompatActivity
      ):
          Observable<Unit> = RxToolbarMore.navigationClick(activity
          .findViewById<Toolbar>(R.id.route_details_toolbar))
          .map { Unit }
          .share()

      /**
       * Scoped so the observer and observable below share one subject; as a BehaviorSubject it
       * replays the last clicked stop to new subscribers.
       */
      @ActivityScope @Provides @Named("stopClickSubject")
      fun stopClickSubject(
      ): BehaviorSubject<Stop> = BehaviorSubject.create()

      /**
       * Exposes the subject only as an Observer, for code that reports stop clicks.
       */
      @Provides @Named("stopClickObserver")
      fun stopClickObserver(
          @Named("stopClickSubject") stopClickSubject: BehaviorSubject<Stop>
      ): Observer<Stop> = stopClickSubject

      /**
       * The read side of the same subject, shared among subscribers.
       */
      @Provides @Named("stopClickObservable")
      fun stopClickObservable(
          @Named("stopClickSubject") stopClickSubject: BehaviorSubject<Stop>
      ): Observable<Stop> = stopClickSubject.share()
    }
  }
}
