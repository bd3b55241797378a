/*
 * Sends the password change through request, with putPassword receiving the response.
 */
package com.prinevia.popularscience.module.setting.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.setting.contract.ChangePasswordContract

class ChangePasswoedPresenter : BasePresenter<ChangePasswordContract.View>(), ChangePasswordContract.Presenter {

    override fun getPassword(oldPassword: String, newPassword: String, userId: Int, token: String) =
        request(RetrofitManager.getService1().changePassword(oldPassword, newPassword, userId, token),
            ChangePasswordContract.View::putPassword) { error, _ -> putPassworderror(error) }
}
