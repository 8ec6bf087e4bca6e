/*
 * Declares the root Dagger component, which takes a Context when created and hands out TransitApi,
 * whose constructor needs only that Context. A module takes the AccessibilityManager from an
 * AppCompatActivity, and ActivityScope is a custom scope annotation.
 */
package com.pelvitro.iu.dagger

import android.content.Context
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.app.AppCompatActivity
import com.pelvitro.iu.helpers.TransitApi
import dagger.*
import javax.inject.Scope

@Component
interface AppComponent {

  val transitApi: TransitApi

  @Component.Factory
  interface Factory {
    fun create(@BindsInstance context: Context): AppComponent
  }
}

@Module
class ActivityModuleNew {

  @Provides
  fun accessibilityManager(activity: AppCompatActivity) = activity.getSystemService(AccessibilityManager::class.java)
}

@Scope
annotation class ActivityScope
