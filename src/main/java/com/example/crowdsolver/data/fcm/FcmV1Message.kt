package com.example.crowdsolver.data.fcm

/**
 * FCM HTTP v1 send request: the body of POST .../messages:send
 */
data class FcmV1Request(
    val message: FcmV1Message
)

/**
 * One v1 message to one device
 *
 * @property token The device's registration token
 * @property data String values only; the app reads them as intent extras
 */
data class FcmV1Message(
    val token: String,
    val notification: FcmNotification,
    val data: Map<String, String>,
    val android: FcmAndroid
)
