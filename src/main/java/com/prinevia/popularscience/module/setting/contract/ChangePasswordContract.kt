/*
 * Declares the password change request and its callbacks. Unlike the other contracts, the error
 * callback here takes only a message.
 */
package com.prinevia.popularscience.module.setting.contract

import com.garvabex.parents.pattern.IBasePresenter
import com.google.gson.JsonElement

//修改密码
interface ChangePasswordContract {
    interface View {
        fun putPassword(get: JsonElement?)
        fun putPassworderror(error: String)
    }

    interface Presenter : IBasePresenter {
        fun getPassword(oldPassword: String, newPassword: String, userId: Int, token: String)
    }
}
