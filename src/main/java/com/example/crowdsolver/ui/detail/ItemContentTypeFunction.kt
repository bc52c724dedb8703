package com.example.crowdsolver.ui.detail

/**
 * Content Type Function
 * Default content type: none for every item
 */
internal class ItemContentTypeFunction(
    private val items: List<ProblemDetailItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check, so a bad index still throws; every item shares one null
        // type.
        items[index]
        return null
    }
    }
