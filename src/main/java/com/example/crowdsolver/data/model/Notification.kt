/*
 * Holds one user notification; read starts false, and referenceId and replyId may be null.
 */
package com.example.crowdsolver.data.model

data class Notification(
    val id: String = "",
    val userId: String,
    val type: NotificationType,
    val title: String,
    val message: String,
    val referenceId: String? = null,
    val replyId: String? = null,
    val createdAt: Long,
    val read: Boolean = false
)
