/*
 * Records an outcome with its type, description, optional decision, creation time and author.
 */
package com.example.crowdsolver.data.model

import java.util.Date

data class Outcome(
    val type: String,
    val description: String,
    val decision: String? = null,
    val createdAt: Date,
    val authorId: String
)
