// Stand-in for the Paper server API, not a server: YAML files on SnakeYAML, with ItemStacks as maps.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.inventory.ItemStack
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

class YamlConfiguration {
    private val values = LinkedHashMap<String, Any?>()

    /**
     * Paths are flat keys here, whereas Bukkit splits them at dots into nested sections.
     */
    fun set(path: String, value: Any?) { values[path] = value }

    fun getItemStack(path: String) = values[path] as? ItemStack

    fun save(file: File) {
        val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
        file.writeText(Yaml(options).dump(values.mapValues { (_, value) -> (value as? ItemStack)?.serialize() ?: value }))
    }

    fun load(file: File) {
        val loaded = file.reader().use { Yaml().load<Map<String, Any?>>(it) } ?: emptyMap()
        for ((path, value) in loaded) values[path] = (value as? Map<*, *>)?.let { ItemStack.deserialize(it) } ?: value
    }

    companion object {
        fun loadConfiguration(file: File) = YamlConfiguration().apply { load(file) }
    }
}
