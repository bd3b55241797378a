/*
 * Activity base that owns one presenter. It is created and attached before super.onCreate and
 * detached in onDestroy before super.onDestroy.
 */
package com.garvabex.parents.pattern

import android.os.Bundle

/**
 * 没有标题栏的MVP Activity
 */
abstract class BaseMvpActivityNoTitle<P : IBasePresenter> : BaseStateActivity() {
    lateinit var mPresenter: P

    abstract fun createPresenter(): P

    abstract fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String)

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在super.onCreate之前创建, initView和initData里就能用
        mPresenter = createPresenter()
        mPresenter.attachView(this)
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        // detachView disposes pending subscriptions and drops the view, so late responses no
        // longer reach this destroyed activity.
        mPresenter.detachView()
        super.onDestroy()
    }
}
