package com.example.crowdsolver.data.fcm

import com.google.gson.annotations.SerializedName

/**
 * Legacy FCM send request (fcm/send), as FcmNotificationSender posts it
 *
 * @property to The device's registration token
 */
data class FcmMessage(
    val to: String,
    val notification: FcmNotification,
    val data: FcmData,
    val android: FcmAndroid
)

/**
 * The notification shown in the system tray
 */
data class FcmNotification(
    val title: String,
    val body: String
)

/**
 * Data handed to the app with the notification
 */
data class FcmData(
    val type: String,
    val referenceId: String
)

/**
 * Android delivery options
 *
 * @property priority "high" wakes the device
 */
data class FcmAndroid(
    val priority: String,
    val notification: FcmAndroidNotification
)

/**
 * Android notification options (using @SerializedName to match FCM's format)
 */
data class FcmAndroidNotification(
    @SerializedName("channel_id") val channelId: String,
    val icon: String
)
