/*
 * Turns any Throwable from a network call into a pair of a user-facing message and an integer
 * code, choosing both by the exception's type. Resource texts come from the application context
 * held by AppParamsImpl, and connection and parsing failures are logged before they are mapped.
 */
package com.garvabex.parents.net.exception

import android.accounts.NetworkErrorException
import com.example.netkit.R
import com.google.gson.JsonParseException
import com.garvabex.parents.base.AppParamsImpl
import com.garvabex.parents.base.LogUtils
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.ParseException
import java.util.NoSuchElementException
import org.json.JSONException
import retrofit2.HttpException

object ExceptionCheckUtil {

    fun exceptionCheck(e: Throwable): Pair<String, Int> {
        val context = AppParamsImpl.get().p.context()
        val errorMsg: String
        // Fallback code kept by the parsing and illegal-argument branches, which assign only a
        // message.
        var errorCode = 1003
        // Branches are tested top to bottom, so a subclass goes to the first type it matches; a
        // NumberFormatException, being an IllegalArgumentException, gets the parameter-error text.
        when (e) {
            is HttpException -> {
                errorCode = e.code()
                if (e.code() == 504) {
                    errorMsg = "当前网络异常,请检查网络设置"
                } else {
                    errorMsg = e.message ?: ""
                }
            }
            is SocketTimeoutException, is ConnectException, is UnknownHostException, is NetworkErrorException -> {
                LogUtils.e("TAG", "网络连接异常: " + e.message)
                errorMsg = context.getString(R.string.error_net_exception)
                errorCode = 1004
            }
            is JsonParseException, is JSONException, is ParseException -> {
                LogUtils.e("TAG", "数据解析异常: " + e.message)
                errorMsg = context.getString(R.string.error_data_pause_exception)
            }
            is IllegalArgumentException -> {
                errorMsg = context.getString(R.string.error_params_exception)
            }
            is NoSuchElementException -> {
                errorCode = 1005
                errorMsg = e.message ?: ""
            }
            is ApiException -> {
                // Lets the exception run its own failure handling before its code and message are
                // returned.
                e.dealFailException()
                errorCode = e.errCode
                errorMsg = e.message ?: ""
            }
            else -> {
                errorCode = 1002
                errorMsg = e.message + ""
            }
        }

        return errorMsg to errorCode
    }
}
