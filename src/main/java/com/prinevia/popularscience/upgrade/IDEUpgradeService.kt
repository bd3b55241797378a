/*
 * Checks a server-reported H5 resource version against the locally stored one and, when they
 * differ, downloads the new package through IDEUpdateManager while relaying start, progress,
 * success, failure and cancel events. All state sits in the companion: the cached version bean, a
 * running flag, the persisted version and one set of callbacks, so only one set of listeners is
 * live at a time. check picks either no-op callbacks for a silent check or callbacks that drive an
 * IDEUpgradeWidget, then launch either reuses the cached bean or starts this service to fetch it.
 * onHandleIntent stores the fetched bean and calls download, whose listener posts each event to
 * the main-looper handler and records the new version on success.
 */
package com.prinevia.popularscience.upgrade

import android.app.Activity
import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import com.garvabex.data_track.aspect.HTAutoTrackHelper
import com.garvabex.parents.base.user.PreferenceHelper
import com.garvabex.parents.net.RetrofitManager
import com.garvabex.parents.net.bean.response.H5VersionBean
import com.garvabex.parents.pattern.RxTransform
import com.garvabex.parents.rx.DataTransformUtil
import io.reactivex.functions.Consumer

class IDEUpgradeService(name: String) : IntentService(name) {
    companion object {
        val TAG = "UpgradeService"

        /**
         * Every listener callback is posted through this main-looper handler, so callers receive
         * events on the main thread.
         */
        var mHandler: Handler = Handler(Looper.getMainLooper())

        private val h5VersionDelegate = PreferenceHelper("h5_version", "")

        //h5版本
        var h5VersionBean: H5VersionBean? = null

        //是否有下载任务
        var isRunning: Boolean = false

        /**
         * The version of the last successful download, read and written through the
         * PreferenceHelper delegate under the key "h5_version".
         */
        var h5Version by h5VersionDelegate

        var mSuccess: (H5VersionBean) -> Unit = {}

        var mFailed: (Int, H5VersionBean) -> Unit = { _, _ -> }


        var mProgress: (Int) -> Unit = {}

        var mStart: (H5VersionBean) -> Unit = {}

        var mCanceled: () -> Unit = {}


        var ideUpgradeWidget: IDEUpgradeWidget? = null


        fun download() {
            // Requires h5VersionBean to be set, since it is dereferenced with !!; the target file
            // is named after the package MD5 plus ".zip".
            IDEUpdateManager.getInstance().download(h5VersionBean!!.url, "${h5VersionBean!!.fileMd5}.zip", h5VersionBean, object : IDEUpdateManager.DownloadListener {
                override fun onDownloading(progress: Int) {
                    Log.d(TAG, "onDownloading ${progress}")
                    // The flag turns true only once a progress report arrives and turns false
                    // again on failure or success; launch and silent checks read it.
                    isRunning = true
                    mHandler.post {
                        mProgress(progress)
                    }
                }

                override fun onDownloadFailed(ideVersionBean: H5VersionBean?, reasonType: Int, isCanceled: Boolean) {
                    Log.d(TAG, "onDownloadFailed $reasonType")
                    isRunning = false
                    // A failure that reports a null bean posts no callback at all.
                    ideVersionBean?.apply {
                        mHandler.post {
                            mFailed(reasonType, ideVersionBean)
                        }
                    }

                }

                override fun onDownloadSuccess(h5VersionBean: H5VersionBean?) {
                    Log.d(TAG, "onDownloadSuccess ")
                    isRunning = false
                    h5VersionBean?.apply {
                        // Storing appVersion makes later checks treat this version as current and
                        // end with mCanceled instead of downloading again.
                        h5Version = h5VersionBean.appVersion
                        mHandler.post {
                            mSuccess(h5VersionBean)
                        }
                    }

                }
            })
        }

        private fun launch(context: Context, success: (H5VersionBean) -> Unit = {},
                           failed: (Int, H5VersionBean) -> Unit = { _, _ -> },
                           progress: (Int) -> Unit = {},
                           start: (H5VersionBean) -> Unit = {},
                           canceled: () -> Unit = {}) {

            // The callbacks live in the companion, so each launch replaces those of any earlier
            // caller. A silent check does not launch while a download is running (see check).
            mSuccess = success
            mFailed = failed
            mProgress = progress
            mStart = start
            mCanceled = canceled


            // A cached bean is reused only when it carries both an MD5 and a URL; otherwise the
            // version is fetched through the service.
            if (h5VersionBean != null && !TextUtils.isEmpty(h5VersionBean!!.fileMd5)
                    && !TextUtils.isEmpty(h5VersionBean!!.url)) {
                // For example, a bean with appVersion "2.1" against a stored "2.0" proceeds to
                // download, while a stored "2.1" falls through to mCanceled.
                if (!h5VersionBean!!.appVersion.equals(h5Version)) {
                    // While a download runs, only mStart is posted; its later progress and result
                    // events reach the callbacks just installed.
                    if (isRunning) {
                        mHandler.post {
                            mStart(h5VersionBean!!)
                        }
                        return
                    }
                    // When the manager reports downloadFinish, the package counts as already
                    // fetched and the check ends with mCanceled.
                    if (IDEUpdateManager.getInstance().dynamicResourceDownloadState == "downloadFinish") {
                        mHandler.post {
                            mCanceled()
                        }
                        return
                    }
                    mHandler.post {
                        mStart(h5VersionBean!!)
                    }
                    download()
                    return
                }
                // local version is already up to date
                mHandler.post {
                    mCanceled()
                }
                return
            }

            // Without a usable cached bean, the service fetches the version, unless the manager
            // reports downloading.
            if (IDEUpdateManager.getInstance().dynamicResourceDownloadState != "downloading") {
                context.startService(Intent(context, IDEUpgradeService::class.java))
            }

        }

        fun check(activity: Activity, finalAction: () -> Unit = {}, silect: Boolean = true) {

            if (silect) {
                // 已有下载任务时静默检查不打断它, 也不换掉它的回调
                if (isRunning) return
                // Clearing the cache sends launch down the service branch, so a silent check asks
                // the server afresh.
                h5VersionBean = null
                IDEUpdateManager.getInstance().setIsSlient(true)//静默下载
                launch(activity.applicationContext)
            } else {
                IDEUpdateManager.getInstance().setIsSlient(false)//手动下载
                // One widget, built from the application context, is created once and reused by
                // every manual check.
                if (ideUpgradeWidget == null) {
                    ideUpgradeWidget = IDEUpgradeWidget(activity.applicationContext)
                }
                launch(activity.applicationContext, { bean ->
                    ideUpgradeWidget!!.downloadSuccess(bean)
                    finalAction()
                }, { reasonType, h5VersionBean ->
                    ideUpgradeWidget!!.downloadFailed(h5VersionBean, reasonType)
                }, { progress ->
                    ideUpgradeWidget!!.showProgress(progress)
                }, { bean ->
                    ideUpgradeWidget!!.setCancelListener(View.OnClickListener { view ->
                        finalAction()
                        HTAutoTrackHelper.trackViewOnClick(view)
                    })
                    ideUpgradeWidget!!.downloadStart(activity, bean)
                }, {
                    finalAction()
                })

            }

        }



    }



    /**
     * Android creates services through a no-argument constructor, which the startService call in
     * launch relies on.
     */
    constructor() : this("")


    override fun onHandleIntent(intent: Intent?) {

        val apiService by lazy {
            RetrofitManager.getService1()
        }


        // The response is unwrapped by DataTransformUtil, and the subscription gets a success
        // consumer and an error consumer.
        DataTransformUtil.transformData(apiService.latestH5Version).compose(RxTransform.executor2main()).subscribe(Consumer {
            h5VersionBean = it.get()
            // This applies the same test as launch: the version must differ from the stored one,
            // and both the MD5 and the URL must be present.
            if (!h5VersionBean!!.appVersion.equals(h5Version) && !TextUtils.isEmpty(h5VersionBean!!.fileMd5) && !TextUtils.isEmpty(h5VersionBean!!.url)) {//版本不一致，并且不为空

                // Here mStart is called directly rather than posted through mHandler, and download
                // follows at once.
                mStart(h5VersionBean!!)
                download()

            } else {
                mHandler.post {
                    mCanceled()
                }
            }

        }, Consumer {
            it.printStackTrace()
            // 取版本失败时也结束这次检查, 调用方的后续操作照常进行
            mHandler.post {
                mCanceled()
            }
        })


    }

}
