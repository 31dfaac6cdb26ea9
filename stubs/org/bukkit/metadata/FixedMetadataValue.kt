// Stand-in for the Paper server API, not a server: metadata values that plug-ins set on entities.
package org.bukkit.metadata

import org.bukkit.plugin.Plugin

interface MetadataValue {
    val owningPlugin: Plugin
    fun value(): Any?
}

class FixedMetadataValue(override val owningPlugin: Plugin, private val value: Any?) : MetadataValue {
    override fun value() = value
}
