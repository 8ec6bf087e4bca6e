// Stand-in for com.appunite.rx's adapter (not served), written from its callers here.
package com.appunite.rx.android.adapter

import android.view.*
import androidx.recyclerview.widget.RecyclerView
import rx.functions.Action1

class UniversalAdapter(private val managers: List<ViewHolderManager>) :
    RecyclerView.Adapter<ViewHolderManager.BaseViewHolder>(), Action1<List<Any>> {
  private var items = listOf<Any>()

  override fun call(items: List<Any>) {
    this.items = items
    notifyDataSetChanged()
  }

  override fun getItemCount() = items.size

  override fun getItemViewType(position: Int) = managers.indexOfFirst { it.matches(items[position]) }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = managers[viewType].createViewHolder(parent)

  override fun onBindViewHolder(holder: ViewHolderManager.BaseViewHolder, position: Int) = holder.bind(items[position])
}

interface ViewHolderManager {
  fun matches(item: Any): Boolean

  fun createViewHolder(parent: ViewGroup): BaseViewHolder

  abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    abstract fun bind(item: Any)
  }
}
