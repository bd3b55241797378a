// Stand-in for com.youth.banner.Banner (youth5201314 Banner library, not served here): a plain view
// group whose click reports the shown position (always 0: no pages are set) to the click listener.
package com.youth.banner

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.youth.banner.listener.OnBannerClickListener

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    var currentItem = 0

    fun setOnBannerClickListener(listener: OnBannerClickListener): Banner {
        setOnClickListener { listener.OnBannerClick(currentItem) }
        return this
    }
}
