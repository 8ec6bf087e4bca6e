/*
 * Base activity whose setupToolbar makes a Toolbar the action bar, showing the up arrow but no
 * title.
 */
package com.pelvitro.iu.base

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

open class BaseActivityNew : AppCompatActivity() {

  fun setupToolbar(toolbar: Toolbar) {
    setSupportActionBar(toolbar)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    supportActionBar!!.setDisplayShowTitleEnabled(false)
  }
}
