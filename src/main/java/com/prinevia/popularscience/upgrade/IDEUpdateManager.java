/*
 * Downloads zip packages over OkHttp into one folder under the app's external downloads directory,
 * verifies and unpacks them, and swaps the unpacked folder in place of the current one. One shared
 * instance holds the HTTP client, volatile pause, silent and cancel-click flags, and a state
 * string that both download paths and outside callers read and write. download streams the body in
 * blocks and reports percent progress, then hands off to unzipIDE. unzipIDE checks the MD5 named
 * in the version bean, extracts to temp, swaps it for res, and records the new version and MD5.
 * downloadDynamicResource follows the same flow without pause, progress or MD5, and ends in
 * unzipDynamicResourse, which swaps folders under ide.
 */
package com.prinevia.popularscience.upgrade;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.garvabex.parents.base.user.UserManager;
import com.garvabex.parents.net.bean.response.H5VersionBean;
import com.prinevia.popularscience.CustomApplication;
import com.prinevia.popularscience.utils.FileIOUtils;
import com.prinevia.popularscience.utils.FileUtil;
import com.prinevia.popularscience.utils.MD5Util;
import com.prinevia.popularscience.utils.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Reach this class through getInstance, so every caller shares one client, one set of flags and
 * one download state.
 */
public class IDEUpdateManager {
    public static final String H5 = "h5";
    public static final String DYNAMIC_VERSION = "/version.json";
    public static final String RES = "res/";
    public static final String OLD_RES = "old_res";
    public static final String DYNAMIC_NAME = "dynamic";
    // IDE版本文件下载路径
    public static final String HT_SDCARD_BASE_PATH =
            CustomApplication.Companion.getContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/yihe/";

    public static final String IDE = "ide";

    // MD5文件名称
    public static final String MD5_FILE_NAME = "md5";
    public static final String OLD_IDE = "old_ide";
    private static final String TAG = "DownloadManager";
    /**
     * 512 * 1024 = 524288 bytes, the most moved from the response into the sink buffer per read
     * call.
     */
    private static final long DOWNLOAD_BLOCK_SIZE = 512 * 1024;
    /**
     * 下载出现IO错误
     */
    public static final int ERROR_IO = 5;
    public static final int ERROR_NET = 6;
    /**
     * Volatile so the double-checked locking in getInstance never exposes a half-built instance to
     * another thread.
     */
    private volatile static IDEUpdateManager mInstance;
    /**
     * Both download methods enqueue on this client, so cancel's cancelAll stops every queued or
     * running call from either of them.
     */
    private final OkHttpClient mOkHttpClient;
    //动态资源
    public static final String DYNAMIC_RESOURCE = "dynamic"; //解压后文件名
    public static final String OLD_DYNAMIC_RESOURCE = "old_dynamic";
    private String mDynamicResourceUrl; //下载链接
    private Long mDynamicResourceVersion; //版本

    public static final String DOWNLOADING = "downloading";
    public static final String DOWNLOAD_FINISH = "downloadFinish";
    public static final String DOWNLOAD_ERROR = "downloadError";

    /**
     * Starts as finished and is written from OkHttp callback threads and from
     * setDynamicResourceDownloadState; unzipIDE reports failure only by setting it to
     * DOWNLOAD_ERROR.
     */
    public String mDynamicResourceDownloadState = DOWNLOAD_FINISH;
    public static final int ERROR_RESPONSE = 1;
    /**
     * 服务器连接错误
     */
    public static final int ERROR_SERVER = 2;
    /**
     * 下载文件的MD5不正确
     */
    public static final int ERROR_DATA = 3;
    /**
     * sd卡空间不足
     */
    public static final int ERROR_DISK = 4;


    /**
     * Ends with a slash, so file names and subfolders such as temp/, res/ and ide/ are appended
     * directly; every zip, temp and live folder lives here.
     */
    public static final String HT_NEW_IDE_BASE_PATH = HT_SDCARD_BASE_PATH;

