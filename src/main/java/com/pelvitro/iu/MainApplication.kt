package com.pelvitro.iu

import android.app.Application
import com.pelvitro.iu.dagger.AppComponent
import com.pelvitro.iu.dagger.DaggerAppComponent

class MainApplication : Application() {

  val component: AppComponent by lazy { DaggerAppComponent.factory().create(this) }
}
