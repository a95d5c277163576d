package com.weltator

import com.facebook.react.bridge.Promise
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

/** How a promise was rejected. */
data class Rejected(val code: String)

/** The promise that JavaScript's side of the bridge hands to a module; the test awaits it. */
class TestPromise : Promise {
    /**
     * Settles once; any later resolve or reject is ignored.
     */
    private val settled = CompletableFuture<Any?>()

    override fun resolve(value: Any?) {
        settled.complete(value)
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        // Keeps only the code, so tests compare rejections with data-class equality.
        settled.complete(Rejected(code))
    }

    /**
     * Throws TimeoutException after 10 seconds, failing a test whose promise never settles.
     */
    fun await(): Any? = settled.get(10, TimeUnit.SECONDS)
}

/** A native module as the app's host hands it to JavaScript by name. */
@Suppress("UNCHECKED_CAST")
fun <T> module(name: String): T =
    (RuntimeEnvironment.getApplication() as MainApplication).reactHost.getNativeModule(name) as T

/** Calls a module method with a new promise and awaits what it settles to. */
fun call(method: (Promise) -> Unit): Any? = TestPromise().also(method).await()
