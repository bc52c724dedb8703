/*
 * Builds ranked leaderboard lists from the users collection and each user's activity counts, both
 * read through FirestoreRepository. Each public function returns a cold flow that, once collected,
 * emits a single list on the IO dispatcher and then completes; any failure is logged and emits an
 * empty list instead. The weekly board ranks by solutions marked in the last seven days, then by
 * reputation. The other boards rank by reputation alone and count activity over all time.
 * activityCounts is called for every user before the limit is applied, so the number of reads
 * grows with the user count, not the limit.
 */
package com.example.crowdsolver.domain.service

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.User
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

class LeaderboardService(private val firestoreRepository: FirestoreRepository) {
    
    /**
     * Get weekly top solvers
     */
    suspend fun getWeeklyTopSolvers(limit: Int = 10): Flow<List<LeaderboardEntry>> = flow {
        try {
            // Seven days back from now in the local calendar, as epoch milliseconds;
            // activityCounts keeps only items created at or after this instant.
            val calendar = Calendar.getInstance()
            calendar.add(Calendar.DAY_OF_YEAR, -7)
            val oneWeekAgo = calendar.timeInMillis
            
            // getAllUsers never throws. With no users, the pipeline produces and emits an empty
            // list.
            val users = getAllUsers()
            // The counts cover the past week only, and the board ranks by the week's solutions,
            // then by reputation. Ranks are set after sorting and before take, so they are
            // 1-based positions in the full order, and a limit of 2 keeps the first two.
            val leaderboard = users.map { user ->
                val (problemsPosted, repliesGiven, solutionsMarked) = activityCounts(user.id, since = oneWeekAgo)
                LeaderboardEntry(
                    userId = user.id,
                    userName = user.name,
                    reputation = user.reputation,
                    level = user.displayLevel,
                    problemsPosted = problemsPosted,
                    repliesGiven = repliesGiven,
                    solutionsMarked = solutionsMarked,
                    rank = 0
                )
            }.sortedWith(compareByDescending<LeaderboardEntry> { it.solutionsMarked }.thenByDescending { it.reputation })
             .mapIndexed { index, entry ->
                entry.copy(rank = index + 1)
            }.take(limit)
            
            // A negative limit makes take throw IllegalArgumentException, which the catch below
            // turns into an empty list; a limit of 0 emits an empty list without error.
            emit(leaderboard)
        } catch (e: Exception) {
            // This also catches failures rethrown by getOrThrow inside activityCounts, so one
            // failed read for any user empties the whole board.
            Log.e("CrowdSolver", "Error getting weekly top solvers", e)
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Get monthly most helpful leaderboard
     */
    suspend fun getMonthlyMostHelpful(limit: Int = 10): Flow<List<LeaderboardEntry>> = flow {
        try {
            val users = getAllUsers()
            // Ranks follow position in the reputation order. The sort is stable, so equal
            // reputations keep the order of the user list: reputations 50, 80, 50 give ranks 1, 2
            // and 3, with the 80 first and the two 50s in their original order.
            val leaderboard = users.sortedByDescending { it.reputation }
             .mapIndexed { index, user ->
                val (problemsPosted, repliesGiven, solutionsMarked) = activityCounts(user.id)
                LeaderboardEntry(
                    userId = user.id,
                    userName = user.name,
                    reputation = user.reputation,
                    level = user.displayLevel,
                    problemsPosted = problemsPosted,
                    repliesGiven = repliesGiven,
                    solutionsMarked = solutionsMarked,
                    rank = index + 1
                )
            }.take(limit)
            
            emit(leaderboard)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting monthly most helpful", e)
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Get all-time leaders
     */
    suspend fun getAllTimeLeaders(limit: Int = 10): Flow<List<LeaderboardEntry>> = flow {
        try {
            val users = getAllUsers()
            // Computed the same way as getMonthlyMostHelpful, with counts that are not filtered by
            // date.
            val leaderboard = users.sortedByDescending { it.reputation }
             .mapIndexed { index, user ->
                val (problemsPosted, repliesGiven, solutionsMarked) = activityCounts(user.id)
                LeaderboardEntry(
                    userId = user.id,
                    userName = user.name,
                    reputation = user.reputation,
                    level = user.displayLevel,
                    problemsPosted = problemsPosted,
                    repliesGiven = repliesGiven,
                    solutionsMarked = solutionsMarked,
                    rank = index + 1
                )
            }.take(limit)
            
            emit(leaderboard)
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting all-time leaders", e)
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Get category leaders; the category is not used and the all-time leaders are returned
     */
    suspend fun getCategoryLeaders(category: String, limit: Int = 10): Flow<List<LeaderboardEntry>> = flow {
        try {
            // Re-emits the one list from the inner flow. The inner flow already catches its own
            // errors, so this catch sees only what escapes collection.
            getAllTimeLeaders(limit).collect { leaderboard ->
                emit(leaderboard)
            }
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting category leaders", e)
            emit(emptyList())
        }
    }.flowOn(Dispatchers.IO)
    
    /**
     * Problems posted, replies given and replies marked as solutions, read from Firestore; only
     * those created at or after [since] (epoch milliseconds) count
     */
    private suspend fun activityCounts(userId: String, since: Long = 0L): Triple<Int, Int, Int> {
        // Pages through the user's problems, passing the last problem of each page as the cursor
        // for the next. The loop stops when the repository reports no more pages or a page comes
        // back empty. A failed page read is rethrown by getOrThrow.
        var problemsPosted = 0
        var lastProblem: Problem? = null
        do {
            val (page, hasMore) = firestoreRepository.getProblemsByUser(userId, lastProblem).getOrThrow()
            problemsPosted += page.count { it.createdAt.time >= since }
            lastProblem = page.lastOrNull()
        } while (hasMore && lastProblem != null)
        // Replies are read in one call rather than by page. The solution count is taken from the
        // same date-filtered list, so three recent replies with one marked as a solution give
        // counts of 3 and 1.
        val replies = firestoreRepository.getRepliesByUser(userId).filter { it.createdAt.time >= since }
        return Triple(problemsPosted, replies.size, replies.count { it.isSolution })
    }

    /**
     * Get all users from the users collection; a failed read is logged and gives an empty list
     */
    private suspend fun getAllUsers(): List<User> = withContext(Dispatchers.IO) {
        // Failures are swallowed here, so callers cannot tell a failed read from an empty users
        // collection.
        try {
            firestoreRepository.getAllUsers()
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error getting all users", e)
            emptyList()
        }
    }
}
