/*
 * Tests the point and ranking rules of the domain services on top of FirestoreRepository and the
 * shared FirebaseStubs store, reset before each test. ReputationService awards are checked against
 * the stored reputation and its level boundaries. LeaderboardService builds ranked entries from
 * real accounts, problems, replies and a solution. StreakService works from stored login dates,
 * and DatabaseSeeder is checked against what it writes. TrendingService and ToneDetector are
 * called as pure functions with worked inputs.
 */
package com.example.crowdsolver.domain.service

import com.example.crowdsolver.data.firestore.FirestoreRepository
import com.example.crowdsolver.data.model.ConversationTone
import com.example.crowdsolver.data.model.Problem
import com.example.crowdsolver.data.model.Reply
import com.example.crowdsolver.data.model.ToneDetector
import com.example.crowdsolver.data.model.UserLevel
import com.example.crowdsolver.signUpTestUser
import com.example.crowdsolver.storeTestProblem
import kotlinx.coroutines.flow.first
import com.example.crowdsolver.utils.DatabaseSeeder
import com.google.firebase.FirebaseStubs
import com.google.firebase.firestore.FirebaseFirestore
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.tasks.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ServiceRulesTest {

    private lateinit var repository: FirestoreRepository

    @Before
    fun setUp() {
        FirebaseStubs.reset()
        repository = FirestoreRepository()
    }

    /**
     * Users are written straight to Firestore with name and reputation 0. Any extra fields are
     * added with map plus, so a "reputation" pair replaces the default.
     */
    private fun createUser(id: String, vararg fields: Pair<String, Any>) = runBlocking {
        FirebaseFirestore.getInstance().collection("users").document(id)
            .set(mapOf<String, Any>("name" to id, "reputation" to 0) + fields).await()
    }

    private fun reputation(id: String) = runBlocking { repository.getUser(id)!!.reputation }

    @Test
    fun reputationAwardsAddPointsAndCrossingALevelIsALevelUp() = runBlocking {
        val service = ReputationService(repository)
        createUser("u", "reputation" to 95)

        // Starting at 95, posting a problem lands exactly on 100, so the award is 5 points.
        service.awardPostProblem("u").getOrThrow()
        assertEquals(100, reputation("u"))
        // Only a move into a new level is reported: 95 to 100 crosses into SILVER. Going 100 to
        // 150 stays in the same level, and 600 to 400 is a drop, so both give null.
        assertEquals(UserLevel.SILVER, service.checkLevelUp(95, 100))
        assertNull(service.checkLevelUp(100, 150))
        assertNull(service.checkLevelUp(600, 400))

        // An upvote when the reply already holds MAX_UPVOTE_POINTS_PER_REPLY, and engagement with
        // 4 replies, both leave the score at 100.
        service.awardUpvote("u", currentUpvotePoints = ReputationService.MAX_UPVOTE_POINTS_PER_REPLY).getOrThrow()
        service.awardProblemEngagement("u", replyCount = 4).getOrThrow()
        assertEquals(100, reputation("u"))
        // A first helpful reply adds 15, taking 100 to 115.
        service.awardHelpfulReply("u", isFirstReply = true).getOrThrow()
        assertEquals(115, reputation("u"))

        // 2 replies cap upvote points at 40: 1*5 + 2*10 + 1*50 + 40.
        assertEquals(115, service.recalculateReputation("u", 1, 2, 1, upvotesReceived = 30).getOrThrow())
        // recalculateReputation also stores its result, not only returns it.
        assertEquals(115, reputation("u"))
        // An award for a user with no document fails instead of creating one.
        assertTrue(service.awardDailyLogin("nobody").isFailure)
    }

    @Test
    fun leaderboardRanksStoredUsersByReputationWithTheirActivity() = runBlocking {
        val service = LeaderboardService(repository)
        // With no users stored, the board is an empty list, not a failure.
        assertEquals(emptyList<LeaderboardEntry>(), service.getAllTimeLeaders().first())

        val ann = signUpTestUser("Ann", "ann@example.com")
        val bea = signUpTestUser("Bea", "bea@example.com")
        val cal = signUpTestUser("Cal", "cal@example.com")
        // Reputations 40, 120 and 600 are set directly. With limit 2 the board keeps Cal (600,
        // GOLD) and Bea (120, SILVER) in that order and drops Ann.
        listOf(ann to 40, bea to 120, cal to 600).forEach { (id, rep) -> repository.updateUserReputationDirectly(id, rep).getOrThrow() }
        val problemId = storeTestProblem(ann)
        storeTestProblem(cal)
        val replyId = repository.createReply(Reply(id = "", problemId = problemId, content = "Try a washer", authorId = bea, createdAt = Date())).getOrThrow()
        repository.createReply(Reply(id = "", problemId = problemId, content = "Call a plumber", authorId = bea, createdAt = Date())).getOrThrow()
        // Cal posted one problem, and Bea wrote both replies, one of them marked as the solution.
        // These are the counts the expected entries carry, ending with their places 1 and 2.
        repository.markReplyAsSolution(problemId, replyId).getOrThrow()

        val board = service.getAllTimeLeaders(limit = 2).first()
        assertEquals(listOf(
            LeaderboardEntry(cal, "Cal", 600, UserLevel.GOLD, 1, 0, 0, 1),
            LeaderboardEntry(bea, "Bea", 120, UserLevel.SILVER, 0, 2, 1, 2)
        ), board)
    }

    @Test
    fun loginStreakGrowsOnConsecutiveDaysAndResetsAfterAGap() = runBlocking {
        val service = StreakService(repository)
        val day = 24 * 60 * 60 * 1000L
        // Today at noon keeps "one day earlier" and "two days earlier" on the previous calendar
        // days whatever hour the test runs.
        val noon = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis
        createUser("yesterday", "loginStreak" to 3, "lastLoginDate" to noon - day)
        createUser("gap", "loginStreak" to 3, "lastLoginDate" to noon - 2 * day)
        createUser("new")

        // A login the day after the last one raises 3 to 4 and reports an increase. A repeat login
        // on the same day keeps 4 and reports no change.
        assertEquals(4 to true, service.updateLoginStreak("yesterday").getOrThrow())
        assertEquals(4 to false, service.updateLoginStreak("yesterday").getOrThrow())
        // A two-day gap starts the streak over at 1, and so does a user with no stored streak. An
        // unknown user fails.
        assertEquals(1 to true, service.updateLoginStreak("gap").getOrThrow())
        assertEquals(1 to true, service.updateLoginStreak("new").getOrThrow())
        assertTrue(service.updateLoginStreak("missing").isFailure)
    }

    @Test
    fun trendingScoreWeighsActivityDecaysWithAgeAndRewardsFastReplies() {
        val now = Date()
        val hour = 3_600_000L
        val fresh = Problem(title = "t", description = "d", category = "c", createdAt = now, authorId = "a")
        val dayOld = fresh.copy(createdAt = Date(now.time - 24 * hour))

        // 3 replies * 2 + 2 responders * 0.5 + 4 upvotes * 1 = 11
        assertEquals(11.0, TrendingService.calculateTrendingScore(fresh, 3, 2, 4, null, now), 1e-9)
        // Twenty-four hours of age halve the score, 11 to 5.5.
        assertEquals(5.5, TrendingService.calculateTrendingScore(dayOld, 3, 2, 4, null, now), 1e-9)
        // First reply 12 minutes ago: replies get 0.6 more of their weight.
        assertEquals(14.6, TrendingService.calculateTrendingScore(fresh, 3, 2, 4, Date(now.time - 12 * 60_000), now), 1e-9)
        // A solved problem scores 10% more: 11 times 1.1 is 12.1.
        assertEquals(12.1, TrendingService.calculateTrendingScore(fresh.copy(solved = true), 3, 2, 4, null, now), 1e-9)
        // A score of 60 with a second argument of 2.0 falls in the ACTIVE band.
        assertEquals(TrendingStatus.ACTIVE, TrendingService.getTrendingStatus(60.0, 2.0))
    }

    @Test
    fun toneFollowsTheShareOfReactions() {
        val problem = Problem(title = "t", description = "d", category = "c", createdAt = Date(), authorId = "a")
        // Each reaction key maps to n distinct user ids, so a pair's count is the number of users
        // who reacted that way.
        fun reply(vararg reactions: Pair<String, Int>) = Reply(id = "r", problemId = "p", content = "c", authorId = "a",
            createdAt = Date(), reactions = reactions.associate { (k, n) -> k to List(n) { "u$it" } })

        // No replies at all reads as CALM.
        assertEquals(ConversationTone.CALM, ToneDetector.detectTone(problem, emptyList()))
        // Four disagree out of ten reactions is HEATED, while three out of ten next to seven agree
        // is SUPPORTIVE, so the share of disagreement decides it.
        assertEquals(ConversationTone.HEATED, ToneDetector.detectTone(problem, listOf(reply("disagree" to 4, "Helpful" to 6))))
        assertEquals(ConversationTone.SUPPORTIVE, ToneDetector.detectTone(problem, listOf(reply("disagree" to 3, "agree" to 7))))
        // Three replies with only "wow" reactions read as THOUGHTFUL.
        assertEquals(ConversationTone.THOUGHTFUL, ToneDetector.detectTone(problem, List(3) { reply("wow" to 2) }))
    }

    @Test
    fun seederCreatesAsManyProblemsAsItReports() = runBlocking {
        val created = DatabaseSeeder.seedProblems(count = 3, authorId = "seed", firestoreRepository = repository).getOrThrow()

        // The reported count must match what is stored under the author, and each seeded problem
        // has a non-blank title and category.
        assertEquals(3, created)
        val (problems, _) = repository.getProblemsByUser("seed").getOrThrow()
        assertEquals(3, problems.size)
        assertTrue(problems.all { it.title.isNotBlank() && it.category.isNotBlank() })
    }
}
