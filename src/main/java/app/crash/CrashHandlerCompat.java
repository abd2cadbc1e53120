/*
 * Forwards uncaught coroutine exceptions, on API levels 26 and 27 only, to the Thread
 * uncaught-exception pre-handler, which it reaches through reflection. The reflective lookup runs
 * once and its result is cached in _preHandler. On any other API level handleException does
 * nothing with the exception.
 */
package app.crash;

import android.os.Build;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class CrashHandlerCompat extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

  /**
   * lazy-init
   */
  private volatile Object _preHandler = this;

  /**
   * Returns the cached Method, or looks it up once; two threads may both look it up, but they
   * store the same result.
   */
  private Method getPreHandler() {
    if (_preHandler != this) {
      return (Method) _preHandler;
    }

    Object preHandler = null;
    try {
      Method handler = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
      // Only a public static method is accepted because it is later invoked with a null receiver.
      if (Modifier.isPublic(handler.getModifiers()) && Modifier.isStatic(handler.getModifiers())) {
        preHandler = handler;
      }
    } catch (Throwable ignore) {}
    _preHandler = preHandler;
    return (Method) preHandler;
  }

  public CrashHandlerCompat() {
    // Registering under CoroutineExceptionHandler.Key is what lets a coroutine context find this
    // element as its exception handler.
    super(CoroutineExceptionHandler.Key);
  }

  @Override
  public void handleException(@NonNull CoroutineContext context, @NonNull Throwable exception) {
    // The range is [26, 28), so SDK 28 and above or 25 and below skip forwarding entirely.
    if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT < 28) {
      Method getPreHandler = getPreHandler();
      Object preHandler;
      try {
        preHandler = getPreHandler != null ? getPreHandler.invoke(null) : null;
      } catch (IllegalAccessException | InvocationTargetException e) {
        // handleException declares no checked exception, so a failed call is rethrown unchecked.
        throw new RuntimeException(e);
      }
      // A return value that is not an UncaughtExceptionHandler, including null, means nothing is
      // forwarded.
      Thread.UncaughtExceptionHandler handler = preHandler instanceof Thread.UncaughtExceptionHandler
              ? (Thread.UncaughtExceptionHandler) preHandler : null;
      if (handler != null) {
        handler.uncaughtException(Thread.currentThread(), exception);
      }
    }
  }
}
