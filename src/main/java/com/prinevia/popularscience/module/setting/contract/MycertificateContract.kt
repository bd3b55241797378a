/*
 * Declares the certificate query, which takes a token, and the certificate update, which takes
 * only an id. Each has a result callback and an error callback.
 */
package com.prinevia.popularscience.module.setting.contract

import com.garvabex.parents.net.bean.response.MycertificateBean
import com.garvabex.parents.pattern.IBasePresenter
import com.google.gson.JsonElement

//我的证书
interface MycertificateContract {
    interface View {
        fun putMycertificate(data: MycertificateBean)
        fun putMycertificateErrpr(errMsg: String, code: Int)
        fun putUpdataMycertificate(get: JsonElement)
        fun putUpdataMycertificateError(errMsg: String, code: Int)
    }

    interface Presenter : IBasePresenter {
        fun getMycertificate(token: String)
        fun getUpdataMycertificate(id: Int)
    }
}
