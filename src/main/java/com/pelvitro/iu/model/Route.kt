/*
 * Serializable route and stop data carried in Intent extras, plus plain bus positions. makeColor
 * parses the colour string, such as "#1565C0", and throws on an unparsable one.
 */
package com.pelvitro.iu.model

import android.graphics.Color
import java.io.Serializable

data class Route(
    val id: String,
    val name: String,
    val color: String,
    val schedule_url: String?,
    val stops: List<Stop>,
    val alerts: List<String>
) : Serializable {

  fun makeColor(): Int = Color.parseColor(color)
}

data class Stop(val id: String, val name: String, val latitude: Double, val longitude: Double) : Serializable

data class Bus(val id: String, val latitude: Double, val longitude: Double)
