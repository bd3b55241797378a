/*
 * Feeds a fixed list of fragments to a FragmentPagerAdapter, one page per list entry.
 */
package com.prinevia.popularscience

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * 首页三个tab（公益课程、我的证书、个人中心）的页面适配器
 */
class HomePagerAdapter(
    val activity: Activity,
    private val fragments: List<Fragment>,
    fragmentManager: FragmentManager
) : FragmentPagerAdapter(fragmentManager) {

    /**
     * FragmentPagerAdapter calls this only when no fragment exists yet for the position, and
     * reuses the one it added after that.
     */
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
