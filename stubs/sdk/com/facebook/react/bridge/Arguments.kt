// Stand-in for React Native's Arguments, WritableMap and WritableArray: the values a module hands
// back to JavaScript, kept as plain maps and lists.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic fun createMap(): WritableMap = WritableMap()

  @JvmStatic fun createArray(): WritableArray = WritableArray()
}

class WritableMap {
  val values = LinkedHashMap<String, Any?>()

  fun putString(key: String, value: String?) { values[key] = value }

  fun putBoolean(key: String, value: Boolean) { values[key] = value }

  fun putInt(key: String, value: Int) { values[key] = value }

  fun putArray(key: String, value: WritableArray?) { values[key] = value }

  override fun toString(): String = values.toString()
}

class WritableArray {
  val values = ArrayList<Any?>()

  fun pushString(value: String?) { values.add(value) }

  fun pushMap(value: WritableMap?) { values.add(value) }

  fun size(): Int = values.size

  override fun toString(): String = values.toString()
}
