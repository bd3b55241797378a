/*
 * Shows a learner's task units in a list and opens the chosen unit's chapter as a video or web
 * page. Loading runs as a chain: the saved token fetches the personal-center profile, the
 * profile's id, class, course and subject ids fetch the task list, and a tapped unit fetches its
 * chapters and learned chapters. A tap stores the action kind and the unit's fields before that
 * last request, and the result handler reads them back to pick the chapter and route, so they must
 * be set before the request returns. EventBus messages can restart the chain or open a unit's
 * exercise. A loading dialog and a failure panel report progress.
 */
package com.prinevia.popularscience.module.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvabex.parents.base.user.UserManager
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.bean.response.ChapterInfo
import com.garvabex.parents.net.bean.response.ChapterLearnedBean
import com.garvabex.parents.net.bean.response.ICommons
import com.garvabex.parents.net.bean.response.MyTaskBeanItem
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.net.exception.ApiException
import com.garvabex.parents.pattern.BaseMvpFragment
import com.garvabex.parents.pattern.NetWatchdog
import com.garvabex.parents.router.RouterEnter
import com.prinevia.popularscience.R
import com.prinevia.popularscience.comondata.ChapterInfos
import com.prinevia.popularscience.module.setting.adapter.MyTaskAdapter
import com.prinevia.popularscience.module.setting.contract.MyTaskContract
import com.prinevia.popularscience.module.setting.presenter.MyTaskPresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.upgrade.IDEUpgradeService
import com.prinevia.popularscience.utils.Senceutlis
import com.prinevia.popularscience.utils.isMultiClick
import com.prinevia.popularscience.utils.onClick
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class mytask_fragment : BaseMvpFragment<MyTaskContract.Presenter>(), MyTaskContract.View  {

    /**
     * Read once in initView from the "token" preferences; a missing key gives an empty string
     * rather than null, and every request below sends it as the credential.
     */
    private var token: String?= null
    private var myTaskAdapter: MyTaskAdapter?= null
    /**
     * Profile id stored by putPersonalcenter and sent with both the task-list and chapter
     * requests.
     */
    var mId:Int = 0
    private var classId:Int = 0
    private var courseId:Int= 0
    var subjectId:Int = 0
    var unitName = ""
    private var courseName = ""
    private var unitSequence:Int = 0

    private var TAG = mytask_fragment::class.java.simpleName

    private  var descs:String?= null

    private  var source:String?= null

    /**
     * Action chosen for the last tapped unit: 1 goes to class, 2 reviews, 3 opens the exercise.
     * jumpNext picks the chapter by it when the chapter data arrives, and any other value keeps
     * the current chapter.
     */
    var type = 0

    /**
     * Refilled on each chapter response together with chapterLearnedList, then both are handed to
     * ChapterInfos.assembleData.
     */
    private var chapterDetailList = ArrayList<ChapterInfo>()


    private var chapterLearnedList = ArrayList<ChapterLearnedBean>()

    private var alertDialog: AlertDialog? = null

    var unitId = 0

    private var homeworkProjectUrl = ""

    private var courseLevel: Int= 0

    /**
     * Turns true once a task list has been shown; after that a failed reload only toasts and
     * leaves the list up instead of showing the failure panel.
     */
    var isFirstLoadingSuccess=false

    override fun getLayoutId(): Int {
        // Registration here is paired with the unregister in onDestroy; the @Subscribe methods
        // receive messages only between the two.
        EventBus.getDefault().register(this)
        return R.layout.fragment_mytask_fragment
    }

    override fun initView(layout: View, savedInstanceState: Bundle?) {
        token = activity?.getSharedPreferences("token", Context.MODE_PRIVATE)?.getString("token", "")
        Log.e("tokens", "initView: token loaded = ${token != null}")

        // Starts the load chain, which putPersonalcenter continues on success.
        if (token != null) {
            mPresenter.getPersonalcenter(token!!)
        }
    }

    /**
     * 初始化view后的数据加载
     */
    override fun initData() {
        requireView().findViewById<TextView>(R.id.receiveOk).onClick {
            showLoadingDialog()
            requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.GONE
            // Retry from the failure panel: hides the panel and restarts the chain from the
            // profile request.
            mPresenter.getPersonalcenter(token!!)
        }
    }


    override fun createPresenter(): MyTaskContract.Presenter {
        return MyTaskPresenter()
    }

    override fun putPersonalcenter(data: PersonalcenterBean){
        
        // Kept in fields because the task-list request, the chapter requests and jumpNext's route
        // extras all read them later.
        mId = data.id
        classId = data.classId
        courseId = data.courseId
        subjectId = data.subjectId
        courseName = data.courseName
        mPresenter.getMyTask(mId,classId,courseId,subjectId,token!!)
    }

    override fun putPersonalcenterErrorCode(error: String, errorCode: Int) {
        // A failed profile load goes to LoginTool with its message and code, and the loading
        // dialog is closed.
        activity?.let { LoginTool.loginTimeOut(it, error, errorCode) }
        dismissLoadingDialog()
    }

    override fun putMyTask(data: ArrayList<MyTaskBeanItem>) {
        isFirstLoadingSuccess=true
        requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.GONE
        dismissLoadingDialog()
        // Each successful load builds a fresh adapter over the new list, so row positions index
        // the same list the click handlers captured.
        requireView().findViewById<RecyclerView>(R.id.mytask_rv).layoutManager = LinearLayoutManager(activity)
        myTaskAdapter = activity?.let { MyTaskAdapter(data, it) }
        requireView().findViewById<RecyclerView>(R.id.mytask_rv).adapter = myTaskAdapter
        // This local copy shadows the field and is the token the child-click handlers pass on.
        val token: String? = activity?.getSharedPreferences("token", Context.MODE_PRIVATE)?.getString("token", "")
        Log.e("putMyTask", "putMyTask: $data")
        // Registers which child views in each row report clicks to the listener below.
        myTaskAdapter?.addChildClickViewIds(R.id.mytask_gotoclass, R.id.mytask_review_the_course, R.id.mytask_view_exercise)
        myTaskAdapter?.setOnItemChildClickListener { _, view, position ->
            if (activity != null) {
                // With no connection the tap is refused with a toast before anything else; when no
                // activity is attached the check is skipped.
                val hasNet = NetWatchdog.hasNet(activity!!)
                if (!hasNet) {
                    ToastUtil.showToast("当前网络异常,请检查网络设置")
                    return@setOnItemChildClickListener
                }
            }
            // Taps that isMultiClick flags as repeats are dropped.
            if (isMultiClick()) {
                return@setOnItemChildClickListener
            }
            if(view.id == R.id.mytask_gotoclass){
                activity?.let {
                    // The action runs inside the lambda handed to IDEUpgradeService.check; it sets
                    // type 1 and the unit fields jumpNext will read, then requests that unit's
                    // chapters.
                    IDEUpgradeService.check(it,{
                        type = 1
                        unitId = data[position].id
                        unitName = data[position].name
                        unitSequence = data[position].unitOrder
                        mPresenter.getChapterDetailsAndLearnedChapter(
                            token!!,
                            mId,
                            subjectId,
                            data[position].id)
                        // The second argument joins the row position with "1" as text, so row 0
                        // sends "01" and row 12 sends "121".
                        Senceutlis.btc_mobile_wisdom_card_selectUnit(false,
                            "$position" + "1", UserManager.getInstance().userId)
                        Senceutlis.btc_mobile_wisdom_card_selectHomework(false,
                            "story",
                            "${position}1",
                            UserManager.getInstance().userId
                        )
                    },false)
                }
            } else if( view.id == R.id.mytask_review_the_course) {
                activity?.let {
                    // Same flow with type 2, which makes jumpNext start from the first assembled
                    // chapter.
                    IDEUpgradeService.check(it,{
                        type = 2
                        unitId = data[position].id
                        unitName = data[position].name
                        unitSequence = data[position].unitOrder
                        mPresenter.getChapterDetailsAndLearnedChapter(
                            token!!,
                            mId,
                            subjectId,
                            data[position].id)
                        Senceutlis.btc_mobile_wisdom_card_selectUnit(true,
                            "$position" + "1", UserManager.getInstance().userId)
                    },false)
                }
            } else if( view.id == R.id.mytask_view_exercise) {
                activity?.let {
                    // Type 3 makes jumpNext open the chapter that ChapterInfos.getLastIDEChapter
                    // returns.
                    IDEUpgradeService.check(it,{
                        type = 3
                        unitId = data[position].id
                        unitName = data[position].name
                        unitSequence = data[position].unitOrder
                        mPresenter.getChapterDetailsAndLearnedChapter(
                            token!!,
                            mId,
                            subjectId,
                            data[position].id)
                        Senceutlis.btc_mobile_wisdom_card_selectHomework(true,
                            "story",
                             "${position}1",
                            UserManager.getInstance().userId
                        )
                    },false)
                }
            } else if (view.id == R.id.mytask_Evaluation) {
                //埋点  点击查看评价
                Senceutlis.btc_mobile_wisdom_card_checkComment(
                    "story",
                    position + 1,
                    UserManager.getInstance().userId
                )
            }
        }
    }

    override fun putMyTaskErrorCode(error: String, errorCode: Int) {
        dismissLoadingDialog()
        activity?.let {
            // When LoginTool treats the error as a login timeout the method stops there; otherwise
            // the message is toasted.
            if (LoginTool.loginTimeOut(it, error, errorCode, false)) {
                return
            } else {
                ToastUtil.showToast(error)
            }
            // The failure panel appears only if no list has ever loaded; its reason is the network
            // hint when offline, otherwise the server message.
            if(!isFirstLoadingSuccess) {
                if(!NetWatchdog.hasNet(it)) {
                    requireView().findViewById<TextView>(R.id.netFailReason).text = "当前网络异常，请检查网络设置"
                } else {
                    requireView().findViewById<TextView>(R.id.netFailReason).text = error
                }
                requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.VISIBLE
            }
        }
    }

    override fun onGetChaptersAndLearnedChapter(data: List<ICommons>) {
        Log.e("onGetChapters", "onGetChaptersAndLearnedChapter: " + data.firstOrNull()?.dataType)
        Log.e("onGetChapters", "onGetChaptersAndLearnedChapter: " + data.toString())
        // Both buffers are cleared first so that chapters of an earlier unit never mix in.
        chapterDetailList.clear()
        chapterLearnedList.clear()
        for (commons in data) {
            // dataType 0 marks chapter details and 1 marks learned-chapter records; items with any
            // other value are dropped.
            if (commons.dataType == 0) {
                chapterDetailList.add(commons as ChapterInfo)
            } else if (commons.dataType == 1) {
                chapterLearnedList.add(commons as ChapterLearnedBean)
            }
        }
        // With no chapter details nothing is assembled and no page opens.
        if (chapterDetailList.size > 0) {
            val maps = ChapterInfos.assembleData(chapterDetailList, chapterLearnedList)
            ChapterInfos.setCurrentChapterInfo(maps)
            jumpNext(type)
        }
    }

    private fun jumpNext(type: Int) {
        // Default pick, kept for type 1 and for any type other than 2 or 3.
        var chapter: ChapterInfo? = ChapterInfos.getCurrentChapter()
        when (type) {
            2 -> {
                // Review starts from the entry that get(0) returns from the assembled chapter info
                // and marks it through maskRecurrentChapterInfo before routing.
                chapter = ChapterInfos.getCurrentChapterInfo()?.get(0)
                if (chapter != null) {
                    ChapterInfos.maskRecurrentChapterInfo(chapter)
                }
            }
            3 -> {
                chapter = ChapterInfos.getLastIDEChapter()
                // The field is empty unless set, and an empty one keeps the chapter's own link.
                if (null != chapter && homeworkProjectUrl.isNotEmpty()) {
                    chapter.info?.homeworkProjectUrl = homeworkProjectUrl
                }
                // A unit without a PROJECT or EXAM chapter opens nothing.
                chapter?.let { ChapterInfos.maskRecurrentChapterInfo(it) }
            }
        }
        // Routing depends only on itemType: VIDEO goes to the video screen, and PROJECT or EXAM to
        // the web page, both with the same extras.
        if (null != chapter && chapter.itemType == "VIDEO") {
            RouterEnter(activity).build("/video/screen").push(
                hashMapOf(
                    "chapter" to chapter,
                    "unit_id" to unitId,
                    "course_id" to courseId,
                    "class_id" to classId,
                    "unitSequence" to unitSequence,
                    "subjectId" to subjectId,
                    "courseName" to courseName,
                    "unitName" to unitName,
                )
            )
        } else if (null != chapter && (chapter.itemType == "PROJECT" || chapter.itemType == "EXAM")) {

            RouterEnter(activity).build("/web/test").push(
                hashMapOf(
                    "chapter" to chapter,
                    "unit_id" to unitId,
                    "course_id" to courseId,
                    "class_id" to classId,
                    "unitSequence" to unitSequence,
                    "subjectId" to subjectId,
                    "courseName" to courseName,
                    "unitName" to unitName,
                )
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(desc:String){

        // pageNeedRefresh always reloads the chain from the profile, login forces the
        // expired-login handling, pageNeedRefreshNet reloads only while no adapter exists, meaning
        // before any task list was shown, and other strings are ignored.
        if (desc == "pageNeedRefresh") {
            mPresenter.getPersonalcenter(token!!)
        } else if (desc == "login") {
            activity?.let { LoginTool.loginTimeOut(it, "登录过期，请重新登录！", ApiException.LOGIN_EXPIRED) }
        } else if (desc == "pageNeedRefreshNet") {
            if(myTaskAdapter == null) {
                showLoadingDialog()
                requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.GONE
                mPresenter.getPersonalcenter(token!!)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageOnClick(desc:MyTaskBeanItem){

        // Opens a unit's exercise for an item posted on EventBus, without the network, repeat-tap
        // and upgrade checks that list taps go through.
        type = 3
        unitId = desc.id
        unitName = desc.name
        unitSequence = desc.unitOrder
        mPresenter.getChapterDetailsAndLearnedChapter(token!!, mId, subjectId, unitId)
    }

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {
        // Network errors are passed to LoginTool with their message and code.
        activity?.let { LoginTool.loginTimeOut(it, erMsg, errCode) }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends the EventBus registration made in getLayoutId.
        EventBus.getDefault().unregister(this)
    }


    fun showLoadingDialog() {
        // Each call builds a new dialog; ColorDrawable() with no color is transparent, so only the
        // loading layout shows.
        alertDialog = AlertDialog.Builder(activity).create()
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable())
        alertDialog?.setCancelable(true)
        // Swallow search and back keys while loading
        alertDialog?.setOnKeyListener(DialogInterface.OnKeyListener { dialog, keyCode, event -> keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_BACK })
        alertDialog?.show()
        // The content view is set after show() because AlertDialog installs its own layout when
        // first shown, which would replace a view set earlier.
        alertDialog?.setContentView(R.layout.loading_alert)
        alertDialog?.setCanceledOnTouchOutside(false)
    }

    fun dismissLoadingDialog() {
        // Closes the dialog only while it is showing, so a call with no open dialog, as from the
        // error handlers, does nothing.
        if (alertDialog?.isShowing == true) {
            alertDialog?.dismiss()
        }
    }

}
