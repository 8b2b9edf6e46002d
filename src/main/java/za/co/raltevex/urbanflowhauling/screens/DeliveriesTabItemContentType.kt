/*
 * Turns an item-based contentType function into an index-based one by looking up items[index].
 */
package za.co.raltevex.urbanflowhauling.screens

internal class DeliveriesTabItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
