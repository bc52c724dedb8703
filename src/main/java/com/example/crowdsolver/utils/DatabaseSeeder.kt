/*
 * Writes a batch of randomly generated test problems, all under one author, through the
 * repository's createProblem call, one at a time on the IO dispatcher. Each loop pass draws a
 * timestamp, text, category and stats from Random and the fixed lists below, builds a Problem, and
 * awaits the write before pausing briefly. A failed write or thrown exception for one item is
 * logged and skipped, so the loop goes on. The caller gets back only the count of successful
 * writes, wrapped in a Result.
 */
package com.example.crowdsolver.utils

import android.util.Log

import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.Problem

import java.util.Date

import kotlin.random.Random

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Utility object to seed the database with test problems
 */
object DatabaseSeeder {
    
    /**
     * Each problem's category is drawn uniformly from these eight values, independently of its
     * title.
     */
    private val categories = listOf(
        "Technology",
        "Finance",
        "Career",
        "Relationships",
        "Health",
        "Education",
        "Business",
        "Lifestyle"
    )
    
    /**
     * Titles are chosen by a random index separate from the description's, so a seeded title and
     * description usually do not match.
     */
    private val sampleTitles = listOf(
        "How do I improve my coding skills?",
        "What's the best investment strategy for beginners?",
        "How to negotiate a better salary?",
        "Dealing with difficult coworkers",
        "Best practices for remote work",
        "How to start a side business?",
        "Managing work-life balance",
        "Learning a new programming language",
        "Understanding cryptocurrency",
        "Career change advice needed",
        "How to build better relationships?",
        "Time management tips",
        "Starting a fitness routine",
        "Budgeting for beginners",
        "Networking strategies",
        "Productivity hacks",
        "Mental health and stress management",
        "Public speaking tips",
        "Learning new skills online",
        "Building a personal brand"
    )
    
    /**
     * This list holds twenty entries, but seedProblems draws from it with its own random index,
     * not by position alongside sampleTitles.
     */
    private val sampleDescriptions = listOf(
        "I've been trying to improve my coding skills but feel stuck. What resources or approaches would you recommend?",
        "I'm new to investing and want to start building wealth. What should I focus on first?",
        "I've been at my current company for 2 years and feel I'm underpaid. How do I approach my manager?",
        "I have a coworker who makes the workplace difficult. How do I handle this professionally?",
        "I'm transitioning to remote work. What are some best practices I should follow?",
        "I want to start a side business but don't know where to begin. Any advice?",
        "I'm struggling to balance my work and personal life. How do others manage this?",
        "I want to learn a new programming language. What's the best way to get started?",
        "I'm curious about cryptocurrency but don't understand it. Can someone explain the basics?",
        "I'm considering a career change but feel uncertain. What should I consider?",
        "I want to improve my relationships with friends and family. Any tips?",
        "I feel like I'm always running out of time. How can I manage my time better?",
        "I want to start exercising but don't know where to begin. Any advice?",
        "I'm trying to get better at budgeting. What are some good strategies?",
        "I want to expand my professional network. How do I do this effectively?",
        "I'm looking for ways to be more productive. What techniques work best?",
        "I've been feeling stressed lately. How do you manage mental health?",
        "I have to give a presentation soon and I'm nervous. Any tips?",
        "I want to learn new skills online. What platforms or courses do you recommend?",
        "I'm trying to build my personal brand. What should I focus on?"
    )
    
