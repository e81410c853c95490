package com.minevel

import android.app.Activity
import android.os.Looper
import com.minevel.aideal.RequestManager
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * What the stand-in server (stubs/server.js) has logged, and a fresh SDK for each test, as in a
 * new process.
 */
@ExperimentalUnsignedTypes
abstract class SdkTest {
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
    private val controllers = mutableListOf<ActivityController<Activity>>()

    @Before
    fun freshSdk() {
        listOf(AiDeal::class.java to "INSTANCE", RequestManager::class.java to "INSTANCE").forEach {
            it.first.getDeclaredField(it.second).apply { isAccessible = true }.set(null, null)
        }
    }

    @After
    fun restore() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    fun activity(): ActivityController<Activity> =
        Robolectric.buildActivity(Activity::class.java).setup().also { controllers.add(it) }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** The server's log lines for one event, from the app with this uuid. */
    fun serverEvents(event: String, uuid: String? = null): List<JSONObject> =
        File(System.getProperty("stub.log")!!).readLines().map { JSONObject(it) }.filter {
            it.getString("event") == event && (uuid == null || it.optString("uuid") == uuid)
        }

    fun uuid(): String? = AiDeal.getInstance().cacheStorage.getString("aiDealUuid")
}
