/*
 * Shows a child's name, sex and grade taken from the launching intent and opens an editor for each
 * of them. initData reads the extras, initView fills the labels, and initOnClick wires the rows.
 * The name row opens NicknameActivity, while the sex and grade rows give this activity and a
 * stored token to their listeners. New names come back as String events on EventBus: the screen
 * registers when its layout id is requested and unregisters in onDestroy.
 */
package com.prinevia.popularscience.module.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.google.gson.JsonElement
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.base.user.UserInfoBean
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.BaseMvpActivityNoTitle
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.main.contract.MainContract
import com.prinevia.popularscience.module.main.presenter.MainPresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.utils.onClick
import kotlinx.android.synthetic.main.activity_personal_information.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class Personal_informationActivity: BaseMvpActivityNoTitle<MainContract.Presenter>(),   MainContract.View {
    var name: String = ""
    private var names: String? = null
    /**
     * Nullable because it is read through a safe call on the extras; with no extras bundle it
     * stays null.
     */
    private var sex: Int? = null
    /**
     * Preferred over sex when the sex is forwarded to the nickname editor.
     */
    var sexcount: Int? = null
    var gradeId:Int?= null
    private var id:Int?=null

    override fun createPresenter(): MainContract.Presenter {
        return MainPresenter()
    }

    override fun getLayoutId(): Int {
        // Registering here means String events reach OnMessage from layout setup until onDestroy
        // unregisters.
        EventBus.getDefault().register(this)
        return R.layout.activity_personal_information
    }

    override fun initData() {
        name = intent.extras?.getString("name").toString()
        // getInt returns 0 for a missing key, so a missing sex shows the second label and a
        // missing grade matches no branch below.
        sex = intent.extras?.getInt("sex")
        gradeId = intent.extras?.getInt("gradeid")
        id =intent.extras?.getInt("id")
        initView()
        initOnClick()
    }

    override fun initView() {
        plin_names.text = name
        if (sex == 1) {
            plin_msex.text = "男"
        } else {
            plin_msex.text = "女"
        }
        // Only the values 1 through 9 set a grade label; any other value, such as 0 from a missing
        // extra, leaves the label unchanged.
        when (gradeId) {
            1 -> {
                plin_mclass.text = "一年级"
            }
            2 -> {
                plin_mclass.text = "二年级"
            }
            3 -> {
                plin_mclass.text = "三年级"
            }
            4 -> {
                plin_mclass.text = "四年级"
            }
            5 -> {
                plin_mclass.text = "五年级"
            }
            6 -> {
                plin_mclass.text = "六年级"
            }
            7 -> {
                plin_mclass.text = "七年级"
            }
            8 -> {
                plin_mclass.text = "八年级"
            }
            9 -> {
                plin_mclass.text = "九年级"
            }
        }
    }

    /**
     * Called for every String posted on the default bus, on the main thread, so it can write to
     * the label directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnMessage(name: String) {
        // "close" only ends the screen; any other string is taken as the new name, shown and kept
        // in the name field.
        if (name == "close") {
           finish()
        }else{
            plin_names.text = name
            this.name=name

        }
    }

    override fun putselectStudent(data: PersonalcenterBean) {}

    //修改孩子信息
    override fun putUpdatainformation(get: JsonElement?) {
        ToastUtil.showToast("修改成功")
    }

    override fun putAboutLogin(error: String, errCode: Int)  {}

    override fun putRegisteredstatus(get: JsonElement) {}

    override fun AboutLogin(data: UserInfoBean) {}

    override fun onNetReConnected(isReconnect: Boolean) {}

    override fun onNetUnConnected() {}

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {}

    override fun putUpdata(error: String, errorCode: Int) {
       LoginTool.loginTimeOut(this, error, errorCode)
    }


    override fun onDestroy() {
        super.onDestroy()
        // postSticky also caches the event for subscribers that register later, but the cache is
        // cleared right after, so only subscribers already registered receive it.
        EventBus.getDefault().postSticky("回传")
        EventBus.getDefault().removeAllStickyEvents()
        EventBus.getDefault().unregister(this)
    }

    private fun initOnClick() {
        //修改名字
        val token = getSharedPreferences("token", Context.MODE_PRIVATE).getString("token","")
        plin_name.onClick {
            // The label's current text is forwarded, so a name set by OnMessage is what the editor
            // receives.
            names = plin_names.text.toString()
            val intent= Intent(this,NicknameActivity::class.java)
            val bundle=Bundle()
            Log.e("songyh", "initOnClick: "+sex+gradeId)
            bundle.putString("name",names)
            (sexcount ?: sex)?.let { bundle.putInt("sex",it) }
            gradeId?.let { bundle.putInt("gradeId",it) }
            intent.putExtras(bundle)
            startActivity(intent)
        }

        plin_back.setOnClickListener {
            finish()
            HTAutoTrackHelper.trackViewOnClick(it)
        }

        //修改性别
        plin_sex.setOnClickListener(SexClickListener(this,token))

        //修改年级
        plin_class.setOnClickListener(ClassClickListener(this,token))




    }


}
