package com.pelvitro.iu.details

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.appunite.rx.android.adapter.ViewHolderManager
import com.pelvitro.iu.model.Stop
import rx.Observer
import javax.inject.Inject
import javax.inject.Named

class RouteStopItemHolderManager @Inject constructor(
    @Named("stopClickObserver") private val stopClickObserver: Observer<Stop>
) : ViewHolderManager {

  override fun matches(item: Any) = item is Stop

  override fun createViewHolder(parent: ViewGroup) = object : ViewHolderManager.BaseViewHolder(
      LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {
    override fun bind(item: Any) {
      (itemView as TextView).text = (item as Stop).name
      itemView.setOnClickListener { stopClickObserver.onNext(item) }
    }
  }
}
