package com.example.crowdsolver.ui.detail

/**
 * Item Key Function
 * Applies the given key function to the item at an index
 */
internal class ItemKeyFunction(
    private val key: (Int, ProblemDetailItem) -> Any,
    private val items: List<ProblemDetailItem>
) : (Int) -> Any {
    /**
     * The index must be within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
