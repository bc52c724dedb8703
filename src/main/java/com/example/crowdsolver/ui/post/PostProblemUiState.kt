/*
 * Holds the form state for posting a problem as one immutable value, with every field defaulting
 * to empty, false or null. Each error string stays null until something sets it.
 */
package com.example.crowdsolver.ui.post

data class PostProblemUiState(
    val title: String = "",
    val description: String = "",
    val category: String = "",
    val titleError: String? = null,
    val descriptionError: String? = null,
    val categoryError: String? = null,
    val isPosting: Boolean = false,
    val isAnonymous: Boolean = false,
    val imageUris: List<String> = emptyList(),
    val isUploadingImages: Boolean = false,
    val emotionalTags: List<String> = emptyList(),
    val votingType: String? = null, // "yes_no", "a_vs_b", or null
    val voteOptionA: String = "",
    val voteOptionB: String = ""
) {
    /**
     * These caps are compile-time constants on the companion, so they can be read without an
     * instance.
     */
    companion object {
        const val MAX_DESCRIPTION_LENGTH = 3600
        const val MAX_IMAGES = 5
    }
}
