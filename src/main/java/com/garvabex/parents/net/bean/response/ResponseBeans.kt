/*
 * Response types filled by Gson for ApiService. Every field has a default, so a missing JSON key
 * leaves 0, an empty string, false or null. ChapterInfo and ChapterLearnedBean share ICommons, so
 * one list can hold both, told apart by dataType 0 or 1.
 */
package com.garvabex.parents.net.bean.response

import java.io.Serializable

//学生信息(个人中心)
class PersonalcenterBean(
    var id: Int = 0, var name: String = "", var sex: Int = 0, var gradeId: Int = 0, var userName: String = "",
    var classId: Int = 0, var courseId: Int = 0, var subjectId: Int = 0, var courseName: String = "",
    var courseVersion: Int = 0, var enable: Int = 0
)

//单元
class MyTaskBeanItem(var id: Int = 0, var name: String = "", var unitOrder: Int = 0)

//章节和已学章节放在一个列表里, dataType 区分: 0 章节 1 已学
interface ICommons {
    var dataType: Int
}

/**
 * Serializable, like Info, so a chapter can travel as an Intent extra through RouterEnter.push.
 */
class ChapterInfo(var id: Int = 0, var itemType: String = "", var info: Info? = null) : ICommons, Serializable {
    override var dataType: Int = 0
    /**
     * Set by ChapterInfos.assembleData and ChapterInfos.maskChapterInfo; isFinish reads it.
     */
    var finish: Boolean = false

    fun isFinish(): Boolean = finish

    class Info(
        var name: String? = null, var homeworkProjectUrl: String? = null, var mobileAliUrl: String? = null,
        var mobileQiniuUrl: String? = null, var aliUrl: String? = null, var qiniuUrl: String? = null
    ) : Serializable
}

class ChapterLearnedBean(var chapterId: Int = 0) : ICommons {
    override var dataType: Int = 1
}

//我的证书
class MycertificateBean : ArrayList<MycertificateBean.Item>() {
    /**
     * MycertificateBean is itself the list, so the certificates data is a JSON array of these
     * items.
     */
    class Item(
        var id: Int = 0, var flag: Int = 0, var hasL1ApplyTime: Int = 0, var l1ApplyTime: Long = 0,
        var templateUrl: String = "", var qrUr: String = "", var studentName: String = ""
    )
}

//IDE资源包版本
class H5VersionBean(var appVersion: String = "", var fileMd5: String = "", var url: String = "")

//学习进度上报结果
class LearningProgressResponse(var chapterId: Int = 0)
