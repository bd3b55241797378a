/*
 * Reports video learning progress to the server and hands the unwrapped response to one shared
 * callback. Failures only show a toast with the message from ExceptionCheckUtil, and the callback
 * is not called.
 */
package com.prinevia.popularscience.module.ide.presenter

import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.bean.response.LearningProgressResponse
import com.garvabex.parents.net.exception.ExceptionCheckUtil
import com.garvabex.parents.pattern.RxTransform
import com.garvabex.parents.rx.DataTransformUtil

/**
 * 视频播完上报学习进度, 结果交给 setCallback 设的回调
 */
object VideoPresenter {
    /**
     * Starts as a no-op, so replies that arrive before setCallback are dropped. The object holds
     * only one callback, so each setCallback replaces the previous one.
     */
    private var callback: (LearningProgressResponse) -> Unit = {}

    fun setCallback(cb: (LearningProgressResponse) -> Unit) {
        callback = cb
    }

    //token 由 RetrofitManager 补上
    fun sendProgress(courseId: Int, unitId: Int, chapterId: Int, classId: Int, itemType: String) {
        DataTransformUtil.transformData(RetrofitManager.getService1().sendProgress(courseId, unitId, chapterId, classId, itemType))
            .compose(RxTransform.executor2main())
            .subscribe({ callback(it.get()) }, { ToastUtil.showToast(ExceptionCheckUtil.exceptionCheck(it).first) })
    }
}
