/*
 * Turns a BaseResponse stream into its data. transformData maps a code other than 200 to
 * ApiException and wraps data in OptionalData. request subscribes on io, delivers on the main
 * thread, and sends every failure through ExceptionCheckUtil's message and code pair.
 */
package com.garvabex.parents.rx

import com.garvabex.parents.net.bean.BaseResponse
import com.garvabex.parents.net.exception.ApiException
import com.garvabex.parents.net.exception.ExceptionCheckUtil
import com.garvabex.parents.pattern.BasePresenter
import com.garvabex.parents.pattern.RxTransform
import io.reactivex.Observable

/**
 * 成功返回的数据, 没有数据时 get() 抛 NoSuchElementException(错误码1005)
 */
class OptionalData<T>(private val data: T?) {
    fun get(): T = data ?: throw NoSuchElementException("暂无数据")
}

object DataTransformUtil {
    /**
     * 拆开服务器返回: 失败的 code 变成 ApiException
     */
    @JvmStatic
    fun <T> transformData(observable: Observable<BaseResponse<T>>): Observable<OptionalData<T>> =
        observable.map {
            if (it.code != BaseResponse.SUCCESS) throw ApiException(it.code, it.msg ?: "")
            // Wrapping lets a success with null data pass through map, since RxJava 2 does not
            // allow map to emit null.
            OptionalData(it.data)
        }
}

/**
 * Presenter 发一个请求: 数据交给 success, 任何失败经 ExceptionCheckUtil 交给 failure(msg, code)
 */
fun <V, T> BasePresenter<V>.request(source: Observable<BaseResponse<T>>, success: V.(T) -> Unit, failure: V.(String, Int) -> Unit) {
    // mView?. skips failure once the view has been detached.
    val fail: (Throwable) -> Unit = { e ->
        val (msg, code) = ExceptionCheckUtil.exceptionCheck(e)
        mView?.failure(msg, code)
    }
    // The disposable goes into the presenter, so detachView cancels the request and no callback
    // reaches a detached view.
    addDisposable(DataTransformUtil.transformData(source).compose(RxTransform.executor2main()).subscribe({
        // Null data in a successful response becomes a NoSuchElementException and reaches failure
        // like any other error.
        val data = try {
            it.get()
        } catch (e: NoSuchElementException) {
            fail(e)
            return@subscribe
        }
        mView?.success(data)
    }, { fail(it) }))
}
