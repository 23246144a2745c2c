package gson

// Gson's own classes under the names this app uses
typealias ObjectConstructor = com.google.gson.internal.ObjectConstructor<Any?>
typealias UnsafeAllocator = com.google.gson.internal.UnsafeAllocator
typealias LinkedTreeMap<K, V> = com.google.gson.internal.LinkedTreeMap<K, V>
