// Stand-in for the maker's data-tracking kit (com.garvabex.data_track.HTConfigOptions): the settings
// handed to HTDataTrackKit.initDataTrack.
package com.garvabex.data_track

class HTConfigOptions {
    var debugMode = false
    var autoTrackEventType = 0
    var serverUrl: String? = null

    fun setSAServerUrl(url: String) {
        serverUrl = url
    }
}
