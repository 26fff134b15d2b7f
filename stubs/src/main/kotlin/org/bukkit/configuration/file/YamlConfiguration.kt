// Stand-in for Paper's YAML configuration, not Paper itself: only the getters, set and save that the
// plug-in calls, on dotted paths, over SnakeYAML.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

open class FileConfiguration {
    protected val root = LinkedHashMap<String, Any?>()

    fun get(path: String): Any? =
        path.split('.').fold(root as Any?) { node, part -> (node as? Map<*, *>)?.get(part) ?: return null }

    fun getString(path: String, def: String?): String? = get(path)?.takeIf { it !is Map<*, *> }?.toString() ?: def
    fun getDouble(path: String, def: Double): Double = (get(path) as? Number)?.toDouble() ?: def
    fun getInt(path: String, def: Int): Int = (get(path) as? Number)?.toInt() ?: def
    fun getLong(path: String, def: Long): Long = (get(path) as? Number)?.toLong() ?: def
    fun getBoolean(path: String, def: Boolean): Boolean = get(path) as? Boolean ?: def
    fun getStringList(path: String): List<String> = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()

    /** The top-level keys; nested keys (deep = true) are not listed by this stand-in. */
    @Suppress("UNUSED_PARAMETER")
    fun getKeys(deep: Boolean): Set<String> = root.keys.toSet()

    fun set(path: String, value: Any?) {
        val parts = path.split('.')
        @Suppress("UNCHECKED_CAST")
        val parent = parts.dropLast(1).fold(root as MutableMap<String, Any?>) { node, part ->
            node[part] as? MutableMap<String, Any?> ?: LinkedHashMap<String, Any?>().also { node[part] = it }
        }
        if (value == null) parent.remove(parts.last()) else parent[parts.last()] = value
    }

    fun save(file: File) {
        file.parentFile?.mkdirs()
        val options = DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }
        file.writeText(Yaml(options).dump(root))
    }
}

class YamlConfiguration : FileConfiguration() {
    companion object {
        /** An absent file gives an empty configuration. */
        fun loadConfiguration(file: File): YamlConfiguration = YamlConfiguration().apply {
            if (file.exists()) file.reader().use { Yaml().load<Map<*, *>?>(it) }?.forEach { (k, v) -> root[k.toString()] = v }
        }
    }
}
