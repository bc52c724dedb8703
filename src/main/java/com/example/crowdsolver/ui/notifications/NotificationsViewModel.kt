package com.example.crowdsolver.ui.notifications

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.data.auth.AuthRepository
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.firestore.getNotificationsStream
import com.example.crowdsolver.data.model.Notification
import com.example.crowdsolver.data.model.NotificationType as DataNotificationType
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val firestoreRepository: FirestoreRepository = FirestoreRepository(),
    private val authRepository: AuthRepository = AuthRepository()
) : ViewModel() {

    private val _uiState = MutableStateFlow(NotificationsUiState())
    val uiState: StateFlow<NotificationsUiState> = _uiState.asStateFlow()
    
    /**
     * SimpleDateFormat is not thread-safe. These instances are only used from the collector, which
     * runs on viewModelScope.
     */
    private val dateFormat = SimpleDateFormat("MMM d, yyyy", Locale.getDefault())
    private val timeFormat = SimpleDateFormat("h:mm a", Locale.getDefault())
    
    // Declared before init: initialisers run in order, so a later `= null` would drop the job that
    // init's first load starts, and the first refresh would leave two collectors.
    private var loadJob: Job? = null

    init {
        loadNotifications()
    }
    
    private fun loadNotifications() {
        // Check authentication status
        val currentUser = authRepository.getCurrentUser()
        val userId = authRepository.getCurrentUserId()
        
        Log.d("CrowdSolver", "loadNotifications called")
        Log.d("CrowdSolver", "Current user: $currentUser")
        Log.d("CrowdSolver", "Current user ID: $userId")
        Log.d("CrowdSolver", "Is authenticated: ${authRepository.isAuthenticated()}")
        
        // Without a user ID nothing is launched, and the UI is left with only this error.
        if (userId == null) {
            Log.w("CrowdSolver", "No current user ID, cannot load notifications")
            _uiState.value = _uiState.value.copy(
                isLoading = false,
                error = "You must be logged in to view notifications"
            )
            return
        }
        
        Log.d("CrowdSolver", "Loading notifications for user: $userId")
        
        // Ends the previous collector first, so a refresh does not leave two collecting.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                // collect suspends for as long as the stream keeps emitting, so the catch below
                // handles a failure at any point in the stream, not only at start-up. Each
                // emission replaces the whole list and recounts unread items from that list.
                firestoreRepository.getNotificationsStream(userId).collect { notifications ->
                    Log.d("CrowdSolver", "Received ${notifications.size} notifications")
                    val notificationItems = notifications.map { notification ->
                        convertToNotificationItem(notification)
                    }
                    val unreadCount = notifications.count { !it.read }
                    Log.d("CrowdSolver", "Unread count: $unreadCount")
                    
                    _uiState.value = _uiState.value.copy(
                        notifications = notificationItems,
                        isLoading = false,
                        error = null,
                        unreadCount = unreadCount
                    )
                }
            } catch (e: Exception) {
                // A cancelled collector (see refresh) ends here without touching state.
                ensureActive()
                Log.e("CrowdSolver", "Error loading notifications", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Failed to load notifications: ${e.message}"
                )
            }
        }
        
        // Load unread count
        viewModelScope.launch {
            try {
                val unreadCount = firestoreRepository.getUnreadNotificationCount(userId)
                _uiState.value = _uiState.value.copy(unreadCount = unreadCount)
            } catch (e: Exception) {
                // Ignore error for unread count
            }
        }
    }
    
    private fun convertToNotificationItem(notification: Notification): NotificationItem {
        val timestamp = formatTimestamp(notification.createdAt)
        // The when has no else branch, so adding a value to the data enum stops this from
        // compiling until it is mapped here. MENTION deliberately shares the REPLY presentation.
        val type = when (notification.type) {
            DataNotificationType.REPLY_TO_PROBLEM -> NotificationType.REPLY
            DataNotificationType.REPLY_MARKED_SOLVED -> NotificationType.SOLUTION
            DataNotificationType.LEVEL_UP -> NotificationType.LEVEL_UP
            DataNotificationType.BADGE_UNLOCKED -> NotificationType.BADGE
            DataNotificationType.MENTION -> NotificationType.REPLY
            DataNotificationType.UPVOTE -> NotificationType.UPVOTE
        }
        
        return NotificationItem(
            id = notification.id,
            type = type,
            title = notification.title,
            message = notification.message,
            timestamp = timestamp,
            isRead = notification.read,
            referenceId = notification.referenceId,
            replyId = notification.replyId
        )
    }
    
    private fun formatTimestamp(timestamp: Long): String {
        val now = System.currentTimeMillis()
        // A timestamp in the future gives a negative diff and falls into "Just now".
        val diff = now - timestamp
        
        // Integer division truncates, so a diff of 5,400,000 ms (90 minutes) reads "1h ago", not
        // "1.5h". Anything a week or older falls back to the absolute date.
        return when {
            diff < 60_000 -> "Just now"
            diff < 3600_000 -> "${diff / 60_000}m ago"
            diff < 86400_000 -> "${diff / 3600_000}h ago"
            diff < 604800_000 -> "${diff / 86400_000}d ago"
            else -> dateFormat.format(Date(timestamp))
        }
    }
    
    /**
     * This does not change uiState itself. A read flag only updates here if the notifications
     * stream emits the change.
     */
    fun markAsRead(notificationId: String) {
        viewModelScope.launch {
            firestoreRepository.markNotificationAsRead(notificationId)
        }
    }
    
    fun refresh() {
        loadNotifications()
    }
}
