/*
 * Attach and detach calls a page makes on its presenter; the view can be of any type.
 */
package com.garvabex.parents.pattern

interface IBasePresenter {
    fun attachView(view: Any)
    fun detachView()
}
