package com.meldevia.alldone.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.core.content.ContextCompat

/**
 * Tells whether the device has a network with internet access right now (needs
 * ACCESS_NETWORK_STATE).
 */
class NetworkControl(private val context: Context) {

    fun isConnected(): Boolean {
        val connectivityManager = ContextCompat.getSystemService(context, ConnectivityManager::class.java) ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }
}
