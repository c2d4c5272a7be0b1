/*
 * Checks AbstractFlow from two sides. A subclass that emits 1, 2 and 3 from collectSafely must
 * deliver them to toList in order. A subclass that emits from another dispatcher must make
 * collection throw IllegalStateException. Both tests collect inside runBlocking, on the test
 * thread.
 */
package app.flow

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// Under Robolectric, as on the device: kotlinx-coroutines looks for android.os.Build, which the plain JVM can't initialize.
@RunWith(RobolectricTestRunner::class)
class AbstractFlowTest {
    @Test
    fun emissionsReachCollectorInOrder() = runBlocking {
        val flow = object : AbstractFlow<Int>() {
            override suspend fun collectSafely(collector: FlowCollector<Int>) = (1..3).forEach { collector.emit(it) }
        }
        assertEquals(listOf(1, 2, 3), flow.toList())
    }

    @Test(expected = IllegalStateException::class)
    fun emissionFromAnotherContextFails() = runBlocking<Unit> {
        object : AbstractFlow<Int>() {
            /**
             * The emission runs on Dispatchers.Default, not the collector's context, so the test
             * expects it to be rejected.
             */
            override suspend fun collectSafely(collector: FlowCollector<Int>) = withContext(Dispatchers.Default) { collector.emit(1) }
        }.toList()
    }
}
