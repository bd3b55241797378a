/*
 * Shows the signed-in user's profile and opens the settings screens from it. initData reads a
 * token from the "token" shared preferences and asks the presenter for the profile. The presenter
 * answers through putPersonalcenter, which caches name, id, sex and gradeId and fills two text
 * views, or through putPersonalcenterError. The click handlers read those cached fields when they
 * build their intents, so they send less data until the profile has arrived. The fragment
 * subscribes to EventBus while it lives, and String events either finish the host activity or
 * reload the profile.
 */
package com.prinevia.popularscience.module.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.base.user.UserManager
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.BaseMvpFragment
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.setting.Aboutus_Activity
import com.prinevia.popularscience.module.setting.Feedback_Activity
import com.prinevia.popularscience.module.setting.LogoutActivity
import com.prinevia.popularscience.module.setting.Personal_informationActivity
import com.prinevia.popularscience.module.setting.contract.PersonalcenterContract
import com.prinevia.popularscience.module.setting.presenter.PersonalcenterPresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.module.setting.ChangePassword_Activity
import com.prinevia.popularscience.utils.Senceutlis
import com.prinevia.popularscience.utils.onClick

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class personalcenter_Fragment : BaseMvpFragment<PersonalcenterContract.Presenter>(), PersonalcenterContract.View {

    /**
     * Filled by initData; a null here means no profile request has been made.
     */
    private var token: String? = null
    /**
     * Set only in putPersonalcenter; the click handlers read these four as they are at click time.
     */
    private var name: String? = null
    private var id: Int? =null
    private var sex:Int?=null
    private var gradeId:Int?=null
    private var descs:String?=null


    override fun getLayoutId(): Int {
        // Registration happens here and the matching unregister is in onDestroy; String events
        // reach OnMessage between the two.
        EventBus.getDefault().register(this)
        return R.layout.fragment_personalcenter
    }
    override fun initData() {
        val sharedPreferences = activity?.getSharedPreferences("token", Context.MODE_PRIVATE)
        token = sharedPreferences?.getString("token","")
        // The request goes out only when the activity was attached and preferences could be read;
        // otherwise token stays null.
        token?.let { mPresenter.getPersonalcenter(it) }
        initOnClick()
    }

    private fun initOnClick() {
        requireView().findViewById<LinearLayout>(R.id.plt_llt_one)?.onClick {
            val intent = Intent(activity, Personal_informationActivity::class.java)
            val bundle = Bundle()
            bundle.putString("name", name)
            // sex and gradeId are added only once the profile has loaded; before that the
            // receiving activity finds no such keys.
            sex?.let { bundle.putInt("sex",it) }
            gradeId?.let { bundle.putInt("gradeid",it) }
            // id is set only in putPersonalcenter; before the profile has loaded it is left out too.
            id?.let { bundle.putInt("id",it) }
            intent.putExtras(bundle)
            // Reports the click with the current user id from UserManager before the screen opens.
            Senceutlis.btc_mobile_wisdom_personal_btn(UserManager.getInstance().userId)
            startActivity(intent)
        }
        requireView().findViewById<TextView>(R.id.plt_out)?.onClick {
            val dialog = AlertDialog.Builder(context).create()
            val inflater = LayoutInflater.from(context)
            // Inflated without a parent because the dialog takes the view through setView.
            val view = inflater.inflate(R.layout.out_window, null)
            dialog?.setView(view)
            //设定dialog不能被取消
            dialog?.setCancelable(false)
            val window = dialog?.window
            // A transparent window background lets the inflated layout draw its own frame.
            window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog?.show()
            // The buttons are looked up in the inflated view, not the fragment's view.
            val cancel = view.findViewById<TextView>(R.id.out_cancel)
            val confirm = view.findViewById<TextView>(R.id.out_confirm)
            cancel.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.dismiss()
                }
            })
            confirm.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    dialog?.let { it.dismiss() }
                    val sharedPreferences = activity?.getSharedPreferences("token", Context.MODE_PRIVATE)
                    // commit writes synchronously, so every key in the "token" file is gone before
                    // MainActivity starts.
                    sharedPreferences?.edit()?.clear()?.commit()
                    val intent = Intent(activity, MainActivity::class.java)
                    val bundle = Bundle()
                    bundle.putString("desc", "desc")
                    intent.putExtras(bundle)
                    startActivity(intent)
                    // Finishing the host activity after starting MainActivity keeps the back
                    // button from returning to this screen.
                    activity?.finish()
                    // Click tracking is called here by hand because these buttons use plain
                    // listeners, not onClick.
                    HTAutoTrackHelper.trackViewOnClick(v)
                }
            })
        }
        requireView().findViewById<LinearLayout>(R.id.plt_llt_five)?.onClick {
            val intent = Intent(activity, Aboutus_Activity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.plt_llt_two)?.onClick {
            val intent = Intent(activity, ChangePassword_Activity::class.java)
            val bundle = Bundle()
            // With no loaded profile the intent carries no "id" extra.
            id?.let { bundle.putInt("id",it) }
            intent.putExtras(bundle)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.plt_llt_three)?.onClick {
            val intent = Intent(activity, LogoutActivity::class.java)
            startActivity(intent)
        }
        requireView().findViewById<LinearLayout>(R.id.plt_llt_four).onClick {
            val intent = Intent(activity, Feedback_Activity::class.java)
            val bundle = Bundle()
            id?.let { bundle.putInt("id",it) }
            intent.putExtras(bundle)
            startActivity(intent)
        }
    }

    override fun createPresenter(): PersonalcenterContract.Presenter {
       return  PersonalcenterPresenter()
    }

    override fun isLazyLoad(): Boolean {
        return super.isLazyLoad();
    }
    override fun initView(layout: View?, savedInstanceState: Bundle?) {
    }

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {
    }
    /**
     * Cached values replace earlier ones on every reload, which OnMessage can trigger.
     */
    override fun putPersonalcenter(data: PersonalcenterBean) {
         name = data.name
         id = data.id
         sex = data.sex
        gradeId = data.gradeId


         requireView().findViewById<TextView>(R.id.plt_name)?.let { it.text = name }
        // The account line shows userName, which is not cached, so only the name is kept for later
        // screens.
        requireView().findViewById<TextView>(R.id.plt_id)?.let { it.text = "当前登录账号:${data.userName}" }

    }

    override fun putPersonalcenterError(error: String, errorCode: Int) {
        // Error text and code go to LoginTool together with the host activity; nothing happens if
        // the fragment is detached.
        activity?.let { it1 -> LoginTool.loginTimeOut(it1, error, errorCode) }

    }
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs on the main thread, so the activity and presenter calls below are safe from any posting
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnMessage(desc: String) {
        // Any String posted on the bus arrives here: "close" finishes the host activity, and every
        // other value reloads the profile with the token read in initData.
        if (desc == "close") {
            activity?.finish()
        } else {
            token?.let { mPresenter.getPersonalcenter(it) }

        }
    }
}
