// Stand-ins for Nitro's core types. The C++ half of a hybrid object cannot load on this JVM, so
// CxxPart is only declared; Promise settles once and hands its result to its listeners.
package com.jalderix.nitro.core

import com.facebook.jni.HybridData

abstract class HybridObject {
  protected abstract fun createCxxPart(): CxxPart

  abstract class CxxPart(val javaPart: HybridObject) {
    abstract fun initHybrid(): HybridData
  }
}

object NullType

class Promise<T> {
  private var result: Result<T>? = null
  private val listeners = mutableListOf<(Result<T>) -> Unit>()

  fun resolve(value: T) = settle(Result.success(value))

  fun reject(error: Throwable) = settle(Result.failure(error))

  fun then(listener: (T) -> Unit) = listen { it.onSuccess(listener) }

  fun catch(listener: (Throwable) -> Unit) = listen { it.onFailure(listener) }

  @Synchronized
  private fun settle(value: Result<T>) {
    check(result == null) { "The promise is already settled." }
    result = value
    listeners.forEach { it(value) }
  }

  @Synchronized
  private fun listen(listener: (Result<T>) -> Unit): Promise<T> {
    result?.let(listener) ?: listeners.add(listener)
    return this
  }

  companion object {
    fun <T> resolved(value: T) = Promise<T>().apply { resolve(value) }

    fun <T> rejected(error: Throwable) = Promise<T>().apply { reject(error) }
  }
}
