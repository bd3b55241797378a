/*
 * Declares the account-cancellation request, which takes account, password, reason and token, with
 * its result and error callbacks.
 */
package com.prinevia.popularscience.module.setting.contract

import com.garvabex.parents.pattern.IBasePresenter
import com.google.gson.JsonElement

//注销账号
interface AccountPasswordContract {
    interface View {
        fun putAccountPassword(get: JsonElement)
        fun putAccountPasswordError(error: String, errorCode: Int)
    }

    interface Presenter : IBasePresenter {
        fun getAccountPassword(account: String, password: String, reason: String, token: String)
    }
}