    /**
     * Seed the database with test problems
     * @param count Number of problems to create
     * @param authorId Author ID to use for all problems
     * @param firestoreRepository Firestore repository instance
     * @return Result containing number of successfully created problems
     */
    suspend fun seedProblems(
        count: Int = 50,
        authorId: String = "test_user_${System.currentTimeMillis()}",
        firestoreRepository: FirestoreRepository
    ): Result<Int> = withContext(Dispatchers.IO) {
        // The outer try returns Result.failure only for an exception thrown outside the per-item
        // try; per-item errors never reach it.
        return@withContext try {
            Log.d("DatabaseSeeder", "Starting to seed $count problems...")
            var successCount = 0
            // All timestamps are offsets back from this one instant, so every createdAt falls
            // within the thirty days before seeding started.
            val baseTime = System.currentTimeMillis()
            
            // With count zero or negative the loop body never runs, and the result is success with
            // zero.
            for (i in 0 until count) {
                try {
                    // Create problems with different timestamps to show variety
                    val daysAgo = Random.nextInt(0, 30)
                    // Example: daysAgo 2, hoursAgo 3, minutesAgo 5 gives 172,800,000 + 10,800,000
                    // + 300,000 = 183,900,000 ms before baseTime.
                    val hoursAgo = Random.nextInt(0, 24)
                    val minutesAgo = Random.nextInt(0, 60)
                    
                    // The Long literal in each term makes its last multiplication Long. The
                    // largest offset, 29 days 23 hours 59 minutes, stays under thirty days.
                    val createdAt = Date(
                        baseTime - 
                        (daysAgo * 24 * 60 * 60 * 1000L) -
                        (hoursAgo * 60 * 60 * 1000L) -
                        (minutesAgo * 60 * 1000L)
                    )
                    
                    val title = sampleTitles[Random.nextInt(sampleTitles.size)]
                    val description = sampleDescriptions[Random.nextInt(sampleDescriptions.size)]
                    val category = categories[Random.nextInt(categories.size)]
                    
                    // Vary the stats to show different contribution levels
                    val answersCount = Random.nextInt(0, 20)
                    val upvotes = Random.nextInt(0, 50)
                    // The two flags are drawn independently, so solved is true with a chance of
                    // about 1 − 0.85 × 0.9, or 23.5%.
                    val best = Random.nextBoolean() && Random.nextInt(10) < 3 // About 15% have best
                    val hasBestAnswer = Random.nextBoolean() && Random.nextInt(10) < 2 // About 10% have best answer
                    
                    // The stored reply and upvote counts are random numbers only; no replies or
                    // votes are created, since votes is left empty.
                    val problem = Problem(
                        id = "",
                        title = title,
                        description = description,
                        category = category,
                        createdAt = createdAt,
                        authorId = authorId,
                        replyCount = answersCount,
                        upvoteCount = upvotes,
                        solved = best || hasBestAnswer,
                        isAnonymous = false,
                        votes = emptyMap(),
                        votingType = null,
                        imageUrls = emptyList(),
                        emotionalTags = emptyList()
                    )
                    
                    // The write is awaited before the next item, so problems are created one after
                    // another, never concurrently.
                    val result = firestoreRepository.createProblem(problem)
                    if (result.isSuccess) {
                        // Only successful writes are counted. A progress line is logged at every
                        // tenth success, for example at 10, 20 and 30.
                        successCount++
                        if (successCount % 10 == 0) {
                            Log.d("DatabaseSeeder", "Created $successCount problems so far...")
                        }
                    } else {
                        // The item number is shown one-based, so i = 0 is logged as problem 1.
                        Log.e("DatabaseSeeder", "Failed to create problem ${i + 1}: ${result.exceptionOrNull()?.message}")
                    }
                    
                    // Small delay between writes
                    delay(50)
                } catch (e: Exception) {
                    // A cancelled caller stops the seeding here instead of being logged as one failed write
                    ensureActive()
                    // The exception is logged with its stack trace, then the loop moves on to the
                    // next index without counting this item.
                    Log.e("DatabaseSeeder", "Error creating problem ${i + 1}: ${e.message}", e)
                }
            }
            
            Log.d("DatabaseSeeder", "Seeding complete! Successfully created $successCount out of $count problems")
            // This is success even when some writes failed; callers compare the returned number
            // with count to see the shortfall.
            Result.success(successCount)
        } catch (e: Exception) {
            Log.e("DatabaseSeeder", "Error during seeding: ${e.message}", e)
            Result.failure(e)
        }
    }
}
