package com.example.crowdsolver.ui.detail

/**
 * An item of the detail screen's list, the type the list's key and content-type functions
 * (ItemKeyFunction, ItemContentTypeFunction) are written for.
 */
sealed interface ProblemDetailItem
