/*
 * Declares the personal center query by token, with a callback for the data and one for an error
 * message and code.
 */
package com.prinevia.popularscience.module.setting.contract

import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.IBasePresenter

//个人中心
interface PersonalcenterContract {
    interface View {
        fun putPersonalcenter(data: PersonalcenterBean)
        fun putPersonalcenterError(error: String, errorCode: Int)
    }

    interface Presenter : IBasePresenter {
        fun getPersonalcenter(token: String)
    }
}
