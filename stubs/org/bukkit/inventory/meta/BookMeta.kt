// Stand-in for the Paper server API, not a server: item meta, and a written book's title and pages.
package org.bukkit.inventory.meta

interface ItemMeta {
    fun clone(): ItemMeta
}

data class BookMeta(var title: String? = null, var pages: List<String> = emptyList()) : ItemMeta {
    override fun clone() = copy()

    internal fun serialize() = mapOf("title" to title, "pages" to pages)

    internal companion object {
        fun deserialize(map: Map<*, *>) = BookMeta(map["title"] as String?, (map["pages"] as List<*>).map { it as String })
    }
}
