// Stand-in for Paper's persistent data API, not Paper itself: only what the plug-in calls.
package org.bukkit.persistence

import org.bukkit.NamespacedKey

class PersistentDataType<T : Any> private constructor(val complexType: Class<T>) {
    companion object {
        val STRING = PersistentDataType(String::class.java)
        val DOUBLE = PersistentDataType(Double::class.javaObjectType)
    }
}

class PersistentDataContainer {
    private val values = HashMap<NamespacedKey, Any>()

    fun <T : Any> set(key: NamespacedKey, type: PersistentDataType<T>, value: T) {
        values[key] = value
    }

    /**
     * A value stored under another type gives null here; Paper throws IllegalArgumentException.
     */
    fun <T : Any> get(key: NamespacedKey, type: PersistentDataType<T>): T? =
        values[key]?.takeIf(type.complexType::isInstance)?.let(type.complexType::cast)

    fun has(key: NamespacedKey, type: PersistentDataType<*>): Boolean = type.complexType.isInstance(values[key])
}