    /**
     * 主动点击取消后，下载出错时不回调onDownloadFailed
     */
    private volatile boolean mClickedCancel = false;

    /**
     * Connection failures are not retried, so a failed connect goes straight to onFailure after at
     * most 20 seconds.
     */
    private IDEUpdateManager() {
        mOkHttpClient = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    public static IDEUpdateManager getInstance() {
        // The first null check skips the lock once the instance exists; the second, inside the
        // lock, stops two racing threads from each building one.
        if (mInstance == null) {
            synchronized (IDEUpdateManager.class) {
                if (mInstance == null) {
                    mInstance = new IDEUpdateManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * While true, the read loop in download holds its callback thread before the next block.
     */
    private volatile boolean mIsPauseState = false;
    /**
     * When true, download does not cancel other calls and reports no failures; it is reset to
     * false when a call ends in onFailure or after the streams close.
     */
    private volatile boolean mIsSlient = false;

    /**
     * Clears the pause flag as well, so a paused loop goes on to its next read, which fails on the
     * cancelled call. Passing true makes download swallow exactly one resulting failure callback.
     */
    public void cancel(boolean mClickedCancel) {
        mOkHttpClient.dispatcher().cancelAll();
        mIsPauseState = false;
        this.mClickedCancel = mClickedCancel;

    }


    /**
     * 下载ide，h5等
     *
     * @param url          下载链接完整url
     * @param destFileName 下载保存的zip文件名, 带扩展名
     */
    public synchronized void download(final String url, final String destFileName, final H5VersionBean ideVersionBean, final DownloadListener downloadListener) {
        // Checked before any network work, so no request is made when FileUtil reports less than
        // 300 free.
        if (FileUtil.getSDCardFreeSize() < 300) {
            //存储空间不足，回调下载错误
            mDynamicResourceDownloadState = DOWNLOAD_ERROR;
            downloadListener.onDownloadFailed(ideVersionBean, ERROR_DISK, false);
            return;
        }
        // A normal download first cancels whatever is running on this client; a silent one leaves
        // other calls alone.
        if (!mIsSlient) {
            cancel(false);
        }
        Request request = new Request.Builder().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                //静默下载时不需要回调failed
                if (!mIsSlient && downloadListener != null) {
                    Log.e("devtag", "1");
                    // isClosed is true when the exception text contains "closed", as in a socket
                    // closed by cancel.
                    downloadListener.onDownloadFailed(ideVersionBean, ERROR_RESPONSE, e.toString().contains("closed"));
                }
                mIsSlient = false;
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Each early failure below deletes the zip at its MD5 name, which is where
                // unzipIDE later looks; destFileName must be that MD5 plus ".zip" for verification
                // to find the file.
                if (!FileUtil.createOrExistsDir(HT_NEW_IDE_BASE_PATH)) {
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    if (!mIsSlient && downloadListener != null) {
                        FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip");
                        downloadListener.onDownloadFailed(ideVersionBean, ERROR_IO, false);
                        Log.e(TAG, "create dir fail");
                    }
                    response.close();
                    return;
                }

                // Any earlier file with this name is removed so the download always starts from an
                // empty file.
                File file = new File(HT_NEW_IDE_BASE_PATH, destFileName);
                if (FileUtil.isFileExists(file)) {
                    FileUtil.deleteFile(file);
                }
                if (!FileUtil.createOrExistsFile(file)) {
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    if (!mIsSlient && downloadListener != null) {
                        Log.e(TAG, "create file fail");
                        FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip");
                        downloadListener.onDownloadFailed(ideVersionBean, ERROR_IO, false);
                    }
                    response.close();
                    return;
                }

                if (response.body() == null) {
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    //静默下载时不需要回调failed
                    if (!mIsSlient && downloadListener != null) {
                        FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip");
                        downloadListener.onDownloadFailed(ideVersionBean, ERROR_SERVER, true);
                    }
                    return;
                }

                BufferedSource source = response.body().source();
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    // OkHttp returns -1 when the length is unknown, as with chunked transfer.
                    long total = response.body().contentLength();
                    long sum = 0;
                    long len;
                    // Reads go straight into the sink's own buffer and emit pushes them to the
                    // file, avoiding a second copy.
                    Buffer bufferedSink = sink.buffer();
                    // Each pass waits out any pause, then reads up to one block; -1 means the
                    // whole body has arrived.
                    while (true) {
                        //暂停时等待
                        while (mIsPauseState) {
                        }
                        if ((len = source.read(bufferedSink, DOWNLOAD_BLOCK_SIZE)) == -1) {
                            // Every block was already emitted, so the file on disk is complete
                            // when unzipIDE reads it, even though the sink only closes in finally.
                            unzipIDE(ideVersionBean, downloadListener);
                            // unzipIDE has already called onDownloadFailed when it sets the error
                            // state, so success must not follow.
                            if (DOWNLOAD_ERROR.equals(mDynamicResourceDownloadState)) return;
                            mDynamicResourceDownloadState = DOWNLOAD_FINISH;
                            if (downloadListener != null) {
                                downloadListener.onDownloadSuccess(ideVersionBean);
                            }
                            return;
                        }
                        // Emitted block by block, so a cancel or failure leaves only whole blocks
                        // on disk.
                        sink.emit();
                        sum += len;
                        mDynamicResourceDownloadState = DOWNLOADING;
                        // Example: after 2 blocks, sum is 1048576; with total 4194304, 1048576 *
                        // 100 / 4194304 gives 25. The product is computed in long, before the int
                        // cast.
                        if (downloadListener != null) {
                            //没有长度(分块传输)时进度记为0
                            downloadListener.onDownloading(total > 0 ? (int) (sum * 100 / total) : 0);
                        }
                    }
                } catch (Exception e) {
                    // Also reached when a cancel makes the read throw partway through the body.
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    //静默下载时不需要回调failed
                    if (!mIsSlient && downloadListener != null) {
                        Log.e("devtag", "2");
                        FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip");
                        //如果是主动点击了cancel按钮, 不需要触发回调，否则需要触发回调
                        if (!mClickedCancel) {
                            // After a user cancel the flag is consumed below, so only the failure
                            // from that one cancel is swallowed.
                            downloadListener.onDownloadFailed(ideVersionBean, ERROR_IO, false);
                        } else {
                            mClickedCancel = false;
                        }
                    }
                } finally {
                    // Both streams close whether the body finished, threw or was unzipped.
                    try {
                        source.close();
                        sink.close();
                        mIsSlient = false;
                    } catch (IOException e) {
                        mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                        if (!mIsSlient && downloadListener != null) {
                            Log.e(TAG, "close stream fail");
                            FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip");
                            downloadListener.onDownloadFailed(ideVersionBean, ERROR_IO, false);
                        }
                    }
                }
            }
        });
    }


    /**
     * 下载动态资源
     *
     * @param url          下载链接完整url
     * @param version      版本号
     * @param destFileName 下载保存的zip文件名
     */
    public synchronized void downloadDynamicResource(final String url, final long version, final String destFileName, final DynamicResourceDownloadListener downloadListener) {
        // Stored before the request runs, so the getters return this URL and version while the
        // download is still in progress.
        mDynamicResourceUrl = url;
        mDynamicResourceVersion = version;
        // Always cancels, ignoring the silent flag, so an IDE download running at that moment is
        // stopped as well.
        cancel(false);
        Request request = new Request.Builder().url(url).build();
        Call call = mOkHttpClient.newCall(request);
        call.enqueue(new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                // This path has no silent mode; each failure reaches the listener with isClosed
                // false.
                mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                if (downloadListener != null) {
                    downloadListener.onDownloadFailed(ERROR_RESPONSE, false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!FileUtil.createOrExistsDir(HT_NEW_IDE_BASE_PATH)) {
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    if (downloadListener != null) {
                        downloadListener.onDownloadFailed(ERROR_IO, false);
                    }
                    response.close();
                    return;
                }

                // unzipDynamicResourse opens version + ".zip", so destFileName must match that
                // name.
                File file = new File(HT_NEW_IDE_BASE_PATH, destFileName);
                if (FileUtil.isFileExists(file)) {
                    FileUtil.deleteFile(file);
                }
                if (!FileUtil.createOrExistsFile(file)) {
                    Log.e(TAG, "create file fail");
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    if (downloadListener != null) {
                        downloadListener.onDownloadFailed(ERROR_IO, false);
                    }
                    response.close();
                    return;
                }

                if (response.body() == null) {
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    if (downloadListener != null) {
                        downloadListener.onDownloadFailed(ERROR_SERVER, false);
                    }
                    return;
                }

                BufferedSource source = response.body().source();
                BufferedSink sink = Okio.buffer(Okio.sink(file));
                try {
                    response.body().contentLength();
                    Buffer bufferedSink = sink.buffer();
                    // No pause check and no progress callbacks here; the loop just copies until
                    // end of stream.
                    while (source.read(bufferedSink, DOWNLOAD_BLOCK_SIZE) != -1) {
                        sink.emit();
                    }
                    // 解压
                    unzipDynamicResourse(version);
                    // Reached only if unzipDynamicResourse returned normally; a decompress failure
                    // throws and lands in the catch as ERROR_IO.
                    mDynamicResourceDownloadState = DOWNLOAD_FINISH;
                    if (downloadListener != null) {
                        downloadListener.onDownloadSuccess();
                    }
                } catch (Exception e) {
                    mDynamicResourceDownloadState = DOWNLOAD_ERROR;
                    if (downloadListener != null) {
                        Log.e("devtag", "2");
                        downloadListener.onDownloadFailed(ERROR_IO, false);
                    }
                } finally {
                    try {
                        source.close();
                        sink.close();
                    } catch (IOException e) {
                    }
                }

            }
        });
    }

