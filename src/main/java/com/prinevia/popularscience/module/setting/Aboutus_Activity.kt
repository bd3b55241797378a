/*
 * Builds the About screen: it shows the app version name joined with the stored h5_version value
 * and the device's Android release. It also wires three links and a back button. Each link opens
 * its own activity only when NetWatchdog reports a network, and otherwise shows a toast and stays
 * here.
 */
package com.prinevia.popularscience.module.setting

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.garvabex.parents.base.user.PreferenceHelper
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.pattern.NetWatchdog
import com.prinevia.popularscience.R
import com.prinevia.popularscience.utils.onClick
import kotlinx.android.synthetic.main.activity_aboutus.*

class Aboutus_Activity : AppCompatActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_aboutus)
    initOnClick()
  }

private fun initOnClick(){

  // Delegated property backed by preferences under "h5_version", defaulting to an empty string
  // when nothing is stored.
  var h5Version by PreferenceHelper("h5_version", "")

  var version_name = packageManager.getPackageInfo(packageName, 0).versionName// 获取应用版本号
  // For example, versionName "2.1" and h5Version "a3" give "2.1(IDEA3)". An empty h5Version gives
  // "2.1(IDE)".
  aboutus_tv2.text = version_name + "(IDE" + h5Version.toUpperCase() +")"

  aboutus_tv5.text = Build.VERSION.RELEASE

  aboutus_user_services_agreement.onClick {
    // The same network guard repeats for all three links. Returning from the lambda leaves the
    // user on this screen with only the toast.
    if (!NetWatchdog.hasNet(this)) {
      ToastUtil.showToast("当前网络异常,请检查网络设置")
      return@onClick
    } else {
      val intent = Intent(this, Privacy_one_Activity::class.java)
      startActivity(intent)
    }
  }

  aboutus_privacy_policy.onClick {
    if (!NetWatchdog.hasNet(this)) {
      ToastUtil.showToast("当前网络异常,请检查网络设置")
      return@onClick
    } else {
      val intent = Intent(this, Privacy_two_Activity::class.java)
      startActivity(intent)
    }
  }

  aboutus_childrens_rivacy_olicy.onClick {
    if (!NetWatchdog.hasNet(this)) {
      ToastUtil.showToast("当前网络异常,请检查网络设置")
      return@onClick
    } else {
      val intent = Intent(this, Privacy_three_Activity::class.java)
      startActivity(intent)
    }
  }

  // Finishing pops back to whatever screen launched this one.
  aboutus_back.setOnClickListener {
    finish()
  }

}
}
