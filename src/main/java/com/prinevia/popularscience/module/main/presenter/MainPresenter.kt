/*
 * Implements MainContract by passing each service call to request, together with a View method for
 * the result and a View method that takes an error message and code.
 */
package com.prinevia.popularscience.module.main.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.main.contract.MainContract

class MainPresenter : BasePresenter<MainContract.View>(), MainContract.Presenter {

    /**
     * getLogin and getselectStudent both send their errors to putAboutLogin, so the view handles
     * both failures in one place.
     */
    override fun getLogin(account: String, password: String) =
        request(RetrofitManager.getService1().login(account, password), MainContract.View::AboutLogin, MainContract.View::putAboutLogin)

    //登录失败和查学生失败都清掉token
    override fun getselectStudent(token: String) =
        request(RetrofitManager.getService1().selectStudent(token), MainContract.View::putselectStudent, MainContract.View::putAboutLogin)

    /**
     * Info updates and getRegisteredstatus both send their errors to putUpdata.
     */
    override fun getUpdatainformation(id: Int, name: String, sex: Int, gradeId: Int, token: String) =
        request(RetrofitManager.getService1().updateStudentInfo(id, name, sex, gradeId, token),
            MainContract.View::putUpdatainformation, MainContract.View::putUpdata)

    override fun getRegisteredstatus() =
        request(RetrofitManager.getService1().registeredStatus, MainContract.View::putRegisteredstatus, MainContract.View::putUpdata)
}
