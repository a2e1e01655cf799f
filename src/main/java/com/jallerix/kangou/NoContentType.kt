/*
 * Constant function object that maps any argument, including null, to null.
 */
package com.jallerix.kangou

/** Default content type: none for every item. */
internal object NoContentType : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? = null

}
