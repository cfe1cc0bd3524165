// Stand-in for the RuStore SDK's Task: the outcome of one SDK call, handed to the listeners added
// before or after it completes.
package ru.rustore.sdk.core.tasks

class Task<T> {
  private var done = false
  private var value: T? = null
  private var error: Throwable? = null
  private val successListeners = ArrayList<(T) -> Unit>()
  private val failureListeners = ArrayList<(Throwable) -> Unit>()

  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
    val fire = synchronized(this) { if (!done) successListeners.add(listener); done && error == null }
    @Suppress("UNCHECKED_CAST")
    if (fire) listener(value as T)
    return this
  }

  fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
    val failure = synchronized(this) { if (!done) failureListeners.add(listener); if (done) error else null }
    if (failure != null) listener(failure)
    return this
  }

  fun succeed(result: T) {
    val listeners = synchronized(this) { done = true; value = result; successListeners.toList() }
    listeners.forEach { it(result) }
  }

  fun fail(cause: Throwable) {
    val listeners = synchronized(this) { done = true; error = cause; failureListeners.toList() }
    listeners.forEach { it(cause) }
  }
}
