/*
 * Declares the feedback request, which takes no token, with a result callback and an error
 * callback that gets a message and code.
 */
package com.prinevia.popularscience.module.setting.contract

import com.garvabex.parents.pattern.IBasePresenter
import com.google.gson.JsonElement

//意见反馈
interface FeedbackContract {
    interface View {
        fun putFeedBack(get: JsonElement?)
        fun putFeedBackError(error: String, errorCode: Int)
    }

    interface Presenter : IBasePresenter {
        fun getFeedBack(content: String, phone: String, userId: Int)
    }
}
