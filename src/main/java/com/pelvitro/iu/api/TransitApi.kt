package com.pelvitro.iu.api

import android.content.Context
import com.pelvitro.iu.R
import com.pelvitro.iu.model.Bus
import java.io.IOException
import java.net.URL
import javax.inject.Inject

class TransitApi @Inject constructor(context: Context) {

  private val baseUrl = context.getString(R.string.transit_server_url)

  /** Blocks; no buses when the server can't be reached. */
  fun buses(routeId: String): List<Bus> = try {
    URL("$baseUrl/routes/$routeId/buses").readText().lines().filter { it.isNotBlank() }.map {
      val (id, latitude, longitude) = it.split(",")
      Bus(id, latitude.toDouble(), longitude.toDouble())
    }
  } catch (e: IOException) {
    emptyList()
  }
}
