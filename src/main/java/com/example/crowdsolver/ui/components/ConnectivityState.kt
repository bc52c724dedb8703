/*
 * Exposes online or offline as Compose state. It seeds the value from the active network at first
 * composition, then updates it from default-network callbacks that are registered while the caller
 * stays composed.
 */
package com.example.crowdsolver.ui.components

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * Whether the device has a connected network (true = online), kept current by a default-network
 * callback while the caller is composed. Needs ACCESS_NETWORK_STATE.
 */
@Composable
fun rememberConnectivityState(): State<Boolean> {
    val context = LocalContext.current
    // Keyed on the context, so the service lookup runs again only if the context changes.
    val connectivityManager = remember(context) {
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    }
    @Suppress("DEPRECATION")
    val isConnected = remember(connectivityManager) {
        // Seeds the value synchronously, because the callback reports only after registration.
        // activeNetworkInfo is deprecated, hence the suppression above.
        mutableStateOf(connectivityManager.activeNetworkInfo?.isConnected == true)
    }

    // Registers the callback on entering composition and unregisters it on dispose, so no callback
    // outlives the caller.
    DisposableEffect(connectivityManager) {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // A default-network callback follows only the system's default network, so switching
            // networks reports the new one as available.
            override fun onAvailable(network: Network) {
                isConnected.value = true
            }

            // Sets offline when the current default network is lost.
            override fun onLost(network: Network) {
                isConnected.value = false
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        onDispose { connectivityManager.unregisterNetworkCallback(callback) }
    }
    return isConnected
}
