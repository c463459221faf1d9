// Stand-in for React Native's Arguments, ReadableArray, WritableArray, ReadableMap and WritableMap,
// backed by plain JVM collections (the real ones are native). The host creates arrays and reads
// maps; the modules write maps.
package com.facebook.react.bridge

object Arguments {
    @JvmStatic
    fun createMap(): WritableMap = JavaOnlyMap()

    @JvmStatic
    fun fromList(list: List<*>): WritableArray = JavaOnlyArray(list)
}

interface ReadableArray {
    fun size(): Int

    fun getString(index: Int): String?
}

interface WritableArray : ReadableArray

interface ReadableMap {
    fun hasKey(name: String): Boolean

    fun getBoolean(name: String): Boolean

    fun getString(name: String): String?

    fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
    fun putBoolean(key: String, value: Boolean)

    fun putDouble(key: String, value: Double)

    fun putString(key: String, value: String?)
}

class JavaOnlyArray(private val values: List<*>) : WritableArray {
    override fun size(): Int = values.size

    override fun getString(index: Int): String? = values[index] as String?
}

class JavaOnlyMap : WritableMap {
    private val values = HashMap<String, Any?>()

    override fun hasKey(name: String): Boolean = values.containsKey(name)

    override fun getBoolean(name: String): Boolean = values.getValue(name) as Boolean

    /**
     * A missing key throws NoSuchElementException here, where React Native's JavaOnlyMap returns
     * null.
     */
    override fun getString(name: String): String? = values.getValue(name) as String?

    override fun toHashMap(): HashMap<String, Any?> = HashMap(values)

    override fun putBoolean(key: String, value: Boolean) {
        values[key] = value
    }

    override fun putDouble(key: String, value: Double) {
        values[key] = value
    }

    override fun putString(key: String, value: String?) {
        values[key] = value
    }

    /**
     * Keys print sorted here; React Native's JavaOnlyMap prints its HashMap's own order.
     */
    override fun toString(): String = values.toSortedMap().toString()
}
