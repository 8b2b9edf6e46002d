package za.co.raltevex.urbanflowhauling.screens

/**
 * Content type lambda that always returns null, whatever item it gets.
 */
internal object DeliveriesTabItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
