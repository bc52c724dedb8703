package com.example.crowdsolver.ui.solve

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.data.model.OngoingConversation
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * A new state starts with isLoading true, because init begins loading right away.
 */
data class OngoingConversationsUiState(
    val conversations: List<OngoingConversation> = emptyList(),
    val isLoading: Boolean = true,
    val isLoadingMore: Boolean = false,
    val hasMore: Boolean = true, // Track if more conversations are available
    val error: String? = null
)

/**
 * Holds the ongoing-conversations screen state. The list comes from the live replies stream, and
 * more pages can be appended on demand.
 */
class OngoingConversationsViewModel(
    private val repository: FirestoreProblemRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(OngoingConversationsUiState())
    val uiState: StateFlow<OngoingConversationsUiState> = _uiState.asStateFlow()

    // Declared before init: initialisers run in order, so a later `= null` would drop the job that
    // init's first load starts, and the first refresh would leave two collectors.
    private var loadJob: Job? = null

    init {
        loadConversations()
    }

    /**
     * Every outcome clears isLoading. Only a failure in both the stream path and the fallback sets
     * error.
     */
    private fun loadConversations() {
        // Ends the previous collector first, so a refresh does not leave two collecting.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            try {
                android.util.Log.d("CrowdSolver", "🔄 Starting to load ongoing conversations...")
                // Try to load problems with replies first
                repository.getProblemsWithReplies().collect { problemsWithReplies ->
                    android.util.Log.d("CrowdSolver", "📥 Received ${problemsWithReplies.size} problems with replies from stream")
                    
                    // An empty emission is not taken as final. It triggers a single one-shot read
                    // of all problems, filtered on the client side.
                    if (problemsWithReplies.isNotEmpty()) {
                        // Build conversations from problems with replies
                        android.util.Log.d("CrowdSolver", "🔨 Building conversations from ${problemsWithReplies.size} problems...")
                        val conversations = repository.buildOngoingConversations(problemsWithReplies)
                        android.util.Log.d("CrowdSolver", "✅ Built ${conversations.size} conversations")
                        _uiState.value = _uiState.value.copy(
                            conversations = conversations,
                            isLoading = false,
                            error = null
                        )
                    } else {
                        android.util.Log.d("CrowdSolver", "⚠️ No problems with replies from query. Trying fallback...")
                        // If no problems with replies, try fallback: get all problems and filter
                        try {
                            // first() takes one snapshot of the problems stream instead of
                            // collecting it, so this fallback does not keep listening for later
                            // changes.
                            val allProblems = repository.getProblems().first()
                            // Only problems with at least one reply can form a conversation. A
                            // replyCount of zero or below is dropped.
                            val filtered = allProblems.filter { it.replyCount > 0 }
                            android.util.Log.d("CrowdSolver", "📊 Found ${filtered.size} problems with replies (from ${allProblems.size} total)")
                            if (filtered.isNotEmpty()) {
                                val conversations = repository.buildOngoingConversations(filtered)
                                android.util.Log.d("CrowdSolver", "✅ Built ${conversations.size} conversations")
                                _uiState.value = _uiState.value.copy(
                                    conversations = conversations,
                                    isLoading = false,
                                    error = null
                                )
                            } else {
                                // No problems have replies yet
                                android.util.Log.d("CrowdSolver", "ℹ️ No conversations to show - no problems have replies yet")
                                _uiState.value = _uiState.value.copy(
                                    conversations = emptyList(),
                                    isLoading = false,
                                    error = null
                                )
                            }
                        } catch (e: Exception) {
                            ensureActive()
                            // A failed fallback inside the stream is shown as an empty list with
                            // no error. This keeps the collector alive for later emissions.
                            android.util.Log.e("CrowdSolver", "❌ Fallback failed: ${e.message}", e)
                            // Don't show error, just show empty state
                            _uiState.value = _uiState.value.copy(
                                conversations = emptyList(),
                                isLoading = false,
                                error = null
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // A cancelled collector (see refresh) ends here without touching state.
                ensureActive()
                // Reached when the replies stream or building its conversations throws. The
                // fallback below then makes one more attempt before an error is shown.
                android.util.Log.e("CrowdSolver", "❌ Error loading conversations: ${e.message}", e)
                e.printStackTrace()
                
                // Fallback: try to get all problems and filter client-side
                try {
                    android.util.Log.d("CrowdSolver", "🔄 Trying fallback after error...")
                    val allProblems = repository.getProblems().first()
                    val filtered = allProblems.filter { it.replyCount > 0 }
                    android.util.Log.d("CrowdSolver", "📊 Fallback: Found ${filtered.size} problems with replies")
                    if (filtered.isNotEmpty()) {
                        val conversations = repository.buildOngoingConversations(filtered)
                        _uiState.value = _uiState.value.copy(
                            conversations = conversations,
                            isLoading = false,
                            error = null
                        )
                    } else {
                        _uiState.value = _uiState.value.copy(
                            conversations = emptyList(),
                            isLoading = false,
                            error = null
                        )
                    }
                } catch (fallbackError: Exception) {
                    android.util.Log.e("CrowdSolver", "❌ Fallback also failed: ${fallbackError.message}", fallbackError)
                    // The message reports the first exception (e), not fallbackError.
                    // Conversations that were already loaded are kept.
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Failed to load conversations: ${e.message}"
                    )
                }
            }
        }
    }

    fun loadMoreConversations() {
        val currentState = _uiState.value
        // Paging runs only when no page request is in flight, the last page has not yet been
        // reached, and there is at least one loaded conversation to act as the cursor.
        if (!currentState.isLoadingMore && currentState.hasMore && currentState.conversations.isNotEmpty()) {
            viewModelScope.launch {
                // Setting isLoadingMore before the request means a second call made during this
                // one fails the guard above and does nothing.
                _uiState.value = _uiState.value.copy(isLoadingMore = true)
                
                // The last loaded conversation is the cursor the repository pages from. lastOrNull
                // cannot be null here because the guard required a non-empty list.
                val lastConversation = currentState.conversations.lastOrNull()
                // Both outcomes copy from the latest state, so stream updates that arrive meanwhile
                // are kept. New pages are appended to its list, leaving out problems it already
                // shows (the live stream holds every problem with replies, so a page can repeat them).
                repository.loadMoreOngoingConversations(lastConversation)
                    .onSuccess { (newConversations, hasMore) ->
                        // Append the next page to the already loaded conversations
                        _uiState.value = _uiState.value.copy(
                            conversations = (_uiState.value.conversations + newConversations).distinctBy { it.problem.id },
                            isLoadingMore = false,
                            hasMore = hasMore
                        )
                    }
                    .onFailure { e ->
                        _uiState.value = _uiState.value.copy(
                            isLoadingMore = false,
                            error = "Failed to load more: ${e.message}"
                        )
                    }
            }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            // isLoading is raised before the reload so the screen shows loading until the next
            // emission or fallback result replaces it.
            _uiState.value = _uiState.value.copy(isLoading = true)
            loadConversations()
        }
    }
}
