/*
 * Process-wide store of the current unit's chapter list and an optional marked chapter.
 * assembleData flags learned chapters, setCurrentChapterInfo installs a list and clears the mark,
 * and the lookups search that list by id.
 */
package com.prinevia.popularscience.comondata

import com.garvabex.parents.net.bean.response.ChapterInfo
import com.garvabex.parents.net.bean.response.ChapterLearnedBean

/**
 * 当前单元的章节（按课程顺序）及学习状态
 */
object ChapterInfos {

    private var chapterInfos: List<ChapterInfo>? = null

    // 被标记为当前的章节（复习、练习、重看已学章节）
    private var recurrentChapterId: Int? = null

    /**
     * 章节按服务端顺序排列，已学章节 finish = true
     */
    fun assembleData(chapters: List<ChapterInfo>, learned: List<ChapterLearnedBean>): ArrayList<ChapterInfo> {
        val learnedIds = learned.map { it.chapterId }.toSet()
        // Mutates and returns the same ChapterInfo objects in server order. Example: chapters 5,
        // 6, 7 with learned [5] give finish true, false, false.
        return chapters.mapTo(ArrayList()) { it.apply { finish = id in learnedIds } }
    }

    fun setCurrentChapterInfo(list: List<ChapterInfo>) {
        chapterInfos = list
        // A mark set for the previous list is dropped.
        recurrentChapterId = null
    }

    fun getCurrentChapterInfo(): List<ChapterInfo>? = chapterInfos

    /**
     * 学生继续学习的章节：被标记的章节，否则第一个未学章节，全部学完则从头开始
     */
    fun getCurrentChapter(): ChapterInfo? {
        val list = chapterInfos ?: return null
        // Example: chapters 5, 6, 7 with 5 finished and no mark give 6. With all three finished
        // they give 5, and a mark on 7 gives 7 whatever is finished.
        return list.firstOrNull { it.id == recurrentChapterId }
            ?: list.firstOrNull { !it.isFinish() }
            ?: list.firstOrNull()
    }

    fun maskRecurrentChapterInfo(chapter: ChapterInfo) {
        recurrentChapterId = chapter.id
    }

    /**
     * 最后一个编程（PROJECT/EXAM）章节
     */
    fun getLastIDEChapter(): ChapterInfo? =
        chapterInfos?.lastOrNull { it.itemType == "PROJECT" || it.itemType == "EXAM" }

    fun getNextChapter(chapter: ChapterInfo): ChapterInfo? {
        val list = chapterInfos ?: return null
        val index = list.indexOfFirst { it.id == chapter.id }
        // The last chapter, or a chapter not in the list, gives null.
        return if (index < 0) null else list.getOrNull(index + 1)
    }

    /**
     * 标记章节已学完
     */
    fun maskChapterInfo(chapterId: Int) {
        // Does nothing when no list is set or the id is not in it.
        chapterInfos?.firstOrNull { it.id == chapterId }?.finish = true
    }
}
