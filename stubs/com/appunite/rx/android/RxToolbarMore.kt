// Stand-in for com.appunite.rx's toolbar binding (not served), written from its callers here.
package com.appunite.rx.android.widget

import androidx.appcompat.widget.Toolbar
import rx.*

object RxToolbarMore {

  fun navigationClick(toolbar: Toolbar): Observable<Unit> = Observable.create({ emitter ->
    toolbar.setNavigationOnClickListener { emitter.onNext(Unit) }
    emitter.setCancellation { toolbar.setNavigationOnClickListener(null) }
  }, Emitter.BackpressureMode.LATEST)
}
