/*
 * Robolectric tests that open the route details screen for a three-stop, two-alert route. They
 * check its views, map, started screens and permission requests. open sets up the activity and
 * drains the paused main looper, so posted work such as the stub map callback runs. The bus test
 * starts the stub transit server on port 8089, posts reports to it, and reads the bus markers as
 * those after the three stop markers.
 */
package com.pelvitro.iu.details

import android.Manifest.permission.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.*
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import android.widget.*
import com.google.android.gms.maps.*
import com.google.android.gms.maps.model.LatLng
import com.pelvitro.iu.R.id.*
import com.pelvitro.iu.alert.AlertChooseActivityNew
import com.pelvitro.iu.model.*
import com.pelvitro.iu.webview.WebViewActivity
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.RuntimeEnvironment.getApplication
import org.robolectric.Shadows.shadowOf
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class RouteDetailsActivityNewTest {

  private val names = listOf("Main", "Oak", "Elm")
  /**
   * Stop i is named names[i] at (i, 2i), so Elm sits at (2.0, 4.0).
   */
  private val route = Route("7", "Route 7", "#1565C0", "http://127.0.0.1/7",
      names.mapIndexed { i, name -> Stop("$i", name, i * 1.0, i * 2.0) }, listOf("Detour", "Delay"))
  private lateinit var activity: RouteDetailsActivityNew

  private fun open(route: Route = this.route) = Robolectric.buildActivity(RouteDetailsActivityNew::class.java,
      RouteDetailsActivityNew.newIntent(getApplication(), route)).setup().also { activity = it.get(); idle() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * A real sleep is needed because polling ticks on the io scheduler, not the paused main looper.
   * idle then runs the main-thread marker updates queued in the meantime.
   */
  private fun after(millis: Long) = Thread.sleep(millis).also { idle() }

  private fun view(id: Int) = activity.findViewById<View>(id)

  private fun click(id: Int, screen: Class<out android.app.Activity>): View {
    view(id).performClick()
    // Launches the activity that the click started and checks it is titled with the route name.
    // Its content view's first child is the view under test.
    val started = Robolectric.buildActivity(screen, shadowOf(activity).nextStartedActivity).setup().get()
    assertEquals("Route 7", started.title)
    return started.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
  }

  private fun mapFragment() = activity.supportFragmentManager.findFragmentById(route_details_map_container) as SupportMapFragment

  private fun map(): GoogleMap {
    lateinit var map: GoogleMap
    // The stub hands over the map by posting to the main looper, so idle must run before map is
    // read.
    mapFragment().getMapAsync { map = it }
    idle()
    return map
  }

  @Test fun opensWithTheRoutesNameColourAndSchedule() {
    open()
    assertEquals("Route 7", (view(route_details_title) as TextView).text)
    assertEquals(route.makeColor(), (view(route_details_toolbar).background as ColorDrawable).color)
    assertTrue(view(route_details_schedule).isShown)
    open(route.copy(schedule_url = ""))
    assertFalse(view(route_details_schedule).isShown)
  }

  @Test fun navigationFinishes() {
    open()
    view(route_details_toolbar).touchables.first { it is ImageButton }.performClick()
    assertTrue(activity.isFinishing)
  }

  @Test fun listsTheStopsAndShowsTheClickedOne() {
    open()
    val list = view(route_details_recycler_view) as ViewGroup
    assertEquals(names, (0..2).map { (list.getChildAt(it) as TextView).text })
    repeat(2) { list.getChildAt(1).performClick(); idle() }
    val sheet = activity.supportFragmentManager.findFragmentByTag("bottomSheet")!!.view as TextView
    assertEquals("Oak", sheet.text)
    assertEquals(route.makeColor(), sheet.currentTextColor)
    // The sheet is expected to be half the main content's height, as the map is in
    // mapShowsTheRoute.
    assertEquals(view(route_details_main_content).height / 2, sheet.height)
  }

  @Test fun routeWithoutStopsShowsTheEmptyView() {
    open(route.copy(stops = emptyList()))
    assertTrue(view(route_details_empty_view).isShown)
    assertFalse(view(route_details_recycler_view).isShown)
    assertFalse(view(route_details_recycler_view).isImportantForAccessibility)
  }

  @Test fun mapShowsTheRoute() {
    open()
    val map = map()
    assertEquals(route.stops.map { LatLng(it.latitude, it.longitude) }, map.polylines.single().points)
    assertEquals(route.makeColor(), map.polylines.single().color)
    assertEquals(view(route_details_main_content).height / 2, view(route_details_map_container).height)
    assertEquals(names, map.markers.map { it.title })
  }

  /**
   * POSTs one id,latitude,longitude line, and the stub server keeps each bus's latest report.
   * Reading the input stream sends the request and waits for the reply.
   */
  private fun report(bus: String) = URL("http://127.0.0.1:8089/routes/7/buses").openConnection()
      .run { doOutput = true; outputStream.write(bus.toByteArray()); inputStream.close() }

  @Test fun busesFollowTheServerUntilTheScreenIsDestroyed() {
    val screen = open()
    val map = map()
    // Markers past the first three are buses, since the three stop markers come first.
    val buses = { map.markers.drop(3).map { it.title to it.position.latitude } }
    val moved = listOf("a" to 5.0, "b" to 2.0)
    // Before the server starts, each fetch fails to connect, so TransitApi gives an empty list and
    // no bus markers appear.
    after(500)
    assertEquals(listOf<Any>(), buses())
    val server = transit.start(8089)
    report("a,1.0,1.0")
    report("b,2.0,2.0")
    // 3.5 s covers at least one 3 s poll after both reports.
    after(3500)
    assertEquals(listOf("a" to 1.0, "b" to 2.0), buses())
    // Only bus a moves, and b is redrawn at its last reported position.
    report("a,5.0,5.0")
    after(3000)
    assertEquals(moved, buses())
    // After destroy no poll should run, so b's report at 6.0 must never reach the map.
    screen.destroy()
    report("b,6.0,6.0")
    after(3500)
    server.stop(0)
    assertEquals(moved, buses())
  }

  @Test fun bellOpensTheRoutesAlerts() {
    open(route.copy(alerts = emptyList()))
    assertFalse(view(route_details_notification).isShown)
    open()
    assertTrue(view(route_details_notification).isShown)
    val alerts = click(route_details_notification, AlertChooseActivityNew::class.java) as ListView
    assertEquals(route.alerts, (0..1).map { alerts.adapter.getItem(it) })
  }

  @Test fun scheduleOpensTheWebPage() {
    open()
    assertEquals(route.schedule_url, shadowOf(click(route_details_schedule, WebViewActivity::class.java) as WebView).lastLoadedUrl)
  }

  @Test fun asksForLocationUnlessGranted() {
    val location = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
    open()
    // Both location permissions are requested together, coarse first, when neither is granted.
    assertArrayEquals(location, shadowOf(activity).lastRequestedPermission.requestedPermissions)
    shadowOf(getApplication()).grantPermissions(*location)
    open()
    assertNull(shadowOf(activity).lastRequestedPermission)
  }

  @Test fun touchExplorationHidesTheMap() {
    // Touch exploration is switched on before the screen opens, not while it is showing.
    shadowOf(getApplication().getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
    open()
    assertTrue(mapFragment().isHidden)
  }
}
