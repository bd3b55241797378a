/*
 * Fetches personal center data by token through request. The bean goes to putPersonalcenter, and
 * the error message and code go to putPersonalcenterError.
 */
package com.prinevia.popularscience.module.setting.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.setting.contract.PersonalcenterContract

class PersonalcenterPresenter : BasePresenter<PersonalcenterContract.View>(), PersonalcenterContract.Presenter {

    override fun getPersonalcenter(token: String) =
        request(RetrofitManager.getService1().getPersonalcenter(token),
            PersonalcenterContract.View::putPersonalcenter, PersonalcenterContract.View::putPersonalcenterError)
}
