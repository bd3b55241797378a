/*
 * Runs the login screen: it fills the account and password fields from saved preferences, allows
 * login only after the privacy consent mark is shown, and sends the credentials to the presenter.
 * Presenter callbacks then chain together. A successful login saves the token and asks for the
 * student record, and that record either blocks the course, opens a profile-completion dialog, or
 * opens HomeActivity and finishes. A first-install flag in SharedPreferences decides whether a
 * privacy dialog with no cancel path appears at start. A "start"/"end" login status string decides
 * whether initView fetches the student record at once.
 */
package com.prinevia.popularscience.module.main

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.text.Editable
import android.text.InputFilter
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.google.gson.JsonElement
import com.garvabex.parents.base.user.LoginManager
import com.garvabex.parents.base.user.UserInfoBean
import com.garvabex.parents.base.user.UserManager
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.bean.response.PersonalcenterBean
import com.garvabex.parents.pattern.BaseMvpActivityNoTitle
import com.garvabex.parents.pattern.NetWatchdog
import com.prinevia.popularscience.HomeActivity
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.main.contract.MainContract
import com.prinevia.popularscience.module.main.presenter.MainPresenter
import com.prinevia.popularscience.module.setting.Privacy_one_Activity
import com.prinevia.popularscience.module.setting.Privacy_three_Activity
import com.prinevia.popularscience.module.setting.Privacy_two_Activity
import com.prinevia.popularscience.module.setting.adapter.ListViewAdapter
import com.prinevia.popularscience.pages.login.util.getLoginStatus
import com.prinevia.popularscience.pages.login.util.getLoginToken
import com.prinevia.popularscience.pages.login.util.getLoginUserName
import com.prinevia.popularscience.pages.login.util.isUserLogin
import com.prinevia.popularscience.pages.login.util.saveLoginUserNameAndPassword
import com.prinevia.popularscience.pages.login.util.setLoginStatus
import com.prinevia.popularscience.pages.login.util.setLoginToken
import com.prinevia.popularscience.utils.Senceutlis
import com.prinevia.popularscience.utils.onClick
import kotlinx.android.synthetic.main.activity_main.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MainActivity : BaseMvpActivityNoTitle<MainContract.Presenter>(), MainContract.View {
    override fun beforeOnCreat() {
        super.beforeOnCreat()
        //禁用掉error toast
        setOpenWatchdogToast(false)
    }


    override fun createPresenter(): MainContract.Presenter {
        return MainPresenter()

    }

    override fun initData() {

    }

    override fun getLayoutId(): Int {
        // Registration with the default EventBus happens here, and OnMessage receives events only
        // after this runs; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this)
        return R.layout.activity_main
    }


    private var flag: Boolean = true



    /**
     * Builds the first-install privacy dialog, which can only be left by exiting the process or
     * agreeing. Agreeing persists the first-install flag so the dialog is not shown on later
     * starts, and ticks the consent mark so login is enabled at once. The three link texts open
     * the privacy pages while the dialog stays open underneath.
     */
    private fun initDialog() {

        val alertDialog = AlertDialog.Builder(this).create()
        // 初始化布局界面
        var builder1 = LayoutInflater.from(this)
        var view = builder1.inflate(
            R.layout.privacy_window,
            null
        )
        alertDialog.setView(view) // 设置显示的布局

        alertDialog.setCancelable(false)//设置点击空白处不隐藏弹窗
        // A transparent window background lets the inflated layout's own shape show instead of the
        // default dialog frame.
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()


        var pm_tv1 = view.findViewById<TextView>(R.id.pw_not_in_use)
        var pm_tv2 = view.findViewById<TextView>(R.id.pw_yes)
        var py_tv2 = view.findViewById<TextView>(R.id.py_tv2)
        var py_tv3 = view.findViewById<TextView>(R.id.py_tv3)
        var py_tv4 = view.findViewById<TextView>(R.id.py_tv4)
        // System.exit ends the whole process, not only this activity.
        pm_tv1.setOnClickListener { System.exit(0) } //不使用退出
        pm_tv2.setOnClickListener {  //同意协议
            // setChecked makes main_complete visible, and main_login reads exactly that visibility
            // as the consent state.
            setFirstInstall()
            setChecked()
            alertDialog.dismiss()
        }

        py_tv2.setOnClickListener(View.OnClickListener {
            val intent =
                Intent(this@MainActivity, Privacy_one_Activity::class.java)
            startActivity(intent)
        })
        py_tv3.setOnClickListener(View.OnClickListener {
            val intent =
                Intent(this@MainActivity, Privacy_two_Activity::class.java)
            startActivity(intent)
        })
        py_tv4.setOnClickListener(View.OnClickListener {
            val intent =
                Intent(this@MainActivity, Privacy_three_Activity::class.java)
            startActivity(intent)
        })
    }

    /**
     * The registration status request is sent first, and its answer arrives later in
     * putRegisteredstatus. With a logged-in user and status "start", the saved token is used to
     * fetch the student record, which can jump straight to HomeActivity through putselectStudent.
     * Otherwise the status is reset to "start".
     */
    override fun initView() {
        mPresenter.getRegisteredstatus()
        if (isUserLogin(this) && getLoginStatus(this) == "start") {
            mPresenter.getselectStudent(getLoginToken(this))
        } else {
            setLoginStatus(this, "start")
        }
        // Account and password are read from two separate preference files, each using its own
        // file name as the key; missing values leave the fields empty.
        val preferences = getSharedPreferences("number", Context.MODE_PRIVATE)
        val preferences1 = getSharedPreferences("password", Context.MODE_PRIVATE)
        var account = preferences.getString("number", "");
        var password = preferences1.getString("password", "");
        main_account_number.setText(account)
        main_password.setText(password)
        val listview = findViewById<TextView>(R.id.main_listview)
        listview.visibility = View.GONE
        // Consent starts unticked on every launch; only the first-install dialog's agree button
        // ticks it without a tap on checkImg.
        setUnChecked()
        initOnClick()
        if (isFirstInstall()) {
            initDialog()
        }
    }

    //点击工具
    private fun initOnClick() {

        // This entry opens RegisteredActivity, and putRegisteredstatus decides whether it is
        // visible at all.
        onClick(main_remember_password_text) {
            val intent = Intent(this, RegisteredActivity::class.java)
            startActivity(intent)
        }
        // The checkbox switches the password between plain and masked text and swaps its own
        // background icon to match.
        findViewById<CheckBox>(R.id.main_select).setOnCheckedChangeListener { buttonView, isChecked ->
            if (isChecked) {
                Log.e("TAG", "值" + isChecked)
                main_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
                findViewById<CheckBox>(R.id.main_select).setBackgroundResource(R.mipmap.xianshi)
            } else {
                main_password.transformationMethod = PasswordTransformationMethod.getInstance()
                findViewById<CheckBox>(R.id.main_select).setBackgroundResource(R.mipmap.yincang)
            }
        }

        findViewById<ImageView>(R.id.checkImg).setOnClickListener {

            // The visibility of main_complete is the consent state itself; no separate boolean is
            // kept, so setChecked and setUnChecked are the only toggles.
            if (main_complete.visibility == View.GONE) {
                setChecked()
            } else {
                setUnChecked()
            }
        }
        onClick(main_login) {
            // Login goes ahead only with consent shown and both fields non-empty. Text is not
            // trimmed, so a password of only spaces counts as entered.
            if (main_complete.visibility == View.GONE) {
                ToastUtil.showToast("请您勾选用户隐私协议")
            } else {
                val name = main_account_number.text.toString()
                val password = main_password.text.toString()
                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password)) {
                    mPresenter.getLogin(name, password)
                } else {
                    ToastUtil.showToast("请输入账号或密码")
                }

            }
        }
        // Each of the three agreement links opens its page only when NetWatchdog reports a
        // connection; otherwise a toast is shown and nothing opens.
        onClick(main_user_services_agreement) {
            if (!NetWatchdog.hasNet(this)) {
                ToastUtil.showToast("当前网络异常,请检查网络设置")
            } else {
                val intent =
                    Intent(this, Privacy_one_Activity::class.java)
                startActivity(intent)
            }

        }
        onClick(main_privacy_policy) {

            if (!NetWatchdog.hasNet(this)) {
                ToastUtil.showToast("当前网络异常,请检查网络设置")
            } else {
                val intent =
                    Intent(this, Privacy_two_Activity::class.java)
                startActivity(intent)
            }


        }
        onClick(main_childrens_rivacy_olicy){
            if (!NetWatchdog.hasNet(this)) {
                ToastUtil.showToast("当前网络异常,请检查网络设置")
            } else {
                val intent =
                    Intent(this, Privacy_three_Activity::class.java)
                startActivity(intent)
            }
        }

    }

    /**
     * setUnChecked and setChecked always change the login button background and main_complete
     * together, so the look of the button follows the consent state.
     */
    fun setUnChecked() {
        findViewById<TextView>(R.id.main_login).setBackgroundResource(R.drawable.login_bg1)
        main_complete.visibility = View.GONE

    }

    fun setChecked() {
        findViewById<TextView>(R.id.main_login).setBackgroundResource(R.drawable.bg_login_tv)
        main_complete.visibility = View.VISIBLE
    }

    /**
     * An empty or null token ends with a toast, so the !! below is only reached with a non-empty
     * token. The method then stores login info, name and password, and the token, and requests the
     * student record; navigation happens in putselectStudent, not here.
     */
    override fun AboutLogin(data: UserInfoBean) {
        if (TextUtils.isEmpty(data.token)) {
            ToastUtil.showToast("登录信息为空")
            return
        }
        LoginManager.getInstance().saveLoginInfo(data.token!!, "", data)
        var account = main_account_number.text.toString()
        saveLoginUserNameAndPassword(
            this,
            account,
            data.name,
            main_password.text.toString()
        )
        setLoginToken(this, data.token)
        mPresenter.getselectStudent(getLoginToken(this))

        Senceutlis.btc_mobile_wisdom_class_login_success("student","account",UserManager.getInstance().userId);
    }


    //修改个人信息
    override fun putUpdatainformation(get: JsonElement?) {
        // Reached after the profile dialog's update succeeds. Status "end" means the next initView
        // does not fetch the student record automatically and resets the status to "start"
        // instead.
        setLoginStatus(this, "end")
        startActivity(Intent(this, HomeActivity::class.java))
        finish()
    }

    override fun putUpdata(error: String, errorCode: Int) {
        ToastUtil.showToast(error)
    }

    /**
     * Three cases are checked in order. If courseVersion renders exactly as "1", the token is
     * cleared and the user stays here with a toast. If enable is 0, the profile-completion dialog
     * opens. Otherwise the status becomes "end", HomeActivity starts and this screen finishes.
     */
    override fun putselectStudent(data: PersonalcenterBean) {
        if (data.courseVersion.toString()=="1"){
            setLoginToken(this, "")
            ToastUtil.showToast("该课程不支持移动端")
        }else if (data.enable == 0) {
            initLoginDialog()
        } else {

            setLoginStatus(this, "end")
            startActivity(Intent(this, HomeActivity::class.java))
            finish()
        }

    }

    override fun putRegisteredstatus(get: JsonElement) {
        val statusCode = get.asInt
        // Code 1 shows the registration entry and 2 hides it; any other value leaves its current
        // visibility unchanged.
        if (statusCode == 1) {
            main_remember_password_text.visibility = View.VISIBLE
        } else if (statusCode == 2) {

            main_remember_password_text.visibility = View.GONE
        }

    }


    override fun putAboutLogin(error: String, errCode: Int) {
        // Clearing the token on a failed login keeps a stale token from being reused by the next
        // getselectStudent call.
        setLoginToken(this, "")
        ToastUtil.showToast(error)
    }

    //登录 首次登录完善信息
    private fun initLoginDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        // 初始化布局界面
        var builder1 = LayoutInflater.from(this)
        var view = builder1.inflate(
            R.layout.personal_information_window,
            null
        )
        alertDialog.setView(view) // 设置显示的布局

        alertDialog.setCancelable(false)//设置点击空白处不隐藏弹窗
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
        val sure = view.findViewById<TextView>(R.id.save_changes)//保存修改
        val pin_gener_llt_boy =
            view.findViewById<LinearLayout>(R.id.pi_llt_boy) //男
        val pin_gener_llt_girl =
            view.findViewById<LinearLayout>(R.id.pi_llt_girl)  //女
        val ivMale = view.findViewById<ImageView>(R.id.iv_boy) //男被选中
        val ivFemale = view.findViewById<ImageView>(R.id.iv_girl) //女被选中
        val boy = view.findViewById<TextView>(R.id.boy)//男
        val girl = view.findViewById<TextView>(R.id.girl)//女
        val name = view.findViewById<EditText>(R.id.pi_name)  //名字
        val listView = view.findViewById<ListView>(R.id.pi_listview)  //列表
        val select = view.findViewById<CheckBox>(R.id.pi_cb1)  //选择年级
        // This local flag shadows the class field, and the grade dropdown uses only the local one.
        var flag = true//true 代表关闭状态  false 代表展开
        name.setText(getLoginUserName(this))

        /*
         *  输入框监听
         * */
        // 过滤表情等符号字符
        val inputFilter = object : InputFilter {
            override fun filter(
                source: CharSequence,
                start: Int,
                end: Int,
                dest: Spanned,
                dstart: Int,
                dend: Int
            ): CharSequence? {
                // If any character in the inserted range is a surrogate or an OTHER_SYMBOL, the
                // whole insertion is dropped by returning ""; returning null keeps the input as
                // typed. Pasting "ab" followed by an emoji inserts nothing, because the emoji's
                // surrogate pair lies in the range.
                for (index in start until end) {
                    val type = Character.getType(source[index])
                    if (type == Character.SURROGATE.toInt() || type == Character.OTHER_SYMBOL.toInt()) {
                        return ""
                    }
                }
                return null
            }
        }
        // The 17-character cap matches the upper bound that the save button checks.
        name.filters = arrayOf(inputFilter, InputFilter.LengthFilter(17))
        name.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            // 去掉输入的空格
            override fun afterTextChanged(s: Editable?) {
                val text = s.toString()
                // setText triggers afterTextChanged again, but that second pass finds no space and
                // stops; the cursor is then moved to the end.
                if (text.contains(" ")) {
                    name.setText(text.replace(" ", ""))
                    name.setSelection(name.text.length)
                }
            }
        })
        // The save button is hidden while the grade list is open, so saving can't happen in the
        // middle of a choice.
        select.setOnClickListener {
            if (flag) {
                listView.visibility = View.VISIBLE
                sure.visibility = View.GONE
            } else {
                listView.visibility = View.GONE
                sure.visibility = View.VISIBLE
            }
            flag = !flag
        }

        //数据适配器
        var title = ArrayList<String>()
        title.add("一年级")
        title.add("二年级")
        title.add("三年级")
        title.add("四年级")
        title.add("五年级")
        title.add("六年级")
        title.add("七年级")
        title.add("八年级")
        title.add("九年级")
        // The index is zero-based and is sent as position + 1, so the first entry (index 0) sends
        // 1 and the ninth (index 8) sends 9.
        var position = 0//listview 中选中的位置
        var adapter = ListViewAdapter(title, this)
        listView.adapter = adapter

        //listview 中的条目点击
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, index, _ ->
            select.text = title[index]
            position = index
            listView.visibility = View.GONE
            sure.visibility = View.VISIBLE
            flag = true
        }

        // boyFlag starts true, so gender code 1 is sent if neither gender row is tapped.
        var boyFlag = true //true 代表当前选中的是男 false 代表当前选中的是女
        var girlFlag = false //ture 代表当前选中的是女 false 代表当前选中的是男
        pin_gener_llt_boy.setOnClickListener {
            pin_gener_llt_boy.setBackgroundResource(R.drawable.persan_infra_select_bg)
            pin_gener_llt_girl.setBackgroundResource(R.drawable.persan_infra_normal_bg)
            ivMale.setBackgroundResource(R.drawable.bg_sx_18dp)
            ivFemale.setBackgroundResource(R.drawable.bg_kd_18)
            boy.setTextColor(Color.BLACK)
            girl.setTextColor(Color.parseColor("#999999"))
            boyFlag = true
            girlFlag = false
        }
        pin_gener_llt_girl.setOnClickListener {
            pin_gener_llt_girl.setBackgroundResource(R.drawable.persan_infra_select_bg)
            pin_gener_llt_boy.setBackgroundResource(R.drawable.persan_infra_normal_bg)
            ivFemale.setBackgroundResource(R.drawable.bg_sx_18dp)
            ivMale.setBackgroundResource(R.drawable.bg_kd_18)
            boy.setTextColor(Color.parseColor("#999999"))
            girl.setTextColor(Color.BLACK)
            boyFlag = false
            girlFlag = true
        }
        // Checks run in order: empty name, grade still showing the "请选择年级" placeholder, then
        // length 2 to 17. A one-letter name such as "A" fails on length. Gender is sent as 1 for
        // boyFlag and 2 otherwise, and the dialog closes right after the request, before any
        // result arrives.
        sure.setOnClickListener {
            val string = name.text.toString()
            val grade = select.text.toString()
            if (TextUtils.isEmpty(string)) {
                ToastUtil.showToast("请输入您的姓名")
                return@setOnClickListener
            } else if (grade == "请选择年级") {
                ToastUtil.showToast("年级不能为空！！！")
                return@setOnClickListener
            } else if (!(string.length >= 2 && string.length <= 17)) {
                ToastUtil.showToast("名字长度为2-17个字")
                return@setOnClickListener
            }else {
                if (boyFlag) {//默认男
                    mPresenter!!.getUpdatainformation(UserManager.getInstance().userId, string, 1, position + 1, getLoginToken(this))
                    alertDialog.dismiss()
                } else {         //代表女
                    mPresenter!!.getUpdatainformation(UserManager.getInstance().userId, string, 2, position + 1, getLoginToken(this))
                    alertDialog.dismiss()
                }
            }
        }
    }

    /**
     * commit writes the flag synchronously, so it is stored before the dialog closes;
     * isFirstInstall is true while the value is missing or "0".
     */
    fun setFirstInstall() {
        var preferences = getSharedPreferences("isFirstInstall", Context.MODE_PRIVATE)
        var editor = preferences.edit();
        editor.putString("isFirstInstall", "1")
        editor.commit()
    }

    fun isFirstInstall(): Boolean {
        var preferences = getSharedPreferences("isFirstInstall", Context.MODE_PRIVATE)
        return preferences.getString("isFirstInstall", "0") == "0"
    }

    override fun onDestroy() {
        super.onDestroy()
        // removeAllStickyEvents clears every sticky event on the default bus, not only those this
        // activity used.
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Delivered on the main thread; any String posted to the default bus arrives here, but only
     * "closeLogin" finishes the activity.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnMessage(close: String) {
        if (close.equals("closeLogin")) {
            finish();
        }

    }

    /**
     * The network error, reconnect and disconnect callbacks take no action on this screen.
     */
    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {

    }

    override fun onNetReConnected(isReconnect: Boolean) {

    }

    override fun onNetUnConnected() {

    }

}
