package com.example.crowdsolver.domain.service

/**
 * Assigned by getTrendingStatus, and the first matching threshold wins.
 */
enum class TrendingStatus {
    HOT,      // Very active, high engagement
    ACTIVE,    // Active discussion
    NEW,       // New with some engagement
    NORMAL    // Standard
}
