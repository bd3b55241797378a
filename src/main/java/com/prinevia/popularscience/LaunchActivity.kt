/*
 * Splash screen that routes the user onward. On a first install it shows a privacy consent dialog
 * that cannot be cancelled. After consent, or on any later launch, it starts the IDE upgrade check
 * and waits 2 s before opening HomeActivity or MainActivity. A "0"/"1" string stored in the
 * "isFirstInstall" SharedPreferences file decides whether the dialog shows.
 */
package com.prinevia.popularscience

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.base.user.PreferenceHelper
import com.garvabex.parents.common.util.ToastUtil
import com.prinevia.popularscience.dialog.ProtocolDialog
import com.prinevia.popularscience.module.main.MainActivity
import com.prinevia.popularscience.module.setting.Privacy_one_Activity
import com.prinevia.popularscience.module.setting.Privacy_three_Activity
import com.prinevia.popularscience.module.setting.Privacy_two_Activity
import com.prinevia.popularscience.pages.login.util.getLoginStatus
import com.prinevia.popularscience.pages.login.util.isUserLogin
import com.prinevia.popularscience.upgrade.IDEUpgradeService

class LaunchActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        // Returns true until setFirstInstall has stored "1", so the dialog appears on every launch
        // until the user accepts it.
        if (isFirstInstall()){
            initDialog()
        }else{
           getPermissions()
        }
    }

    private fun getUserProtocol() {
        var showUserProtocol by PreferenceHelper("show_user_protocol", true)
        Log.d("LunchActivity===", showUserProtocol.toString())
        if (showUserProtocol) {
            ProtocolDialog(this) {
                showUserProtocol = false
                getPermissions()
            }.show()
        } else {
            getPermissions()
        }
    }

    private fun getPermissions() {
        IDEUpgradeService.check(this)
        // The 2000 ms delay is posted on the decor view with the same Runnable instance that
        // onDestroy removes.
        window.decorView.postDelayed(enterMainRunnable, 2000)

    }

    /**
     * Kept as a field because removeCallbacks matches by instance. A new lambda would not cancel
     * the posted one.
     */
    var enterMainRunnable: Runnable = Runnable { enterMain() }

    override fun onDestroy() {
        // If the activity is destroyed within the 2 s, the pending navigation is dropped and
        // nothing is started from a dead activity.
        window.decorView.removeCallbacks(enterMainRunnable)
        super.onDestroy()
    }

    private fun enterMain() {
            // HomeActivity needs both a logged-in user and a login status of exactly "end". A
            // logged-in user with any other status goes to MainActivity.
            if (isUserLogin(this)&&getLoginStatus(this)=="end") {
                startActivity(Intent(this, HomeActivity::class.java))
            }else{
                startActivity(Intent(this, MainActivity::class.java))
            }
        // Finishing removes the splash from the back stack, so pressing back on the next screen
        // does not return here.
        finish()
    }

    private fun initDialog() {
        val alertDialog = AlertDialog.Builder(this).create()
        val inflater = LayoutInflater.from(this)
        val inflate = inflater.inflate(R.layout.privacy_window, null)
        alertDialog?.setView(inflate)
        // Back presses and outside taps do not close the dialog. Only the accept button dismisses
        // it.
        alertDialog?.setCancelable(false)
        alertDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog?.show()

        var notInUse : TextView=inflate.findViewById(R.id.pw_not_in_use)
        var use: TextView=inflate.findViewById(R.id.pw_yes)
        var mTv2 = inflate.findViewById<TextView>(R.id.py_tv2)
        var mTv3 = inflate.findViewById<TextView>(R.id.py_tv3)
        var mTv4 = inflate.findViewById<TextView>(R.id.py_tv4)
        // Declining only shows a toast. The dialog stays open and no navigation is scheduled.
        notInUse.setOnClickListener {
            ToastUtil.showToast("您需要同意后才可以继续使用示例公司提供的服务")
            HTAutoTrackHelper.trackViewOnClick(it)
        }
        use.setOnClickListener {
            // The flag is stored before navigation is scheduled, so a relaunch after acceptance
            // skips the dialog.
            setFirstInstall()
            getPermissions()
            alertDialog?.dismiss()
            HTAutoTrackHelper.trackViewOnClick(it)
        }

        // Each link opens a policy page on top while the dialog stays open, so the user returns to
        // it.
        mTv2.setOnClickListener {
            val mIntent = Intent(this,Privacy_one_Activity::class.java)
            startActivity(mIntent)
            HTAutoTrackHelper.trackViewOnClick(it)
        }

        mTv3.setOnClickListener {
            val mIntent = Intent(this,Privacy_two_Activity::class.java)
            startActivity(mIntent)
            HTAutoTrackHelper.trackViewOnClick(it)
        }
        mTv4.setOnClickListener {
            val mIntent = Intent(this,Privacy_three_Activity::class.java)
            startActivity(mIntent)
            HTAutoTrackHelper.trackViewOnClick(it)
        }
    }

    fun setFirstInstall() {
        val preferences: SharedPreferences = getSharedPreferences("isFirstInstall", Context.MODE_PRIVATE)
        val edit: SharedPreferences.Editor = preferences.edit()
        edit.putString("isFirstInstall", "1")
        // commit writes synchronously, so the flag is saved before getPermissions runs.
        edit.commit()
    }

    fun isFirstInstall():Boolean {
        val preferences: SharedPreferences = getSharedPreferences("isFirstInstall", Context.MODE_PRIVATE)
        // A missing key falls back to "0", so a fresh install or cleared data counts as first. Any
        // other stored value counts as already installed.
        val isFirst = preferences.getString("isFirstInstall", "0");
        if (isFirst == "0") return true else return false
    }
}
