// Stand-in for the maker's data-tracking kit (com.garvabex.data_track.aspect.HTAutoTrackHelper): the
// automatic click / tab events, recorded through HTDataTrackKit.
package com.garvabex.data_track.aspect

import android.view.View
import android.widget.TextView
import com.garvabex.data_track.HTDataTrackKit
import com.google.android.material.tabs.TabLayout

object HTAutoTrackHelper {

    @JvmStatic
    fun trackViewOnClick(view: View?) {
        view ?: return
        val id = if (view.id != View.NO_ID) runCatching { view.resources.getResourceEntryName(view.id) }.getOrNull() else null
        HTDataTrackKit.getInstance().track("\$AppClick", mapOf(
            "\$element_id" to id,
            "\$element_type" to view.javaClass.simpleName,
            "\$element_content" to (view as? TextView)?.text?.toString(),
            "\$screen_name" to view.context.javaClass.name))
    }

    @JvmStatic
    fun trackTabLayoutSelected(listener: Any?, tab: TabLayout.Tab?) {
        tab ?: return
        HTDataTrackKit.getInstance().track("\$AppClick", mapOf(
            "\$element_type" to "TabLayout",
            "\$element_content" to tab.text?.toString(),
            "\$element_position" to tab.position,
            "\$screen_name" to listener?.javaClass?.name))
    }
}
