package com.example.crowdsolver.ui.detail

// Orders reply trees by their total upvotes, highest first
class ReplyTreeUpvotesComparator(
    private val calculateTotalUpvotes: (ReplyTree) -> Int
) : Comparator<ReplyTree> {
    override fun compare(a: ReplyTree, b: ReplyTree): Int {
        return compareValues(calculateTotalUpvotes(b), calculateTotalUpvotes(a))
    }
}
