/*
 * Answers two instance-manager channel messages, chosen by type: one removes a single instance by
 * identifier, the other empties every map. Both paths turn any throwable into a three-element
 * error list (code, message, details) and send exactly one reply.
 */
package webview

import android.util.Log
import channel.PigeonMessageHandler
import collections.ListHelper
import messaging.MethodCall
import results.ResultWrapper

class InstanceManagerHandler(
    val instanceManager: InstanceManager,
    val type: Int,
) : PigeonMessageHandler {

    // Type 0 removes one instance by identifier; any other type clears all instances
    override fun handle(message: Any?, reply: MethodCall) {
        when (type) {
            0 -> {
                // The casts run before the try, so a malformed message throws instead of producing
                // an error reply.
                val args = message as List<*>
                val identifier = args[0] as Long
                val wrapped: List<Any?> = try {
                    // checkState runs first; if it throws, nothing is removed and the error list
                    // is replied.
                    instanceManager.checkState()
                    val instance = instanceManager.getInstance(identifier)
                    // A PlatformWebView is destroyed before its strong entry is dropped, while
                    // other instances are only removed. Only strongInstances changes, so
                    // identifiers, weakInstances and weakReferenceIds keep their entries for this
                    // id.
                    if (instance is PlatformWebView) {
                        instance.destroy()
                    }
                    instanceManager.strongInstances.remove(identifier)
                    ResultWrapper.success(null)
                } catch (err: Throwable) {
                    if (err is FlutterError) {
                        ListHelper.of(*arrayOf(err.code, err.message, err.details))
                    } else {
                        ListHelper.of(
                            *arrayOf(
                                err.javaClass.simpleName,
                                err.toString(),
                                "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err)
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
            else -> {
                val wrapped: List<Any?> = try {
                    // All four maps are cleared and nothing is destroyed, so live web views are
                    // dropped from the manager without destroy being called.
                    instanceManager.identifiers.clear()
                    instanceManager.weakInstances.clear()
                    instanceManager.strongInstances.clear()
                    instanceManager.weakReferenceIds.clear()
                    ResultWrapper.success(null)
                } catch (err: Throwable) {
                    if (err is FlutterError) {
                        ListHelper.of(*arrayOf(err.code, err.message, err.details))
                    } else {
                        ListHelper.of(
                            *arrayOf(
                                err.javaClass.simpleName,
                                err.toString(),
                                "Cause: " + err.cause + ", Stacktrace: " + Log.getStackTraceString(err)
                            )
                        )
                    }
                }
                reply.reply(wrapped)
            }
        }
    }
}
