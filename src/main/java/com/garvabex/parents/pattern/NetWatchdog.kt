/*
 * Tracks the active network as NONE, WIFI or MOBILE and reports changes to two optional listeners.
 * startWatch records the current type and registers a CONNECTIVITY_ACTION receiver. Each broadcast
 * compares the new type with lastType, stores it, then reports a lost network, a regained one, or
 * a switch between Wi-Fi and mobile. stopWatch unregisters the receiver. Both calls do nothing
 * when repeated.
 */
package com.garvabex.parents.pattern

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

/**
 * 监听网络变化(CONNECTIVITY_ACTION广播)
 */
class NetWatchdog(private val context: Context) {

    interface NetConnectedListener {
        /** isReconnect: 之前断网, 现在连上了 */
        fun onReNetConnected(isReconnect: Boolean)
        fun onNetUnConnected()
    }

    interface NetChangeListener {
        fun onWifiTo4G()
        fun on4GToWifi()
        fun onNetDisconnected()
    }

    private var connectedListener: NetConnectedListener? = null
    private var changeListener: NetChangeListener? = null
    private var lastType = NONE
    private var watching = false

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, intent: Intent) {
            val type = netType(context)
            val old = lastType
            lastType = type
            if (type == NONE) {
                // 只在从有网变成无网时通知一次
                if (old != NONE) {
                    connectedListener?.onNetUnConnected()
                    changeListener?.onNetDisconnected()
                }
                return
            }
            // Runs on every broadcast that has a network, including repeats of the same type.
            // isReconnect is true only after NONE: NONE to WIFI gives true, WIFI to WIFI gives
            // false.
            connectedListener?.onReNetConnected(old == NONE)
            // Only direct WIFI-to-MOBILE and MOBILE-to-WIFI changes count; a path through NONE
            // reports a disconnect and then a reconnect instead.
            if (old == WIFI && type == MOBILE) {
                changeListener?.onWifiTo4G()
            } else if (old == MOBILE && type == WIFI) {
                changeListener?.on4GToWifi()
            }
        }
    }

    fun setNetConnectedListener(listener: NetConnectedListener?) {
        connectedListener = listener
    }

    fun setNetChangeListener(listener: NetChangeListener?) {
        changeListener = listener
    }

    fun startWatch() {
        if (watching) return
        // Seeding lastType here makes a first broadcast with an unchanged type report isReconnect
        // false.
        lastType = netType(context)
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        // API 33 added the registerReceiver overload that takes an export flag; older releases use
        // the two-argument form.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter)
        }
        watching = true
    }

    fun stopWatch() {
        if (!watching) return
        // unregisterReceiver throws for a receiver that is not registered, and the watching flag
        // keeps that from happening.
        context.unregisterReceiver(receiver)
        watching = false
    }

    companion object {
        private const val NONE = 0
        private const val WIFI = 1
        private const val MOBILE = 2

        @JvmStatic
        fun hasNet(context: Context): Boolean = netType(context) != NONE

        @Suppress("DEPRECATION")
        private fun netType(context: Context): Int {
            // A missing ConnectivityManager, or no active network, counts as NONE.
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val info = cm?.activeNetworkInfo
            if (info == null || !info.isConnected) return NONE
            // Any connected type other than Wi-Fi, ethernet included, counts as MOBILE.
            return if (info.type == ConnectivityManager.TYPE_WIFI) WIFI else MOBILE
        }
    }
}
