package com.garvabex.parents.net.bean

/**
 * 服务器返回的外层: code 为 SUCCESS 时 data 有效, 否则 msg 是错误信息
 */
class BaseResponse<T>(var code: Int = 0, var msg: String? = null, var data: T? = null) {
    companion object {
        const val SUCCESS = 200
    }
}
