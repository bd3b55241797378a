/*
 * Holds the attached view and a CompositeDisposable of this presenter's subscriptions. detachView
 * disposes those subscriptions and drops the view.
 */
package com.garvabex.parents.pattern

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/**
 * Presenter基类: 持有View, 页面销毁时取消所有请求
 */
open class BasePresenter<V> : IBasePresenter {
    var mView: V? = null
    private val disposables = CompositeDisposable()

    @Suppress("UNCHECKED_CAST")
    override fun attachView(view: Any) {
        // The cast is unchecked, so a view of the wrong type fails only where mView is later used
        // as V.
        mView = view as V
    }

    fun addDisposable(d: Disposable) {
        disposables.add(d)
    }

    override fun detachView() {
        // clear() disposes the held subscriptions but keeps the container usable, so the presenter
        // can be attached again.
        disposables.clear()
        mView = null
    }
}
