/*
 * Shows a full-screen WebView that loads the url extra under the title extra, and newIntent packs
 * both. A missing url extra throws at the !! in onCreate.
 */
package com.pelvitro.iu.webview

import android.content.*
import android.os.Bundle
import android.webkit.WebView
import com.pelvitro.iu.base.BaseActivityNew

class WebViewActivity : BaseActivityNew() {

  companion object {
    fun newIntent(context: Context, title: String, url: String): Intent =
        Intent(context, WebViewActivity::class.java).putExtra("title", title).putExtra("url", url)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    title = intent.getStringExtra("title")
    setContentView(WebView(this).apply { loadUrl(intent.getStringExtra("url")!!) })
  }
}
