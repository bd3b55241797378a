/*
 * Hooks a page implements: setup before the layout is set, the layout resource id, view setup and
 * data loading.
 */
package com.garvabex.parents.base.impl

import android.os.Bundle

/**
 * Activity的公共流程: 设置布局前的准备、布局id、初始化view和数据
 */
interface IActivity {
    fun beforeSetContentView(savedInstanceState: Bundle?)
    fun getLayoutId(): Int
    fun initView()
    fun initData()
}
