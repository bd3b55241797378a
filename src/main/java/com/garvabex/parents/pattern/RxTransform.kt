/*
 * Shared transformer that subscribes an Observable on the io scheduler and delivers its results on
 * the Android main thread.
 */
package com.garvabex.parents.pattern

import io.reactivex.ObservableTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object RxTransform {
    /**
     * io线程执行, 主线程回调
     */
    @JvmStatic
    fun <T> executor2main(): ObservableTransformer<T, T> = ObservableTransformer {
        // observeOn covers onNext, onError and onComplete, so both success and failure callbacks
        // run on the main thread.
        it.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
    }
}
