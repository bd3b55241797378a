// Stand-in for the maker's data-tracking kit (com.garvabex.data_track.HTDataTrackKit): it sends
// nothing; the events it is given are kept in memory (events) so a run can read them.
package com.garvabex.data_track

import android.app.Application
import android.util.Log

class HTDataTrackKit private constructor() {
    var appName: String? = null
    var options: HTConfigOptions? = null
    var userId: Int? = null
    val events: MutableList<Pair<String, Map<String, Any?>>> = mutableListOf()

    fun initDataTrack(app: Application, name: String, options: HTConfigOptions) {
        appName = name
        this.options = options
    }

    fun setUserId(id: Int) {
        userId = id
    }

    fun track(event: String, properties: Map<String, Any?>) {
        events.add(event to properties)
        if (options?.debugMode == true) Log.d("HTDataTrackKit", "$event $properties")
    }

    companion object {
        private val instance = HTDataTrackKit()

        @JvmStatic
        fun getInstance() = instance
    }
}
