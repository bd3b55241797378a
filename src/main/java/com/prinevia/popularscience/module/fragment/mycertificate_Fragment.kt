/*
 * Shows certificate data that a presenter delivers, and turns it into a merged certificate image
 * that can be saved. String events from EventBus trigger the request through the presenter.
 * putMycertificate, putMycertificateErrpr and the update callbacks then switch between the
 * certificate layout, the no-certificate layout and a network-failure panel. When data arrives,
 * its first item decides which dialog appears. Glide loads the template, and mergeBitmap draws a
 * QR code and the student name onto it. The result goes into a shared list that the main-looper
 * handler hands to the ViewPager. A banner click or a long press on a page asks for storage
 * permissions and opens a bottom popup, whose save action passes the bitmap to DonwloadSaveImg.
 * Registration with EventBus starts in getLayoutId and ends in onDestroy.
 */
package com.prinevia.popularscience.module.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextPaint
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.gson.JsonElement
import com.garvabex.parents.base.LogUtils
import com.garvabex.parents.base.user.UserManager
import com.garvabex.parents.common.util.ToastUtil
import com.garvabex.parents.net.bean.response.MycertificateBean
import com.garvabex.parents.pattern.BaseMvpFragment
import com.garvabex.parents.pattern.NetWatchdog
import com.prinevia.popularscience.R
import com.prinevia.popularscience.module.setting.Receive_course_Activity
import com.prinevia.popularscience.module.setting.contract.MycertificateContract
import com.prinevia.popularscience.module.setting.presenter.MycertificatePresenter
import com.prinevia.popularscience.pages.login.util.LoginTool
import com.prinevia.popularscience.utils.Senceutlis
import com.prinevia.popularscience.utils.onClick
import com.prinevia.popularscience.utils.ZXingUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import com.youth.banner.Banner
import com.youth.banner.listener.OnBannerClickListener

import io.reactivex.functions.Consumer

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.UUID

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

//我的证书的fragment
class mycertificate_Fragment : BaseMvpFragment<MycertificateContract.Presenter>(), MycertificateContract.View {

    /**
     * Set true by putMycertificate. After that, errors only show a toast instead of the failure
     * panel, and onMessage ignores "pageNeedRefreshNet".
     */
    var isFirstLoadingSuccess: Boolean = false //首次是否加载成功
    /**
     * Most recent merged certificate image, written by the Glide callback and read by the popup's
     * save action.
     */
    private var bitmap: Bitmap?=null
    /**
     * Replaced with a new empty list on each successful load before the Glide request, so images
     * from earlier loads are not shown again.
     */
    private var arrayList: MutableList<Bitmap>? = null
    /**
     * Set false in onResume and true in onPause, so it is false while the fragment is resumed.
     * onMessage relies on the false state for its network-retry branch.
     */
    var isBackground = true
    /**
     * Built on the main looper so the pager adapter is set on the UI thread even though the
     * message is sent from a callback.
     */
    @SuppressLint("HandlerLeak")
    val hander: Handler = Handler(Looper.getMainLooper(), object : Handler.Callback {
        override fun handleMessage(mgs: Message): Boolean {
            // Reads the field, not mgs.obj, and builds a new adapter on every message. This runs
            // on the main looper because the Glide callback that posts here only fills the list.
            // Once the view is gone (the page was left first) there is no pager to fill.
            val adapter = arrayList?.let { ViewAdapter(it, this@mycertificate_Fragment) }
            view?.findViewById<ViewPager>(R.id.mt_viewpager)?.adapter = adapter
            return false
        }
    })

    override fun createPresenter(): MycertificateContract.Presenter {
        return MycertificatePresenter()
    }

    override fun getLayoutId(): Int {
        // The matching unregister is in onDestroy, and onMessage only receives events between the
        // two.
        EventBus.getDefault().register(this)
        return R.layout.fragment_mycertificate
    }

    override fun initView(view: View, bundle: Bundle?) {
        // Runs each time initView runs, with the current user id.
        Senceutlis.btc_certi_mobile_btn(UserManager.getInstance().userId)
        // A banner click leads to the storage permission request and then the save popup in
        // initupdate.
        requireView().findViewById<Banner>(R.id.mt_banner)
            .setOnBannerClickListener(object : OnBannerClickListener{
            override fun OnBannerClick(position: Int) {
                getPermissions()
            }
        })

    }

