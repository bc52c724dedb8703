/*
 * Orders conversations by lastActivityAt, most recent first, because the arguments are swapped
 * inside compareValues.
 */
package com.example.crowdsolver.data.firestore

import com.example.crowdsolver.data.model.OngoingConversation

internal class OngoingConversationLastActivityDescending : Comparator<OngoingConversation> {
    override fun compare(a: OngoingConversation, b: OngoingConversation): Int =
        compareValues(b.lastActivityAt, a.lastActivityAt)
}
