/*
 * Binds unit names into item_mytask rows. Clicks on registered child views go to one listener,
 * which gets the adapter, the clicked view and the current position. Child ids must be registered
 * with addChildClickViewIds, and the rebind it triggers attaches listeners to rows already on
 * screen.
 */
package com.prinevia.popularscience.module.setting.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garvabex.parents.net.bean.response.MyTaskBeanItem
import com.prinevia.popularscience.R

/**
 * 公益课程单元列表
 */
class MyTaskAdapter(val data: List<MyTaskBeanItem>, val context: Context) :
    RecyclerView.Adapter<MyTaskAdapter.ViewHolder>() {

    /**
     * A LinkedHashSet, so adding the same id twice still attaches one listener per view.
     */
    private val childClickViewIds = LinkedHashSet<Int>()
    private var onItemChildClickListener: ((MyTaskAdapter, View, Int) -> Unit)? = null

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view)

    /**
     * 只有这些子view的点击会回调给setOnItemChildClickListener
     */
    fun addChildClickViewIds(vararg ids: Int) {
        childClickViewIds.addAll(ids.toList())
        notifyDataSetChanged()
    }

    fun setOnItemChildClickListener(listener: (adapter: MyTaskAdapter, view: View, position: Int) -> Unit) {
        onItemChildClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_mytask, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.itemView.findViewById<TextView>(R.id.mytask_unit_name).text = data[position].name
        for (id in childClickViewIds) {
            // Ids that are not in the row layout are skipped by the safe call.
            holder.itemView.findViewById<View>(id)?.setOnClickListener { view ->
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onItemChildClickListener?.invoke(this, view, pos)
                }
            }
        }
    }

    override fun getItemCount(): Int = data.size
}
