/*
 * Screen base that wraps each subclass layout in a LoadStateLayout and switches it between
 * numbered states. After BaseActivity's onCreate inflates base_content_layout, the state view is
 * initialised with getLayoutId() and set to state 1 or 2 according to isDefaultLoading. Then
 * initView and initData run. Losing the network moves the view to state 3, whose retry reloads
 * data only when a connection exists; reconnecting returns it to state 2 and reloads.
 */
package com.garvabex.parents.pattern

import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import com.garvabex.parents.base.impl.IActivity
import com.garvabex.parents.common.util.ToastUtil

/**
 * 功能简述:带有网络状态的Activity
 *
 */
abstract class BaseStateActivity : BaseActivity(), IActivity {
    /**
     * Looked up inside the first child of the content view, so it must be read only after
     * setContentView in BaseActivity.onCreate has run.
     */
    val stateControlView: LoadStateLayout by lazy {
        ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)!!.findViewById<View>(
            R.id.loading_layout_id
        ) as LoadStateLayout)
    }

    override fun getContentViewLayoutId(): Int {
        return R.layout.base_content_layout
    }

    override fun beforeOnCreat() {
    }

    /**
     * 开关网络变化的toast; 换了JVM名字, 避免和openWatchdogToast的setter重名
     */
    @JvmName("switchWatchdogToast")
    fun setOpenWatchdogToast(open: Boolean) {
        openWatchdogToast = open
    }

    open fun initStateView() {
        stateControlView
            .initStateView(getLayoutId())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initStateView()
        if (isDefaultLoading()) {
            setViewState(1)
        } else {
            setViewState(2)
        }
        initView()
        initData()
    }

    /**
     * 在onCreateView之前如果想进行界面状态的控制必须重写该方法
     * 默认不显示loading界面
     *
     * @return 否显示loadingView动画
     */
    open fun isDefaultLoading(): Boolean {
        return false
    }

    /**
     * 设置界面显示状态
     *
     * @param state
     * @see LoadStateLayout
     */
    fun setViewState(state: Int) {
        if (stateControlView != null) {
            when (state) {
                1 -> stateControlView!!.refreshView(1)
                2 -> stateControlView!!.refreshView(2)
                // State 3 is the only one given a retry action: it shows the network toast when
                // offline and otherwise reruns initData.
                3 -> stateControlView!!.refreshView(3) {
                    if (!NetWatchdog.hasNet(this)) {
                        ToastUtil.showToast("当前网络异常,请检查网络设置")
                    } else {
                        initData()
                    }
                }
                4 -> stateControlView!!.refreshView(4)
                5 -> stateControlView!!.refreshView(5)
                else -> Log.d("state", "state error")
            }
        } else {
            Log.d("state", "state  is null ")
        }
    }

    override fun onNetUnConnected() {
        stateControlView!!.refreshView(3)
    }

    override fun onNetReConnected(isReconnect: Boolean) {
        // Reloads unconditionally; BaseActivity calls this only when isReconnect is true.
        stateControlView!!.refreshView(2)
        initData()
    }

    override fun onWifiTo4G() {

    }

    override fun on4GToWifi() {

    }


}
