package com.pelvitro.iu.helpers

import android.content.pm.PackageManager.PERMISSION_GRANTED
import androidx.appcompat.app.AppCompatActivity
import rx.Observable
import rx.subjects.AsyncSubject
import javax.inject.Inject

class RxPermissions @Inject constructor(private val activity: AppCompatActivity) {

  fun isGranted(permission: String) = activity.checkSelfPermission(permission) == PERMISSION_GRANTED

  /** Asks for those not granted yet; emits whether all are granted. */
  fun request(requester: PermissionsRequester, vararg permissions: String): Observable<Boolean> {
    val missing = permissions.filterNot(::isGranted)
    if (missing.isEmpty()) return Observable.just(true)
    requester.result = AsyncSubject.create()
    requester.requestPermissions(missing.toTypedArray())
    return requester.result
  }

  abstract class PermissionsRequester {

    internal var result = AsyncSubject.create<Boolean>()

    abstract fun requestPermissions(permissions: Array<String>)

    fun onRequestPermissionsResult(permissions: Array<String>, grantResults: IntArray) {
      result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PERMISSION_GRANTED })
      result.onCompleted()
    }
  }
}
