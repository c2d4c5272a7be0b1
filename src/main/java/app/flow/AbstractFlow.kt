/*
 * Lets subclasses emit values through a SafeCollector bound to the collecting coroutine's context;
 * the file-level suppression is what permits using that internal kotlinx.coroutines class.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.flow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import kotlin.coroutines.coroutineContext

/**
 * Base [Flow] that wraps every collector in a [SafeCollector] before handing it to [collectSafely].
 */
public abstract class AbstractFlow<T> : Flow<T> {
    public final override suspend fun collect(collector: FlowCollector<T>) {
        val safeCollector = SafeCollector(collector, coroutineContext)
        try {
            collectSafely(safeCollector)
        } finally {
            // Runs in finally so the collector's intercepted continuation is released even when
            // collectSafely throws or is cancelled.
            safeCollector.releaseIntercepted()
        }
    }

    public abstract suspend fun collectSafely(collector: FlowCollector<T>)
}
