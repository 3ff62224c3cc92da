// Stand-in for the Firebase document store, which can't be had here: documents are kept in memory,
// one map of documents for each collection path, and read and written for real.
package stubs

object FirebaseStore {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()

    @Synchronized
    fun set(collection: String, id: String, document: Map<String, Any?>) {
        collections.getOrPut(collection) { LinkedHashMap() }[id] = document
    }

    @Synchronized
    fun get(collection: String): List<Map<String, Any?>> = collections[collection]?.values?.toList() ?: emptyList()
}
