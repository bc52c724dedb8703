/*
 * Lists the fixed set of achievement badges, each with a display name, a text description of how
 * it is earned and an icon key. The enum holds only this text; nothing in it checks whether a user
 * has met a badge's condition.
 */
package com.example.crowdsolver.data.model

enum class Badge(
    val displayName: String,
    val description: String,
    val icon: String
) {
    FIRST_STEPS("First Steps", "Post your first problem", "first"),
    HELPFUL("Helpful", "Given 10 helpful replies", "helpful"),
    PROBLEM_SOLVER("Problem Solver", "Get 5 replies marked as solutions", "solver"),
    COMMUNITY_BUILDER("Community Builder", "Post 20 problems", "builder"),
    TOP_CONTRIBUTOR("Top Contributor", "Reach 1000 reputation", "contributor"),
    EXPERT_SOLVER("Expert Solver", "Get 20 solutions marked", "expert"),
    MENTOR("Mentor", "Have 3 solutions marked in one week", "mentor"),
    QUALITY_HELPER("Quality Helper", "Get 10+ upvotes on a single reply", "quality"),
    POPULAR_PROBLEM("Popular Problem", "Problem gets 20+ replies", "popular"),
    /**
     * FAST_SOLVER and FAST_RESPONDER share the icon key "fast", and PROBLEM_SOLVER and TOP_SOLVER
     * share "solver", so an icon key alone cannot tell these badges apart.
     */
    FAST_SOLVER("Fast Solver", "Get a solution marked within 24 hours", "fast"),
    CONSISTENT_HELPER("Consistent Helper", "Reply to problems 7 days in a row", "consistent"),
    EARLY_ADOPTER("Early Adopter", "Join in first month", "early"),
    ANONYMOUS_HELPER("Anonymous Helper", "Post 10 anonymous replies", "anonymous"),
    CATEGORY_EXPERT("Category Expert", "Post 10 problems in same category", "category"),
    FAST_RESPONDER("Fast Responder", "Responded within 1 hour", "fast"),
    TOP_SOLVER("Top Solver", "Marked as solution 5 times", "solver")
}
