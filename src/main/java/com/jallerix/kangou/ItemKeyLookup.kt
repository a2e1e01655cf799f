/*
 * Turns a per-item key function into a per-index one for index-based callbacks.
 */
package com.jallerix.kangou

/** Adapt a (Any?) -> Any? into an (Int) -> Any? by indexing into [items]. */
internal class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * An index outside items throws, and so does a null key (LazyColumn's keys are non-null).
     */
    override fun invoke(i: Int): Any = key(items[i])!!
}
