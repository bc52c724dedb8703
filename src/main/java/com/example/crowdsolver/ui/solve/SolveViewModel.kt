package com.example.crowdsolver.ui.solve

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.crowdsolver.domain.repository.FirestoreProblemRepository
import com.google.firebase.firestore.Query
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Solve Screen ViewModel - Problem loading and upvoting
 */
class SolveViewModel(
    private val repository: FirestoreProblemRepository
) : ViewModel() {
    
    private val _uiState = MutableStateFlow(SolveUiState())
    val uiState: StateFlow<SolveUiState> = _uiState.asStateFlow()
    
    init {
        // Collection starts at construction, so the list fills without the screen asking.
        loadProblems()
    }
    
    /**
     * Load all unsolved problems from Firestore
     */
    private fun loadProblems() {
        viewModelScope.launch {
            val problemsFlow = repository.getProblems()
            // collect suspends for as long as the stream stays open, rebuilding the list on every
            // emission until viewModelScope is cancelled.
            problemsFlow.collect { problems ->
                // Filter unsolved and sort by latest first (newest at top)
                // Remove duplicates by problem ID
                var unsolvedProblems = problems
                    .filter { !it.solved }
                    .sortedByDescending { it.createdAt }
                    .distinctBy { it.id } // Remove duplicates
                
                // State is re-read on every emission, so a page appended by loadMoreProblems since
                // the last emission is kept in the merge.
                val currentState = _uiState.value
                
                // If user has loaded more problems, merge new stream data with existing problems
                // Otherwise, just use the stream data (initial load or refresh)
                if (currentState.hasLoadedMore && currentState.problems.isNotEmpty()) {
                    // Merge: the stream's copies replace the loaded ones (a solved one drops out),
                    // and loaded problems the stream does not hold are kept
                    val streamProblemIds = problems.map { it.id }.toSet()
                    // Example: loaded ids {a, b, c} and a stream of {a, d} give the stream's a and d
                    // plus b and c, so older pages are not dropped by a shorter stream result.
                    val olderLoadedProblems = currentState.problems.filter { it.id !in streamProblemIds }
                    // Combine and deduplicate, then sort
                    unsolvedProblems = (unsolvedProblems + olderLoadedProblems)
                        .distinctBy { it.id }
                        .sortedByDescending { it.createdAt }
                }
                
                // copy keeps hasMore, isLoadingMore and hasLoadedMore, so a stream update does not
                // reset paging.
                _uiState.value = currentState.copy(
                    problems = unsolvedProblems,
                    isLoading = false,
                    errorMessage = null
                )
            }
        }
    }
    
    /**
     * Refresh problems (pull to refresh)
     */
    fun refreshProblems() {
        viewModelScope.launch {
            // Only the loading flag is toggled here; the data itself still comes from the running
            // stream.
            _uiState.value = _uiState.value.copy(isLoading = true)
            // The problems flow will automatically update
            // Just trigger a small delay to show loading state
            kotlinx.coroutines.delay(500)
            _uiState.value = _uiState.value.copy(isLoading = false)
        }
    }
    
    /**
     * Upvote a problem
     */
    fun upvoteProblem(problemId: String) {
        viewModelScope.launch {
            // Only failure touches state; a successful upvote shows up through the next stream
            // emission.
            repository.upvoteProblem(problemId).fold(
                onSuccess = {
                    // Upvote successful - problem will update automatically via flow
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        errorMessage = error.message
                    )
                }
            )
        }
    }
    
    /**
     * Load more problems when scrolling to the last item
     */
    fun loadMoreProblems() {
        // This snapshot serves the guard and the cursor; the results are merged into the latest
        // state, so stream updates that arrive meanwhile are kept.
        val currentState = _uiState.value
        
        // Don't load if already loading or no more problems
        if (currentState.isLoadingMore || !currentState.hasMore || currentState.problems.isEmpty()) {
            // An empty list gives no last item to page from, so paging waits for the stream to
            // fill it.
            return
        }
        
        viewModelScope.launch {
            // Setting this flag first makes the guard above reject repeat calls until the page
            // returns.
            _uiState.value = _uiState.value.copy(isLoadingMore = true)
            
            // Get the last problem for pagination
            val lastProblem = currentState.problems.lastOrNull()
            
            // The cursor is the last item of a list sorted newest first, so it is the oldest
            // loaded problem; the DESCENDING direction must match that sort or pages would overlap
            // or skip.
            repository.loadMoreProblems(
                lastProblem = lastProblem,
                sortBy = "createdAt",
                sortDirection = Query.Direction.DESCENDING
            ).fold(
                onSuccess = { (newProblems, hasMore) ->
                    // Filter unsolved and sort
                    val sortedNewProblems = newProblems
                        .filter { !it.solved }
                        .sortedByDescending { it.createdAt }
                    
                    // Remove duplicates by ID
                    val existingIds = _uiState.value.problems.map { it.id }.toSet()
                    val uniqueNewProblems = sortedNewProblems.filter { it.id !in existingIds }
                    
                    // Some solved problems were filtered out of this page, so more may follow
                    val hasMoreResults = hasMore && sortedNewProblems.size < newProblems.size
                    
                    // Append new problems to existing list, deduplicate and sort
                    val updatedProblems = (_uiState.value.problems + uniqueNewProblems)
                        .distinctBy { it.id } // Final safety check for duplicates
                        .sortedByDescending { it.createdAt }
                    
                    // Keep paging while new unique problems arrive or solved ones were skipped
                    val finalHasMore = hasMore && (uniqueNewProblems.isNotEmpty() || hasMoreResults)
                    
                    _uiState.value = _uiState.value.copy(
                        problems = updatedProblems,
                        isLoadingMore = false,
                        hasMore = finalHasMore,
                        hasLoadedMore = true
                    )
                },
                onFailure = { error ->
                    _uiState.value = _uiState.value.copy(
                        isLoadingMore = false,
                        errorMessage = error.message
                    )
                }
            )
        }
    }
}
