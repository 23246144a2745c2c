package webview

import io.flutter.embedding.engine.FlutterEngine
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * Keeps the instances that Dart and this side share, each under one identifier: weakly, and strongly
 * until Dart drops its reference.
 */
object InstanceManager {
    val identifiers = WeakHashMap<Any, Long>()
    val weakInstances = HashMap<Long, WeakReference<Any>>()
    val strongInstances = HashMap<Long, Any>()
    val weakReferenceIds = HashMap<WeakReference<Any>, Long>()
    var engine: FlutterEngine? = null

    // Identifiers made on this side start above the ones Dart makes
    private var nextIdentifier = 65536L

    fun add(identifier: Long, instance: Any) {
        val reference = WeakReference(instance)
        identifiers[instance] = identifier
        weakInstances[identifier] = reference
        weakReferenceIds[reference] = identifier
        strongInstances[identifier] = instance
    }

    fun add(instance: Any): Long = nextIdentifier++.also { add(it, instance) }

    fun getInstance(identifier: Long): Any? = weakInstances[identifier]?.get()

    fun checkState() = check(engine != null) { "The InstanceManager has no engine attached." }
}
