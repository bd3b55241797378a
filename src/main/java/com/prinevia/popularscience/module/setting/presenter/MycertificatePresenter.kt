/*
 * Queries certificates by token and updates one certificate by id. Each call goes through request
 * with its result and error callbacks from MycertificateContract.
 */
package com.prinevia.popularscience.module.setting.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.setting.contract.MycertificateContract

class MycertificatePresenter : BasePresenter<MycertificateContract.View>(), MycertificateContract.Presenter {

    //没有证书时服务器不给data, 错误码1005
    override fun getMycertificate(token: String) =
        request(RetrofitManager.getService1().getMycertificate(token),
            MycertificateContract.View::putMycertificate, MycertificateContract.View::putMycertificateErrpr)

    /**
     * This call takes no token argument, unlike getMycertificate.
     */
    override fun getUpdataMycertificate(id: Int) =
        request(RetrofitManager.getService1().updateMycertificate(id),
            MycertificateContract.View::putUpdataMycertificate, MycertificateContract.View::putUpdataMycertificateError)
}
