/*
 * Defines navigation destinations, each a singleton holding its route pattern; braced segments are
 * placeholders that the createRoute functions fill with real ids.
 */
package com.example.crowdsolver.navigation

sealed class Screen(val route: String) {
    object Home : Screen("home")

    object Post : Screen("post")

    object Profile : Screen("profile")

    object Auth : Screen("auth")

    object Notifications : Screen("notifications")

    object PostProblem : Screen("post_problem")

    object ProblemDetail : Screen("problem_detail/{problemId}") {
        fun createRoute(problemId: String, replyId: String? = null) = "problem_detail/$problemId"
        
        /**
         * Nested destination whose route pattern adds a reply id segment after the problem id.
         */
        object WithReplyId : Screen("problem_detail/{problemId}/reply/{replyId}") {
            fun createRoute(problemId: String, replyId: String) = "problem_detail/$problemId/reply/$replyId"
        }
    }

    object Solve : Screen("solve")
}
