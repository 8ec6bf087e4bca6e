// Stand-in for com.appunite.rx (not served), written from its callers here.
package com.appunite.rx

class NonJdkKeeper(private val element: Any) {

  fun <T> element(type: Class<T>): T = type.cast(element)
}
