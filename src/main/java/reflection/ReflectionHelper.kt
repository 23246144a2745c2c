package reflection

// Gson's own class under the name this app uses
typealias ReflectionHelper = com.google.gson.internal.reflect.ReflectionHelper
