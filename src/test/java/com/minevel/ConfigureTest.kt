/*
 * Checks that configure adds an ActivityHandler to the application's lifecycle callbacks and makes
 * a RollbarExceptionHandler the default uncaught-exception handler.
 */
package com.minevel

import android.app.Application
import com.minevel.aideal.ActivityHandler
import com.minevel.aideal.RollbarExceptionHandler
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class ConfigureTest : SdkTest() {

    @Test
    fun configureRegistersLifecycleCallbacksAndCrashHandler() {
        val application = RuntimeEnvironment.getApplication()

        AiDeal.getInstance().configure(application, "quiet-apikey")

        // The callback list is a private field of Application, so it is read through reflection.
        val callbacks: List<Any> =
            ReflectionHelpers.getField(application, "mActivityLifecycleCallbacks")
        assertTrue(callbacks.any { it is ActivityHandler })
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() is RollbarExceptionHandler)
    }
}
