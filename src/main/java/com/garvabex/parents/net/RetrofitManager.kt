/*
 * Builds the shared ApiService from baseUrl, and builds it again whenever baseUrl has changed
 * since the last build. All builds share one OkHttpClient whose interceptor fills in a missing
 * token header.
 */
package com.garvabex.parents.net

import android.content.Context
import com.garvabex.parents.base.AppParamsImpl
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitManager {
    /** 服务器地址, app 启动时设置(AppInit) */
    @JvmStatic
    var baseUrl: String = ""

    private var serviceUrl = ""
    private var service1: ApiService? = null

    // 请求没带token时补上本地存的token
    private val client by lazy {
        // On every request it reads key token from the SharedPreferences file token, so
        // AppParamsImpl must be initialised before the first call.
        OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            val token = AppParamsImpl.get().p.context()
                .getSharedPreferences("token", Context.MODE_PRIVATE).getString("token", "")
            // A non-empty token set by the caller wins. An empty stored token leaves the request
            // unchanged.
            if (request.header("token").isNullOrEmpty() && !token.isNullOrEmpty()) {
                chain.proceed(request.newBuilder().header("token", token).build())
            } else {
                chain.proceed(request)
            }
        }.build()
    }

    @JvmStatic
    @Synchronized
    fun getService1(): ApiService {
        // Example: after AppInit points baseUrl at another server, the next call sees serviceUrl
        // differ and builds a new service. @Synchronized lets only one thread check and build at a
        // time.
        if (service1 == null || serviceUrl != baseUrl) {
            service1 = Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(ApiService::class.java)
            serviceUrl = baseUrl
        }
        return service1!!
    }
}
