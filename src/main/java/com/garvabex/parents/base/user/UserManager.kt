/*
 * Lazily created singleton whose userId, token and ideVersion are PreferenceHelper delegates. Each
 * get or set goes straight to SharedPreferences under the keys user_id, user_token and
 * ide_version.
 */
package com.garvabex.parents.base.user

/**
 * 当前用户, 数据保存在SharedPreferences里
 */
class UserManager private constructor() {
    var userId: Int by PreferenceHelper("user_id", 0)
    var token: String by PreferenceHelper("user_token", "")
    private var ideVersion: String by PreferenceHelper("ide_version", "")

    fun setIDEVersion(version: String) {
        ideVersion = version
    }

    companion object {
        private val holder by lazy { UserManager() }

        fun getInstance(): UserManager = holder
    }
}
