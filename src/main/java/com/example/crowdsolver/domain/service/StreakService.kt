/*
 * Keeps a per-user login streak counted in local calendar days and answers streak-threshold
 * checks. Each method reads the user through the repository on the IO dispatcher.
 * updateLoginStreak works out the new streak and writes it back together with today's local
 * midnight, which is the value later calls compare against. The two check methods only read the
 * stored loginStreak and return false on a missing user or any exception.
 */
package com.example.crowdsolver.domain.service

import android.util.Log
import com.example.crowdsolver.data.firestore.FirestoreRepository
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class StreakService(
    private val firestoreRepository: FirestoreRepository
) {
    
    /**
     * Returns the streak and whether this call began a new day. It writes to the repository on
     * every call, even when the day is unchanged.
     */
    suspend fun updateLoginStreak(userId: String): Result<Pair<Int, Boolean>> = withContext(Dispatchers.IO) {
        try {
            val user = firestoreRepository.getUser(userId)
                ?: return@withContext Result.failure(Exception("User not found"))
            
            // Truncates the current time to local midnight, so the stored last-login value is
            // day-aligned.
            val calendar = Calendar.getInstance()
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val todayStart = calendar.timeInMillis
            
            val lastLoginTimestamp = user.lastLoginDate
            // A user with no recorded login counts as starting a new day, so the streak starts at
            // 1.
            val isNewDay = lastLoginTimestamp == null || !isSameDay(lastLoginTimestamp, todayStart)
            
            val newStreak = if (isNewDay) {
                // For example, a stored streak of 4 last set on day 10 becomes 5 on day 11. If the
                // last login was on day 9 or earlier, the streak resets to 1.
                if (lastLoginTimestamp != null && isConsecutiveDay(lastLoginTimestamp, todayStart)) {
                    user.loginStreak + 1
                } else {
                    // Reset streak if not consecutive
                    1
                }
            } else {
                user.loginStreak // Same day, no change
            }
            
            val updateResult = firestoreRepository.updateUserLoginStreak(userId, newStreak, todayStart)
            if (updateResult.isFailure) {
                return@withContext Result.failure(updateResult.exceptionOrNull() ?: Exception("Failed to update streak"))
            }
            
            Log.d("CrowdSolver", "Updated login streak for user $userId: $newStreak (new day: $isNewDay)")
            Result.success(Pair(newStreak, isNewDay))
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error updating login streak", e)
            Result.failure(e)
        }
    }
    
    suspend fun checkWeeklyActivityStreak(userId: String, hasActivityToday: Boolean): Boolean = withContext(Dispatchers.IO) {
        try {
            // Returns false before reading the user when there was no activity today.
            if (!hasActivityToday) return@withContext false
            
            val user = firestoreRepository.getUser(userId) ?: return@withContext false
            
            // A login streak of at least 7 days counts as a weekly streak
            user.loginStreak >= 7
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking weekly activity streak", e)
            false
        }
    }
    
    suspend fun checkMonthlyContributor(userId: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val user = firestoreRepository.getUser(userId) ?: return@withContext false
            // Reads the stored streak as it is and does not refresh it first.
            user.loginStreak >= 30
        } catch (e: Exception) {
            Log.e("CrowdSolver", "Error checking monthly contributor", e)
            false
        }
    }
    
    private fun isSameDay(timestamp1: Long, timestamp2: Long): Boolean {
        val cal1 = Calendar.getInstance().apply { timeInMillis = timestamp1 }
        val cal2 = Calendar.getInstance().apply { timeInMillis = timestamp2 }
        // Compares year and day-of-year in the default time zone.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
               cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR)
    }
    
    private fun isConsecutiveDay(timestamp1: Long, timestamp2: Long): Boolean {
        val cal1 = Calendar.getInstance().apply { timeInMillis = timestamp1 }
        
        // The day after timestamp1 must fall on the same day as timestamp2
        cal1.add(Calendar.DAY_OF_YEAR, 1)
        return isSameDay(cal1.timeInMillis, timestamp2)
    }
}
