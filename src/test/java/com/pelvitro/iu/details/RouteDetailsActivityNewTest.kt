package com.pelvitro.iu.details

import android.Manifest.permission.*
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.*
import android.view.accessibility.AccessibilityManager
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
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
import java.net.*

@RunWith(RobolectricTestRunner::class)
class RouteDetailsActivityNewTest {

  private val names = listOf("Main St", "Oak Ave", "Elm Rd")
  private val route = Route("7", "Route 7", "#1565C0", "http://127.0.0.1/7",
      names.mapIndexed { i, name -> Stop("$i", name, i * 1.0, i * 2.0) }, listOf("Detour", "Delay"))

  private fun open(route: Route = this.route) = Robolectric.buildActivity(RouteDetailsActivityNew::class.java,
      RouteDetailsActivityNew.newIntent(getApplication(), route)).setup().also { idle() }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  private fun AppCompatActivity.view(id: Int) = findViewById<View>(id)

  /** Clicks [id] and starts the screen it asks for; gives that screen's content view. */
  private fun <T : AppCompatActivity> AppCompatActivity.open(id: Int, type: Class<T>): View {
    view(id).performClick()
    val screen = Robolectric.buildActivity(type, shadowOf(this).nextStartedActivity).setup().get()
    assertEquals("Route 7", screen.title)
    return (screen.view(android.R.id.content) as ViewGroup).getChildAt(0)
  }

  private fun AppCompatActivity.map(): GoogleMap {
    lateinit var map: GoogleMap
    (supportFragmentManager.findFragmentById(route_details_map_container) as SupportMapFragment).getMapAsync { map = it }
    idle()
    return map
  }

  @Test fun opensWithTheRoutesNameColourAndSchedule() {
    val activity = open().get()
    assertEquals("Route 7", (activity.view(route_details_title) as TextView).text)
    assertEquals(route.makeColor(), (activity.view(route_details_toolbar).background as ColorDrawable).color)
    assertEquals(View.VISIBLE, activity.view(route_details_schedule).visibility)
    assertEquals(View.GONE, open(route.copy(schedule_url = "")).get().view(route_details_schedule).visibility)
  }

  @Test fun navigationFinishes() {
    val activity = open().get()
    activity.view(route_details_toolbar).touchables.first { it is ImageButton }.performClick()
    assertTrue(activity.isFinishing)
  }

  @Test fun listsTheStopsAndShowsTheClickedOne() {
    val activity = open().get()
    val list = activity.view(route_details_recycler_view) as ViewGroup
    assertEquals(names, (0..2).map { (list.getChildAt(it) as TextView).text })
    list.getChildAt(1).performClick()
    idle()
    val sheet = (activity.supportFragmentManager.findFragmentByTag("bottomSheet") as RouteDetailsStopsBottomDialog).view as TextView
    assertEquals("Oak Ave", sheet.text)
    assertEquals(route.makeColor(), sheet.currentTextColor)
    assertEquals(activity.view(route_details_main_content).height / 2, sheet.height)
  }

  @Test fun routeWithoutStopsShowsTheEmptyView() {
    val activity = open(route.copy(stops = emptyList())).get()
    assertEquals(View.VISIBLE, activity.view(route_details_empty_view).visibility)
    assertEquals(View.GONE, activity.view(route_details_recycler_view).visibility)
    assertEquals(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, activity.view(outside_route_etas_container).importantForAccessibility)
  }

  @Test fun mapShowsTheRouteAndNoBusesWithoutServer() {
    val activity = open().get()
    val map = activity.map()
    assertEquals(route.stops.map { LatLng(it.latitude, it.longitude) }, map.polylines.single().points)
    assertEquals(route.makeColor(), map.polylines.single().color)
    assertEquals(activity.view(route_details_main_content).height / 2, activity.view(route_details_map_container).height)
    Thread.sleep(500)
    idle()
    assertEquals(names, map.markers.map { it.title })
  }

  private fun report(bus: String) = (URL("http://127.0.0.1:8089/routes/7/buses").openConnection() as HttpURLConnection)
      .run { doOutput = true; outputStream.write(bus.toByteArray()); responseCode }

  @Test fun busesFollowTheServerUntilTheScreenIsDestroyed() {
    val server = transit.start(8089)
    report("a,1.0,1.0")
    report("b,2.0,2.0")
    val screen = open()
    val map = screen.get().map()
    val buses = { map.markers.drop(3).map { it.title to it.position.latitude } }
    val until = { expected: Any -> repeat(50) { if (buses() != expected) Thread.sleep(100).also { idle() } } }
    until(listOf("a" to 1.0, "b" to 2.0))
    report("a,5.0,5.0")
    until(listOf("a" to 5.0, "b" to 2.0))
    screen.destroy()
    report("b,6.0,6.0")
    Thread.sleep(3500)
    idle()
    server.stop(0)
    assertEquals(listOf("a" to 5.0, "b" to 2.0), buses())
  }

  @Test fun bellOpensTheRoutesAlerts() {
    assertEquals(View.GONE, open(route.copy(alerts = emptyList())).get().view(route_details_notification).visibility)
    val alerts = open().get().open(route_details_notification, AlertChooseActivityNew::class.java) as ListView
    assertEquals(route.alerts, (0..1).map { alerts.adapter.getItem(it) })
  }

  @Test fun scheduleOpensTheWebPage() {
    val web = open().get().open(route_details_schedule, WebViewActivity::class.java) as WebView
    assertEquals(route.schedule_url, shadowOf(web).lastLoadedUrl)
  }

  @Test fun asksForLocationUnlessGranted() {
    val location = arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION)
    assertArrayEquals(location, shadowOf(open().get()).lastRequestedPermission.requestedPermissions)
    shadowOf(getApplication()).grantPermissions(*location)
    assertNull(shadowOf(open().get()).lastRequestedPermission)
  }

  @Test fun touchExplorationHidesTheMap() {
    shadowOf(getApplication().getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
    assertTrue(open().get().supportFragmentManager.findFragmentById(route_details_map_container)!!.isHidden)
  }
}
