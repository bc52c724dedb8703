/*
 * Orders problems by createdAt, newest first, by swapping the compared arguments.
 */
package com.example.crowdsolver.data.firestore

import com.example.crowdsolver.data.model.Problem

internal class ProblemCreatedAtDescending : Comparator<Problem> {
    override fun compare(a: Problem, b: Problem): Int =
        compareValues(b.createdAt, a.createdAt)
}
