/*
 * Turns a list index into a content type by applying the given function to the item at that index.
 */
package za.co.raltevex.urbanflowhauling.screens

internal class LoadsTabItemsContentType(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
      return contentType(items[index])
    }
}
