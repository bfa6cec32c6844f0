// Stand-ins for React Native's bridge maps and arrays: plain Java collections in place of the
// native-backed ones, which need React Native's native libraries.
package com.facebook.react.bridge

interface ReadableMap {
  fun hasKey(name: String): Boolean

  fun isNull(name: String): Boolean

  fun getString(name: String): String?

  fun getDouble(name: String): Double

  fun getInt(name: String): Int

  fun getMap(name: String): ReadableMap?

  fun getArray(name: String): ReadableArray?
}

/**
 * There is no getBoolean here, unlike React Native's ReadableMap, so a stored boolean reads back
 * only through get.
 */
interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putNull(key: String)

  fun putBoolean(key: String, value: Boolean)

  fun putDouble(key: String, value: Double)

  fun putInt(key: String, value: Int)
}

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  operator fun get(name: String): Any? = values[name]

  override fun hasKey(name: String) = values.containsKey(name)

  override fun isNull(name: String) = values[name] == null

  override fun getString(name: String) = values[name] as String?

  override fun getDouble(name: String) = (values[name] as Number).toDouble()

  override fun getInt(name: String) = (values[name] as Number).toInt()

  override fun getMap(name: String) = values[name] as ReadableMap?

  override fun getArray(name: String) = values[name] as ReadableArray?

  override fun putString(key: String, value: String?) = values.set(key, value)

  override fun putNull(key: String) = values.set(key, null)

  override fun putBoolean(key: String, value: Boolean) = values.set(key, value)

  override fun putDouble(key: String, value: Double) = values.set(key, value)

  override fun putInt(key: String, value: Int) = values.set(key, value)

  companion object {
    @JvmStatic
    fun of(vararg keysAndValues: Any?) = JavaOnlyMap().apply {
      keysAndValues.toList().chunked(2).forEach { (key, value) -> values[key as String] = value }
    }
  }
}

class JavaOnlyArray(private val values: List<Any?>) : ReadableArray {
  override fun size() = values.size

  override fun getMap(index: Int) = values[index] as ReadableMap?

  companion object {
    @JvmStatic
    fun of(vararg values: Any?) = JavaOnlyArray(values.toList())
  }
}

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()
}
