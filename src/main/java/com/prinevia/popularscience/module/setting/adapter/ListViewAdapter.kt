/*
 * Shows a list of strings as centered TextViews, one per row, and uses the position as the item
 * id.
 */
package com.prinevia.popularscience.module.setting.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

// 年级列表
class ListViewAdapter(private val titles: List<String>, private val context: Context) : BaseAdapter() {
    override fun getCount() = titles.size

    override fun getItem(position: Int) = titles[position]

    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Reuses convertView only when it is a TextView. Otherwise it builds a new one with 20
        // pixels of top and bottom padding.
        val tv = convertView as? TextView ?: TextView(context).apply {
            gravity = Gravity.CENTER
            setPadding(0, 20, 0, 20)
        }
        tv.text = titles[position]
        return tv
    }
}
