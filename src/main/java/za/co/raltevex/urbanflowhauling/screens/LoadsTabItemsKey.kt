/*
 * Turns a list index into a key by applying the given function to the item at that index.
 */
package za.co.raltevex.urbanflowhauling.screens

internal class LoadsTabItemsKey(
    private val key: (item: Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
      return key(items[index])
    }
}
