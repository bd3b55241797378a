/*
 * Wraps the analytics kit's track call with one method per event: each method passes its event
 * name and user id to track, which builds a map that starts with user_id, appends that event's own
 * key-value pairs and hands both to the HTDataTrackKit singleton.
 */
package com.prinevia.popularscience.utils

import com.garvabex.data_track.HTDataTrackKit

// 埋点
object Senceutlis {
    /**
     * Pairs are added in order, so a prop also keyed user_id would replace the first entry, since
     * a map keeps the last value for a key.
     */
    private fun track(event: String, userId: Int, vararg props: Pair<String, Any?>) =
        HTDataTrackKit.getInstance().track(event, mapOf("user_id" to userId, *props))

    fun btc_mobile_wisdom_class_login_success(role: String, loginType: String, userId: Int) =
        track("btc_mobile_wisdom_class_login_success", userId, "role" to role, "login_type" to loginType)

    fun btc_mobile_wisdom_personal_btn(userId: Int) = track("btc_mobile_wisdom_personal_btn", userId)

    fun btc_certi_mobile_btn(userId: Int) = track("btc_certi_mobile_btn", userId)

    fun btc_certi_mobile_popup(type: String, userId: Int) = track("btc_certi_mobile_popup", userId, "type" to type)

    fun btc_mobile_certi_h5_pageOnload(type: String, userId: Int) =
        track("btc_mobile_certi_h5_pageOnload", userId, "type" to type)

    fun btc_mobile_certi_h5_getcourse(userId: Int) = track("btc_mobile_certi_h5_getcourse", userId)

    fun btc_certi_mobile_download(type: String, userId: Int) = track("btc_certi_mobile_download", userId, "type" to type)

    fun btc_mobile_wisdom_card_selectUnit(isReview: Boolean, unit: String, userId: Int) =
        track("btc_mobile_wisdom_card_selectUnit", userId, "is_review" to isReview, "unit" to unit)

    fun btc_mobile_wisdom_card_selectHomework(isExercise: Boolean, homeworkType: String, unit: String, userId: Int) =
        track("btc_mobile_wisdom_card_selectHomework", userId,
            "is_exercise" to isExercise, "homework_type" to homeworkType, "unit" to unit)

    /**
     * unit is an Int here while the other card events pass it as a String, so the tracked value's
     * type differs between these events.
     */
    fun btc_mobile_wisdom_card_checkComment(homeworkType: String, unit: Int, userId: Int) =
        track("btc_mobile_wisdom_card_checkComment", userId, "homework_type" to homeworkType, "unit" to unit)
}
