// Stand-in for com.youth.banner.listener.OnBannerClickListener (youth5201314 Banner library, not served here).
package com.youth.banner.listener

interface OnBannerClickListener {
    fun OnBannerClick(position: Int)
}
