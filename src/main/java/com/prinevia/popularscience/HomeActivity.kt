/*
 * Hosts three fragment pages in a ViewPager tied to a TabLayout and uses EventBus string messages
 * to decide when the certificate page reloads. onMessage records that a refresh is needed.
 * Selecting tab 1 then posts a sticky "isRequestCertificate" event, but only on the first
 * selection or after such a flag, and clears both flags. The activity registers with the bus when
 * its layout is requested and unregisters in onDestroy.
 */
package com.prinevia.popularscience

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.pattern.BaseStateTitleActivity
import com.prinevia.popularscience.module.fragment.mycertificate_Fragment
import com.prinevia.popularscience.module.fragment.mytask_fragment
import com.prinevia.popularscience.module.fragment.personalcenter_Fragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class HomeActivity : BaseStateTitleActivity() {
    override fun beforeOnCreat() {
        super.beforeOnCreat()
        setOpenWatchdogToast(false)
    }

    override fun getLayoutId(): Int {
        // Registration happens here so the subscriber is live before initData wires up the tabs.
        // onDestroy pairs it with unregister.
        EventBus.getDefault().register(this)
        return R.layout.activity_home
    }

    override fun getTitleContent(): String {
        return ""
    }

    override fun initData() {
        var mView = ArrayList<Fragment>()
        mView.add(mytask_fragment())
        mView.add(mycertificate_Fragment())
        mView.add(personalcenter_Fragment())
        // A limit equal to the fragment count (3) keeps every page loaded, so switching tabs does
        // not recreate the fragments.
        findViewById<ViewPager>(R.id.home_viewpager).setOffscreenPageLimit(mView.size)
        findViewById<TabLayout>(R.id.home_tablayout).setupWithViewPager(findViewById(R.id.home_viewpager))
        findViewById<ViewPager>(R.id.home_viewpager).adapter =
            HomePagerAdapter(this, mView, supportFragmentManager)
        // Tab indices 0–2 follow the order in which the fragments were added above. getTabAt
        // returns null if fewer tabs exist, and the safe calls then skip that tab.
        findViewById<TabLayout>(R.id.home_tablayout).getTabAt(0)?.setText("公益课程")?.setIcon(R.drawable.mytask_bg)
        findViewById<TabLayout>(R.id.home_tablayout).getTabAt(1)?.setText("我的证书")?.setIcon(R.drawable.mycertificate_bg)
        findViewById<TabLayout>(R.id.home_tablayout).getTabAt(2)?.setText("个人中心")?.setIcon(R.drawable.personalcenter_bg)
        findViewById<TabLayout>(R.id.home_tablayout).setSelectedTabIndicator(0)
        findViewById<TabLayout>(R.id.home_tablayout).setOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }

            override fun onTabSelected(tab: TabLayout.Tab?) {
                //首次点击证书tab或需要刷新时请求证书数据
                if (tab?.position == 1 && (isFirstClickTab2 || isNeedRefreshTab2)) {
                    EventBus.getDefault().postSticky("isRequestCertificate")
                    isFirstClickTab2 = false
                    isNeedRefreshTab2 = false
                }
                HTAutoTrackHelper.trackTabLayoutSelected(this, tab);
            }
        })
    }

    var isNeedRefreshTab2 = false
    var isFirstClickTab2 = true
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(desc: String) {
        // Only these two strings set the flag. The "pageNeedRefreshNet" that this activity posts
        // itself also reaches this method but is ignored.
        if (desc == "pageNeedRefresh" || desc == "nicknamerefresh") {
            isNeedRefreshTab2 = true
        }
    }

    @SuppressLint("MissingSuperCall")
    override fun initView() {
    }

    override fun onNetUnConnected() {
    }

    override fun onNetReConnected(isReconnect: Boolean) {
        // A plain post reaches only subscribers registered at that moment. isReconnect does not
        // affect what is sent.
        EventBus.getDefault().post("pageNeedRefreshNet")
    }

    override fun onDestroy() {
        super.onDestroy()
        // This clears every sticky event on the default bus, including any pending
        // "isRequestCertificate".
        EventBus.getDefault().removeAllStickyEvents()
        EventBus.getDefault().unregister(this)
    }

}
