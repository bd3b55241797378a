/*
 * Sends feedback content, phone and user id through request. The response goes to putFeedBack, and
 * the error message and code go to putFeedBackError.
 */
package com.prinevia.popularscience.module.setting.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.setting.contract.FeedbackContract

class FeedbackPresenter : BasePresenter<FeedbackContract.View>(), FeedbackContract.Presenter {

    //token 由 RetrofitManager 补上
    override fun getFeedBack(content: String, phone: String, userId: Int) =
        request(RetrofitManager.getService1().feedback(content, phone, userId),
            FeedbackContract.View::putFeedBack, FeedbackContract.View::putFeedBackError)
}
