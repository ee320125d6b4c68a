package com.draralio.common.utils

import android.content.Context
import android.net.ConnectivityManager

/**
 * 0 without a network, 1 on Wi-Fi (ConnectivityManager.TYPE_WIFI), 2 on any other network.
 */
fun getNetState(context: Context): Int {
    val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return 0
    val info = manager.activeNetworkInfo
    if (info == null || !info.isConnected) return 0
    return if (info.type == ConnectivityManager.TYPE_WIFI) ConnectivityManager.TYPE_WIFI else 2
}
