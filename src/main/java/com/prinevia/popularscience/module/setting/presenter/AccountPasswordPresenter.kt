/*
 * Sends the account-cancellation call through request. The response goes to putAccountPassword,
 * and the error message and code go to putAccountPasswordError.
 */
package com.prinevia.popularscience.module.setting.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.setting.contract.AccountPasswordContract

class AccountPasswordPresenter : BasePresenter<AccountPasswordContract.View>(), AccountPasswordContract.Presenter {

    override fun getAccountPassword(account: String, password: String, reason: String, token: String) =
        request(RetrofitManager.getService1().cancelAccount(account, password, reason, token),
            AccountPasswordContract.View::putAccountPassword, AccountPasswordContract.View::putAccountPasswordError)
}
