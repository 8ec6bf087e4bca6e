/*
 * Lazily builds the app-wide Dagger component with this Application as its Context.
 */
package com.pelvitro.iu

import android.app.Application
import com.pelvitro.iu.dagger.*

class MainApplication : Application() {

  val component: AppComponent by lazy { DaggerAppComponent.factory().create(this) }
}
