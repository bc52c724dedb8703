/*
 * Keeps an in-memory list of sample problems in a single MutableStateFlow and exposes it as a
 * read-only flow. The list is filled once at construction, replaced wholesale by refreshProblems
 * after a delay, and edited by upvoteProblem, which swaps in a copied list with one entry changed.
 * Because every change assigns a new list to the same state, collectors of getProblems see each
 * update. A refresh discards any upvote toggles made before it.
 */
package com.example.crowdsolver.data.repository

import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.User
import com.example.crowdsolver.domain.repository.ProblemRepository
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Has no external source: all data comes from generateMockProblems, so each instance starts with
 * its own independent list.
 */
class ProblemRepositoryImpl : ProblemRepository {
    
    /**
     * Single source of truth that only this class writes to; it is empty only until the init block
     * runs.
     */
    private val _problems = MutableStateFlow<List<Problem>>(emptyList())
    
    init {
        // Initialize with mock data
        _problems.value = generateMockProblems()
    }
    
    /**
     * Returns a read-only view of the same state, so collectors receive the current list
     * immediately and then every later replacement.
     */
    override fun getProblems(): Flow<List<Problem>> = _problems.asStateFlow()
    
    override suspend fun refreshProblems() {
        // Simulate network delay
        delay(1500)
        
        // Shuffle freshly generated mock data to simulate new content
        val refreshedProblems = generateMockProblems().shuffled()
        // Replacing the value rebuilds all timestamps relative to now and resets every upvote flag
        // and count to the generated values.
        _problems.value = refreshedProblems
    }
    
    override suspend fun upvoteProblem(problemId: String): Result<Unit> {
        return try {
            delay(300) // Simulate network delay
            
            // Works on a copy because StateFlow only emits when the new value differs from the old
            // one, so mutating and reassigning the same list would not notify collectors.
            val currentProblems = _problems.value.toMutableList()
            val problemIndex = currentProblems.indexOfFirst { it.id == problemId }
            
            // An unknown id leaves the list untouched yet still returns success.
            if (problemIndex != -1) {
                val problem = currentProblems[problemIndex]
                // Toggles the vote: a problem at 45 votes and not upvoted becomes 46 and upvoted,
                // and a second call brings it back to 45 and not upvoted.
                currentProblems[problemIndex] = problem.copy(
                    isUpvoted = !problem.isUpvoted,
                    upvoteCount = if (problem.isUpvoted) {
                        problem.upvoteCount - 1
                    } else {
                        problem.upvoteCount + 1
                    }
                )
                _problems.value = currentProblems
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * Builds a fresh list on each call, with creation times computed from the current clock.
     */
    private fun generateMockProblems(): List<Problem> {
        val users = listOf(
            User(
                id = "1",
                name = "Sarah Chen",
                null,
                reputation = 1250
            ),
            User(
                id = "2", 
                name = "Marcus Johnson",
                null,
                reputation = 890
            ),
            User(
                id = "3",
                name = "Priya Patel",
                null,
                reputation = 2100
            ),
            User(
                id = "4",
                name = "Alex Rivera",
                null,
                reputation = 650
            ),
            User(
                id = "5",
                name = "Emma Wilson",
                null,
                reputation = 1500
            )
        )
        
        // Problems pick categories by index, so reordering this list changes which category each
        // one gets; index 3 is Finance and index 5 is Education.
        val categories = listOf("Career", "Relationships", "Health", "Finance", "Technology", "Education")
        
        // Six problems with ids 1 to 6, each one hour older than the previous; the first user
        // authors both problem 1 and problem 6.
        return listOf(
            Problem(
                id = "1",
                title = "How to negotiate a better salary?",
                description = "I've been at my current company for 2 years and feel I'm underpaid. How do I approach my manager about a raise?",
                category = categories[0],
                createdAt = Date(System.currentTimeMillis() - 3600000), // 1 hour ago
                authorId = users[0].id,
                author = users[0],
                replyCount = 12,
                upvoteCount = 45,
                isUpvoted = false
            ),
            Problem(
                id = "2",
                title = "Struggling with work-life balance",
                description = "My job is consuming all my time. I can't remember the last time I had a proper weekend. Any advice?",
                category = categories[0],
                createdAt = Date(System.currentTimeMillis() - 7200000), // 2 hours ago
                authorId = users[1].id,
                author = users[1],
                replyCount = 8,
                upvoteCount = 32,
                isUpvoted = true
            ),
            Problem(
                id = "3",
                title = "Best way to save for a house?",
                description = "I'm 28 and want to buy my first home in 3 years. What's the smartest savings strategy?",
                category = categories[3],
                createdAt = Date(System.currentTimeMillis() - 10800000), // 3 hours ago
                authorId = users[2].id,
                author = users[2],
                replyCount = 15,
                upvoteCount = 67,
                isUpvoted = false
            ),
            Problem(
                id = "4",
                title = "Learning a new language at 35",
                description = "I want to learn Spanish but worried I'm too old. Has anyone successfully learned a language later in life?",
                category = categories[5],
                createdAt = Date(System.currentTimeMillis() - 14400000), // 4 hours ago
                authorId = users[3].id,
                author = users[3],
                replyCount = 20,
                upvoteCount = 89,
                isUpvoted = false
            ),
            Problem(
                id = "5",
                title = "Dealing with social anxiety",
                description = "I freeze up in social situations and it's affecting my career. What strategies have worked for others?",
                category = categories[2],
                createdAt = Date(System.currentTimeMillis() - 18000000), // 5 hours ago
                authorId = users[4].id,
                author = users[4],
                replyCount = 25,
                upvoteCount = 112,
                isUpvoted = true
            ),
            Problem(
                id = "6",
                title = "Switching careers to tech",
                description = "I'm a teacher but want to transition to software development. Where should I start?",
                category = categories[4],
                createdAt = Date(System.currentTimeMillis() - 21600000), // 6 hours ago
                authorId = users[0].id,
                author = users[0],
                replyCount = 18,
                upvoteCount = 78,
                isUpvoted = false
            )
        )
    }
}
