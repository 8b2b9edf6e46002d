package za.co.raltevex.urbanflowhauling.screens

/**
 * Item key lambda that always returns null, whatever item it gets.
 */
internal object DeliveriesTabItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
