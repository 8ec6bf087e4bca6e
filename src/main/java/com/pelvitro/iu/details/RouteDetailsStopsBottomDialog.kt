/*
 * Bottom sheet that shows a tapped stop's name in the route colour, with its height driven by an
 * injected stream. It injects itself in onCreate through a builder from the host activity, which
 * must implement Subcomponent.Builder.Provider or the cast throws. onStart then shows the first
 * stop emitted and applies every height value.
 */
package com.pelvitro.iu.details

import android.os.Bundle
import android.view.*
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.pelvitro.iu.model.Stop
import rx.Observable
import javax.inject.*

class RouteDetailsStopsBottomDialog : BottomSheetDialogFragment() {

  @field:[Inject Named("stopClickObservable")] lateinit var stopClickObservable: Observable<Stop>
  @field:[Inject Named("bottomSheetHeightObservable")] lateinit var heightObservable: Observable<Double>
  @field:[Inject Named("routeColor")] @JvmField var routeColor = 0

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    (requireActivity() as Subcomponent.Builder.Provider).builder().build().inject(this)
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
      inflater.inflate(android.R.layout.simple_list_item_1, container, false)

  override fun onStart() {
    super.onStart()
    val view = requireView() as TextView
    view.setTextColor(routeColor)
    stopClickObservable.first().subscribe { view.text = it.name }
    // toInt truncates, so a height of 812.7 gives 812 pixels.
    heightObservable.subscribe { view.layoutParams.height = it.toInt() }
  }

  @dagger.Subcomponent
  interface Subcomponent {

    fun inject(dialog: RouteDetailsStopsBottomDialog)

    @dagger.Subcomponent.Builder
    interface Builder {

      fun build(): Subcomponent

      interface Provider {
        fun builder(): Builder
      }
    }
  }
}
