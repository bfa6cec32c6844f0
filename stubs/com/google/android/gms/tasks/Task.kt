// Stand-in for Play services' Task: already complete, it calls each listener as it is added.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
  fun onSuccess(result: T)
}

fun interface OnFailureListener {
  fun onFailure(e: Exception)
}

class Task<T>(private val result: () -> T) {
  /**
   * Runs the work at once on the caller's thread; Play services tasks finish later.
   */
  private val outcome = runCatching(result)

  fun addOnSuccessListener(listener: OnSuccessListener<T>) = apply { outcome.onSuccess(listener::onSuccess) }

  fun addOnFailureListener(listener: OnFailureListener) = apply {
    outcome.onFailure { listener.onFailure(it as? Exception ?: RuntimeException(it)) }
  }
}
