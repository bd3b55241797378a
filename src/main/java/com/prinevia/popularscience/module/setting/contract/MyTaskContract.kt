/*
 * Declares the course screen's requests for personal center data, the unit list and a combined
 * chapter list, each with its own callbacks.
 */
package com.prinevia.popularscience.module.setting.contract

import com.garvabex.parents.net.bean.response.ICommons
import com.garvabex.parents.net.bean.response.MyTaskBeanItem
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.IBasePresenter

//我的课程
interface MyTaskContract {
    interface View {
        fun putPersonalcenter(data: PersonalcenterBean)
        fun putPersonalcenterErrorCode(error: String, errorCode: Int)
        fun putMyTask(data: ArrayList<MyTaskBeanItem>)
        fun putMyTaskErrorCode(error: String, errorCode: Int)
        /**
         * Receives the merged list from MyTaskPresenter, with chapters first and learned chapters
         * after them.
         */
        fun onGetChaptersAndLearnedChapter(data: List<ICommons>)
        /**
         * Called by MyTaskPresenter when either chapter request fails.
         */
        fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String)
    }

    interface Presenter : IBasePresenter {
        fun getPersonalcenter(token: String)
        fun getMyTask(id: Int, classId: Int, courseId: Int, subjectId: Int, token: String)
        fun getChapterDetailsAndLearnedChapter(token: String, id: Int, subjectId: Int, unitId: Int)
    }
}
