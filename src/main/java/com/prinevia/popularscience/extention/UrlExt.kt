/*
 * A single helper that turns a scheme-less address into a full URL.
 */
package com.prinevia.popularscience.extention

/**
 * 补全播放地址的协议头：“//...” 补 “http:”，没有协议头的补 “https://”。
 */
fun checkScheme(url: String): String {
    if (url.startsWith("//")) return "http:$url"
    if (url.contains("://")) return url
    return "https://$url"
}
