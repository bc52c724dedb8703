package com.example.crowdsolver.ui.detail

import com.example.crowdsolver.data.model.Reply

// A recursive data class to hold replies and their nested counterparts
data class ReplyTree(
    val reply: Reply,
    val nestedReplies: List<ReplyTree> = emptyList()
)
