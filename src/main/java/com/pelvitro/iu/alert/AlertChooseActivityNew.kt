/*
 * Shows a route's alert strings in a single-choice list titled with the route's name. newIntent
 * packs the Route and a row index, and onCreate reads both back to pre-check that row.
 */
package com.pelvitro.iu.alert

import android.content.*
import android.os.Bundle
import android.widget.*
import com.pelvitro.iu.base.BaseActivityNew
import com.pelvitro.iu.model.Route

class AlertChooseActivityNew : BaseActivityNew() {

  companion object {
    fun newIntent(context: Context, route: Route, position: Int): Intent =
        Intent(context, AlertChooseActivityNew::class.java).putExtra("route", route).putExtra("position", position)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val route = intent.getSerializableExtra("route") as Route
    title = route.name
    setContentView(ListView(this).apply {
      choiceMode = ListView.CHOICE_MODE_SINGLE
      adapter = ArrayAdapter(context, android.R.layout.simple_list_item_single_choice, route.alerts)
      // Without a position extra, the first row is checked.
      setItemChecked(intent.getIntExtra("position", 0), true)
    })
  }
}
