/*
 * Gives every item a null content type, whatever the item is.
 */
package za.co.raltevex.urbanflowhauling.screens

internal object LoadsTabNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
