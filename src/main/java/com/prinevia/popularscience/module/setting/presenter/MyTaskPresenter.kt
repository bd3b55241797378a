/*
 * Loads data for the course screen. Personal center info and the unit list go through request,
 * while the chapter list joins two calls into one result.
 */
package com.prinevia.popularscience.module.setting.presenter

import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.bean.response.ChapterInfo
import com.garvabex.parents.net.bean.response.ChapterLearnedBean
import com.garvabex.parents.net.bean.response.ICommons
import com.garvabex.parents.net.exception.ExceptionCheckUtil
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.pattern.RxTransform
import com.garvabex.parents.rx.DataTransformUtil
import com.garvabex.parents.rx.OptionalData
import com.garvabex.parents.rx.request
import com.prinevia.popularscience.module.setting.contract.MyTaskContract
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

class MyTaskPresenter : BasePresenter<MyTaskContract.View>(), MyTaskContract.Presenter {

    override fun getPersonalcenter(token: String) =
        request(RetrofitManager.getService1().getPersonalcenter(token),
            MyTaskContract.View::putPersonalcenter, MyTaskContract.View::putPersonalcenterErrorCode)

    override fun getMyTask(id: Int, classId: Int, courseId: Int, subjectId: Int, token: String) =
        request(RetrofitManager.getService1().getMyTask(id, classId, courseId, subjectId, token),
            MyTaskContract.View::putMyTask, MyTaskContract.View::putMyTaskErrorCode)

    /**
     * 章节和已学章节两个请求都回来后合成一个列表: 章节 dataType 0 在前, 已学 dataType 1 在后
     */
    override fun getChapterDetailsAndLearnedChapter(token: String, id: Int, subjectId: Int, unitId: Int) {
        val api = RetrofitManager.getService1()
        // zip emits only after both calls return, and a failure in either one goes to the error
        // branch instead.
        addDisposable(Observable.zip(
            DataTransformUtil.transformData(api.getChapterDetails(token, id, subjectId, unitId)),
            DataTransformUtil.transformData(api.getLearnedChapters(token, id, subjectId, unitId)),
            BiFunction<OptionalData<List<ChapterInfo>>, OptionalData<List<ChapterLearnedBean>>, List<ICommons>> { chapters, learned ->
                chapters.get().onEach { it.dataType = 0 } + learned.get().onEach { it.dataType = 1 }
            })
            .compose(RxTransform.executor2main())
            .subscribe({ mView?.onGetChaptersAndLearnedChapter(it) }, {
                val (msg, code) = ExceptionCheckUtil.exceptionCheck(it)
                // The network type is always 0 here and the response string is empty; only the
                // message and code come from the exception.
                mView?.onNetError(0, msg, code, "")
            }))
    }
}
