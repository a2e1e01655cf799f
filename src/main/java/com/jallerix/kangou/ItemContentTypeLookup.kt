/*
 * Index-based wrapper that looks up items[i] and returns its content type.
 */
package com.jallerix.kangou

internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])

}
