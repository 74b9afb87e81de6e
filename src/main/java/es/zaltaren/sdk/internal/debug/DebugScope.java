package es.zaltaren.sdk.internal.debug;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Dispatchers;

// Coroutine scope for the debug components.
public final class DebugScope implements CoroutineScope {

    private static boolean resetRequested = false;

    public static final DebugScope instance = new DebugScope();

    private DebugScope() {}

    /**
     * Returns only after any thread holding the instance monitor has left it. The empty block
     * guards nothing itself.
     */
    public static final void barrier() {
        synchronized (DebugScope.instance) {
            // Take the lock once, so that any prior holder has released it
        }
    }

    /**
     * Reports a pending reset at most once. A true result clears the flag, so later calls return
     * false until it is set again.
     */
    public static final boolean consumePending() {
        if (resetRequested) {
            resetRequested = false;
            return true;
        }
        return false;
    }

    @Override
    public final CoroutineContext getCoroutineContext() {
        return Dispatchers.getDefault();
    }
}