    override fun onResume() {
        super.onResume()
        isBackground = false
    }

    override fun onPause() {
        super.onPause()
        isBackground = true
    }

    override fun initData() {
        val view = requireView().findViewById<TextView>(R.id.receiveOk)
        // The sticky post reaches this fragment's own onMessage, which then requests the
        // certificate again. Because it is sticky, subscribers that register later also receive
        // it.
        view.onClick {
            EventBus.getDefault().postSticky("isRequestCertificate")
        }
    }

    override fun onNetError(netType: Int, erMsg: String, errCode: Int, response: String) {
    }

    //证书的数据
    override fun putMycertificate(data: MycertificateBean) {
        // Set before anything else, so any later failure in putMycertificateErrpr only shows a
        // toast.
        isFirstLoadingSuccess = true
        requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.mtAll).visibility = View.VISIBLE
        // Compared directly with l1ApplyTime, so the check treats that value as epoch
        // milliseconds.
        val now = System.currentTimeMillis()
        // Only the first element is read. With an empty list, none of the three inner layouts
        // change and no image is loaded.
        if (data.size > 0) {
            requireView().findViewById<ConstraintLayout>(R.id.mt_llt_one).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.mt_llt_two).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.mt_receive).visibility = View.VISIBLE
            // Example: hasL1ApplyTime 1 with l1ApplyTime 1000 and now 2000 shows receive2_window
            // ("overtime"). If hasL1ApplyTime is 0, the flag check decides, whatever the time.
            if (data.get(0).hasL1ApplyTime == 1 && now > data.get(0).l1ApplyTime) {
                //你已经该领课范围内的证书都完成领课了
                val aler: AlertDialog = AlertDialog.Builder(activity).create()
                val inflate = LayoutInflater.from(activity)
                    .inflate(R.layout.receive2_window, null)
                val window2 = inflate.findViewById<TextView>(R.id.receive2_ok)
                if (aler != null) {
                    aler.setView(inflate)
                }
                if (aler != null) {
                    // Not cancelable, so only the OK button inside the layout closes it.
                    aler.setCancelable(false)
                }
                aler.window?.setBackgroundDrawable(
                    ColorDrawable(
                        Color.TRANSPARENT
                    )
                )
                window2.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // The presenter reports back through putUpdataMycertificate, which does
                        // nothing, or through putUpdataMycertificateError.
                        mPresenter.getUpdataMycertificate(data.get(0).id)
                        aler?.dismiss()
                    }
                })
                if (aler != null) {
                    aler.show()
                }
                //弹窗埋点
                Senceutlis.btc_certi_mobile_popup("overtime",UserManager.getInstance().userId)
                Senceutlis.btc_mobile_certi_h5_pageOnload("overtime",UserManager.getInstance().userId)
            } else {
                // Only flag 0 shows the receive_window dialog. Any other flag shows no dialog
                // here.
                if (data.get(0).flag == 0) {
                    //新增领课弹窗
                    val aler: AlertDialog = AlertDialog.Builder(activity).create()
                    val inflate = LayoutInflater.from(activity)
                        .inflate(R.layout.receive_window, null)
                    val window = inflate.findViewById<TextView>(R.id.receive_ok)
                    if (aler != null) {
                        aler.setView(inflate)
                    }
                    if (aler != null) {
                        aler.setCancelable(false)
                    }
                    aler.window?.setBackgroundDrawable(
                        ColorDrawable(
                            Color.TRANSPARENT
                        )
                    )
                    window.setOnClickListener {
                        mPresenter.getUpdataMycertificate(data.get(0).id)
                        aler?.dismiss()
                    }
                    if (aler != null) {
                        aler.show()
                    }
                    //弹窗埋点
                    Senceutlis.btc_certi_mobile_popup("normal",UserManager.getInstance().userId)
                    Senceutlis.btc_mobile_certi_h5_pageOnload("normal",UserManager.getInstance().userId)
                }
            }
            //证书图片需要的数据
            arrayList = ArrayList()
            if (data.isNotEmpty()) {
                //模板图地址
                Glide.with(activity!!).asBitmap().load(data.get(0).templateUrl)
                    .into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap, transition: Transition<in Bitmap>?
                        ) {
                            // The QR code is 130 by 130 pixels, encodes qrUr, and is placed at a
                            // fixed offset by mergeBitmap.
                            val mBitmap: Bitmap = ZXingUtils.createQRImage(data.get(0).qrUr,130,130);
                            bitmap=mergeBitmap(resource,mBitmap,data.get(0).studentName)
                            Log.e("devlog", "onResourceReady: ${bitmap}")
                            // mergeBitmap never returns null, so a bitmap is posted. Being sticky,
                            // it also reaches subscribers that register later.
                            EventBus.getDefault().postSticky(bitmap)
                            bitmap?.let { arrayList?.add(it) }
                            val message = Message.obtain()
                            message.obj = arrayList
                            // The handler reads arrayList itself, not message.obj, so the message
                            // only acts as a trigger to rebuild the pager.
                            hander.sendMessage(message)
                        }
                    })
            }
            requireView().findViewById<TextView>(R.id.mt_receive)
                .setOnClickListener {
                    // The time is checked again at click time. A load that showed no overtime
                    // dialog can still show receive2_window here if l1ApplyTime has passed since.
                    val now = System.currentTimeMillis()
                    if (data.get(0).hasL1ApplyTime == 1 && now > data.get(0).l1ApplyTime) {
                        //你已经该领课范围内的证书都完成领课了
                        val aler: AlertDialog = AlertDialog.Builder(activity).create()
                        val inflate = LayoutInflater.from(activity)
                            .inflate(R.layout.receive2_window, null)
                        val window2 = inflate.findViewById<TextView>(R.id.receive2_ok)
                        if (aler != null) {
                            aler.setView(inflate)
                        }
                        if (aler != null) {
                            aler.setCancelable(false)
                        }
                        aler.window?.setBackgroundDrawable(
                            ColorDrawable(
                                Color.TRANSPARENT
                            )
                        )
                        window2.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // Unlike the dialog shown on load, this one only closes and sends
                                // no update to the presenter.
                                aler?.dismiss()
                            }
                        })
                        if (aler != null) {
                            aler.show()
                        }
                    } else {
                        //进入领课页面
                        val intent = Intent(activity, Receive_course_Activity::class.java)
                        val bundle = Bundle()
                        // The same qrUr that the QR code encodes is passed as the "weburl" extra.
                        bundle.putString("weburl", data.get(0).qrUr)
                        intent.putExtras(bundle)
                        startActivity(intent)
                        //进入领课页面的埋点
                        Senceutlis.btc_mobile_certi_h5_getcourse(UserManager.getInstance().userId)
                    }
                }
        }
    }

    override fun putMycertificateErrpr(errMsg: String, code: Int) {
        // Code 1005 is handled as having no certificate: the failure panel is hidden, mt_llt_two
        // is shown and the receive button is hidden.
        if (code==1005){
            requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mtAll).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.mt_llt_one).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.mt_llt_two).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.mt_receive).visibility = View.GONE
            //没有证书的埋点
            Senceutlis.btc_certi_mobile_popup("none",UserManager.getInstance().userId)
            Senceutlis.btc_mobile_certi_h5_pageOnload("none",UserManager.getInstance().userId)
        }else{
            activity?.let {
                // Nothing further is shown unless LoginTool.loginTimeOut returns false.
                if (!LoginTool.loginTimeOut(it, errMsg, code, false)) {
                    if (isFirstLoadingSuccess) {
                        //toast提示
                        ToastUtil.showToast(errMsg)

                    } else {
                        //首次加载失败，显示网络异常弹窗
                        if (NetWatchdog.hasNet(it)) {
                            requireView().findViewById<TextView>(R.id.netFailReason).text = errMsg
                        } else {
                            //无网
                            requireView().findViewById<TextView>(R.id.netFailReason).text = "当前网络异常，请检查网络设置"
                        }
                        requireView().findViewById<LinearLayout>(R.id.netFailDialog).visibility = View.VISIBLE
                        requireView().findViewById<LinearLayout>(R.id.mtAll).visibility = View.GONE
                    }
                }
            }
        }
    }

    override fun putUpdataMycertificate(get: JsonElement) {
    }

    override fun putUpdataMycertificateError(errMsg: String, code: Int) {
        // The return value is ignored, and nothing else reacts to a failed update.
        activity?.let { LoginTool.loginTimeOut(it, errMsg, code) }
    }
    /**
     * Draws the template at the origin, the QR code with its top-left corner at (620, 520), and
     * the name on baseline y = 370 with a 30px default TextPaint. All positions are fixed pixels,
     * whatever the template size. Example: template width 1000 and name width 120 give x = 500 -
     * 60 = 440. fristBitmap.width/2 is integer division, so width 1001 also gives 500.
     */
    private fun mergeBitmap(fristBitmap: Bitmap, secondBitmap: Bitmap,name:String): Bitmap {
        val bitmap = Bitmap.createBitmap(
            fristBitmap.width, fristBitmap.height, fristBitmap.config)   //先创建一张白纸
        val canvas = Canvas(bitmap)                     //设置铅笔画纸
        canvas.drawBitmap(fristBitmap, Matrix(), null)  //画第一张图
        canvas.drawBitmap(secondBitmap, 620f, 520f, null)//二维码
        val paint=TextPaint();
        paint.setTextSize(30f);
        val width = paint.measureText(name);
        canvas.drawText(name,fristBitmap.width/2-width/2, 370f, paint);
        return bitmap
    }

    /**
     * 应用运行时权限回调
     */

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first entry is examined. A result whose first permission is not CAMERA shows no
        // toast.
        if (permissions[0]==Manifest.permission.CAMERA){
            if (grantResults[0]==PackageManager.PERMISSION_GRANTED){
                //授权成功
                ToastUtil.showToast("已授权")
            }else{
                ToastUtil.showToast("授权失败")
            }
        }
    }


    /**
     * 时间戳变为日期格式 */
    fun stampToDate(s: Long): String {
        // Formats in the device's default time zone and locale, with a new formatter on each call.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return simpleDateFormat.format(Date(s))
    }

    //点击保存图片，唤起权限弹窗
    private fun  getPermissions(){
        RxPermissions(this)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(object : Consumer<Boolean> {
                    // initupdate runs whether granted is true or false, so the popup appears even
                    // when the permission is denied.
                    override fun accept(granted: Boolean) {
                        LogUtils.e("permission--granted${granted}")
                        initupdate()
                    }
                })
    }
    //保存图片弹窗
    private fun initupdate() {
        val inflate = LayoutInflater.from(activity)
            .inflate(R.layout.photoalbum_pop, null)
        val saveImg = inflate.findViewById<TextView>(R.id.pop_save)
        val cancel = inflate.findViewById<TextView>(R.id.pop_cancel)
        var popupWindow = PopupWindow(
            inflate,
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        //设置背景半透明
        var attributes = activity?.window!!.attributes
        // Dims the whole activity window while the popup is open. The dismiss listener below sets
        // alpha back to 1.
        attributes.alpha = 0.7f
        activity?.window?.attributes = attributes
        popupWindow.isTouchable = true
        // Focusable plus outside-touchable means a tap outside or the back key dismisses the
        // popup, which also runs the alpha restore.
        popupWindow.isFocusable = true
        popupWindow.isOutsideTouchable = true
        popupWindow.update()
        //设置完成后显示位置
        popupWindow.showAtLocation(
            requireView().findViewById<LinearLayout>(R.id.mtAll),
            Gravity.BOTTOM,
            0,
            0
        )
        popupWindow.setOnDismissListener(object : PopupWindow.OnDismissListener {
            override fun onDismiss() {
                //弹窗消失背景不透明
                var attributes = activity?.window!!.attributes
                attributes.alpha = 1f
                activity?.window?.attributes = attributes
            }
        })
        //返回事件
        cancel.setOnClickListener {
            popupWindow.dismiss()
        }
        //保存事件
        saveImg.setOnClickListener {
            // Nothing is saved until a certificate image has been merged; bitmap stays null until
            // the Glide callback runs.
            bitmap?.let { DonwloadSaveImg.donwloadImg(activity, it) }
            // The popup is dismissed even when no bitmap exists yet.
            popupWindow.dismiss()
            //图片下载的埋点
            Senceutlis.btc_certi_mobile_download("normal",UserManager.getInstance().userId)
        }
    }

    /**
     * 下载保存图片
     */
    object DonwloadSaveImg {
        /**
         * Shared singleton state: donwloadImg writes context, bitmap and dialog before starting
         * the worker, and the worker and messageHandler read them afterwards.
         */
        private val TAG = "PictureActivity"
        private var context: Context? = null
        private var bitmap: Bitmap? = null
        private var mBitmap: Bitmap? = null
        private var mSaveDialog: ProgressDialog? = null
        /**
         * Only the try body and the IOException branch set this. Any other exception leaves the
         * previous value, which starts as the failure text.
         */
        private var mSaveMessage = "失败"
        private val saveFileRunnable = Runnable {
            try {
                //保存文件
                saveFile(bitmap)
                mSaveMessage = "图片保存成功！"
            } catch (e: IOException) {
                mSaveMessage = "图片保存失败！"
                e.printStackTrace()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            // Sent after both catch blocks, so the progress dialog is dismissed whether or not
            // saving succeeded.
            messageHandler.sendMessage(messageHandler.obtainMessage())
        }

        @SuppressLint("HandlerLeak")
        private val messageHandler: Handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                // Relies on donwloadImg having assigned mSaveDialog before the worker thread
                // starts.
                mSaveDialog!!.dismiss()
                ToastUtil.showToast(mSaveMessage)
            }
        }

        fun donwloadImg(contexts: Context?, bitmaps: Bitmap) {
            context = contexts
            bitmap = bitmaps
            mSaveDialog =
                ProgressDialog.show(
                    context,
                    "保存图片",
                    "图片正在保存中，请稍等...",
                    true
                )
            // The file write and compression run on this new thread. Only the dialog and the toast
            // touch the UI.
            val saveFileThread = Thread(saveFileRunnable)
            saveFileThread.start()
        }

        /**
         * 保存文件
         */
        @Throws(IOException::class)
        fun saveFile(bm: Bitmap?) {
            // Files go straight into the external storage root directory.
            val dirFile = File(Environment.getExternalStorageDirectory().path)
            if (!dirFile.exists()) {
                dirFile.mkdir()
            }
            // A random UUID name means each save creates a new file instead of overwriting an
            // earlier one.
            val myCaptureFile = File(
                Environment.getExternalStorageDirectory().path + "/" + UUID.randomUUID().toString() + ".jpg"
            )
            FileOutputStream(myCaptureFile).use { bos ->
                bm?.compress(Bitmap.CompressFormat.JPEG, 80, bos)
                bos.flush()
            }
            // Asks the media scanner to index the new file so gallery apps can list it.
            val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
            val uri: Uri = Uri.fromFile(myCaptureFile)
            intent.data = uri
            // context must have been set by donwloadImg before this runs.
            context!!.sendBroadcast(intent)
        }
    }

    /**
     * 证书图片适配器
     */
    class ViewAdapter(private val arrayList: MutableList<Bitmap>, private val contexts: mycertificate_Fragment?) : PagerAdapter() {
        override fun getCount(): Int {
            return arrayList.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val imageView = ImageView(container.context)
            // FIT_XY stretches the certificate to the page without keeping its aspect ratio.
            imageView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            imageView.scaleType = ImageView.ScaleType.FIT_XY
            // Glide is given the in-memory Bitmap directly, not a URL.
            Glide.with(container.context).load(arrayList.get(position)).into(imageView)
            container.addView(imageView)
            imageView.setOnLongClickListener(object : View.OnLongClickListener{
                override fun onLongClick(v: View?): Boolean {
                    contexts?.getPermissions()
                    // Returns false, so the long press is not marked as consumed.
                    return false
                }
            })
            return imageView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            // instantiateItem returns the ImageView itself, so identity is the correct key.
            return view === `object`
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessage(desc: String) {
        //需要刷新证书时请求数据
        if (desc == "isRequestCertificate" || (!isBackground && desc == "pageNeedRefreshNet" && !isFirstLoadingSuccess)) {
            val token =
                activity?.getSharedPreferences("token", Context.MODE_PRIVATE)?.getString("token", "")
            // token is null only when there is no activity, so a detached fragment sends no
            // request.
            token?.let { mPresenter.getMycertificate(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the register call in getLayoutId.
        EventBus.getDefault().unregister(this)
    }
}