    /**
     * Called from download's read loop once the body ends; on failure it sets DOWNLOAD_ERROR and
     * calls onDownloadFailed itself, and on success it returns with nothing set.
     */
    public void unzipIDE(H5VersionBean ideVersionBean, DownloadListener downloadListener) {

        // 下载的zip包名称(md5)
        String zipPkgPath = HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip";
        // The computed hash is lowercased before comparing, but the bean's value is not, so the
        // bean must carry a lowercase MD5 or the check fails with ERROR_DATA.
        String fileMD5 = MD5Util.getFileMD5ToString(zipPkgPath);
        //md5校验
        if (TextUtils.isEmpty(fileMD5) || TextUtils.isEmpty(ideVersionBean.getFileMd5()) ||
                !fileMD5.toLowerCase().equals(ideVersionBean.getFileMd5())) {
            mDynamicResourceDownloadState = DOWNLOAD_ERROR;
            downloadListener.onDownloadFailed(ideVersionBean, ERROR_DATA, false);
            return;
        }
        //解压文件
        if (!ZipUtil.decompress(zipPkgPath, HT_NEW_IDE_BASE_PATH + "temp/")) {
            // Extraction goes to temp/ first, so a failed unzip leaves the live res folder
            // untouched.
            mDynamicResourceDownloadState = DOWNLOAD_ERROR;
            if (downloadListener != null) {
                downloadListener.onDownloadFailed(ideVersionBean, ERROR_IO, false);
            }
            return;
        }
        // The second argument is a bare new name: res becomes old_res, then temp becomes res, and
        // only then is old_res removed, keeping the previous files until the swap.
        FileUtil.rename(HT_NEW_IDE_BASE_PATH + RES, OLD_RES);
        FileUtil.rename(HT_NEW_IDE_BASE_PATH + "temp", RES);
        FileUtil.deleteDir(HT_NEW_IDE_BASE_PATH + OLD_RES);
        FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + ideVersionBean.getFileMd5() + ".zip");
        // Version and MD5 are recorded only after the swap and cleanup, so they describe the files
        // now in res.
        UserManager.Companion.getInstance().setIDEVersion(ideVersionBean.getAppVersion());
        FileIOUtils.writeFileFromString(HT_NEW_IDE_BASE_PATH + MD5_FILE_NAME, ideVersionBean.getFileMd5().toLowerCase());
    }

    /**
     * Example: version 12 extracts /12.zip into ide/temp/, then swaps ide/dynamic for that folder.
     */
    public void unzipDynamicResourse(long version) throws IOException {
        //解压失败时保留原有的动态资源
        if (!ZipUtil.decompress(HT_NEW_IDE_BASE_PATH + version + ".zip", HT_NEW_IDE_BASE_PATH + IDE + "/temp/")) {
            // Throwing before any rename keeps the current dynamic folder in place.
            throw new IOException("decompress fail");
        }
        FileUtil.rename(HT_NEW_IDE_BASE_PATH + IDE + "/" + DYNAMIC_RESOURCE, OLD_DYNAMIC_RESOURCE);
        FileUtil.rename(HT_NEW_IDE_BASE_PATH + IDE + "/temp", DYNAMIC_RESOURCE);
        // A package without version.json gets one written, e.g. {"version":12} for version 12.
        if (!FileUtil.isFile(HT_NEW_IDE_BASE_PATH + IDE + "/" + DYNAMIC_RESOURCE + DYNAMIC_VERSION)) {
            FileIOUtils.writeFileFromString(HT_NEW_IDE_BASE_PATH + IDE + "/" + DYNAMIC_RESOURCE + DYNAMIC_VERSION, "{\"version\":" + version + "}");
        }
        // The old folder and the zip are removed only after the new folder is in place.
        FileUtil.deleteDir(HT_NEW_IDE_BASE_PATH + IDE + "/" + OLD_DYNAMIC_RESOURCE);
        FileUtil.deleteFile(HT_NEW_IDE_BASE_PATH + version + ".zip");
    }

    /**
     * Pauses only download; downloadDynamicResource reads without checking this flag.
     */
    public void downloadPause(boolean isPauseState) {
        mIsPauseState = isPauseState;
    }

    /**
     * Set before calling download; the flag is cleared as that call finishes.
     */
    public void setIsSlient(boolean isSlient) {
        mIsSlient = isSlient;
    }

    public void setDynamicResourceDownloadState(String state) {
        mDynamicResourceDownloadState = state;
    }

    public String getDynamicResourceDownloadState() {
        return mDynamicResourceDownloadState;
    }

    public String getDynamicResourceUrl() {
        return mDynamicResourceUrl;
    }

    /**
     * Null until downloadDynamicResource has been called once.
     */
    public Long getDynamicResourceVersion() {
        return mDynamicResourceVersion;
    }

    //下载监听器
    public interface DownloadListener {
        /**
         * 下载中回调
         *
         * @param progress 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载结束回调
         */
        void onDownloadSuccess(H5VersionBean versionBean);

        /**
         * 下载失败回调
         */
        void onDownloadFailed(H5VersionBean versionBean, int errorCode, boolean isClosed);
    }

    /**
     * Every method is called from inside OkHttp's enqueue callbacks, so they run on its worker
     * thread, not the caller's.
     */
    public interface DynamicResourceDownloadListener {
        /**
         * 下载中回调
         *
         * @param progress 下载进度
         */
        void onDownloading(int progress);

        /**
         * 下载结束回调
         */
        void onDownloadSuccess();

        /**
         * 下载失败回调
         */
        void onDownloadFailed(int errorCode, boolean isClosed);
    }
}
