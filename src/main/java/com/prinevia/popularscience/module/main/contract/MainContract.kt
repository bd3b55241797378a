/*
 * Declares the view callbacks and presenter requests for login, student lookup, student info
 * update and registration status. MainPresenter and screens such as NicknameActivity use these
 * declarations.
 */
package com.prinevia.popularscience.module.main.contract

import com.garvabex.parents.base.user.UserInfoBean
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.IBasePresenter
import com.google.gson.JsonElement

//登录 / 学生信息
interface MainContract {
    /**
     * A screen must implement every callback, even ones it does not use, as NicknameActivity does
     * with empty bodies.
     */
    interface View {
        fun AboutLogin(data: UserInfoBean)
        fun putAboutLogin(error: String, errCode: Int)
        fun putselectStudent(data: PersonalcenterBean)
        fun putUpdatainformation(get: JsonElement?)
        fun putUpdata(error: String, errorCode: Int)
        fun putRegisteredstatus(get: JsonElement)
    }

    interface Presenter : IBasePresenter {
        fun getLogin(account: String, password: String)
        fun getselectStudent(token: String)
        fun getUpdatainformation(id: Int, name: String, sex: Int, gradeId: Int, token: String)
        fun getRegisteredstatus()
    }
}
