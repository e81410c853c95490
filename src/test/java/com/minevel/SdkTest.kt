package com.minevel

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.minevel.aideal.Attributes
import com.minevel.aideal.CampaignState
import com.minevel.aideal.PageType
import com.minevel.aideal.RequestManager
import com.minevel.aideal.view.BadgeIcon
import com.minevel.aideal.view.CampaignLayout
import com.minevel.aideal.view.CloseButton
import com.minevel.aideal.view.Modal
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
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
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The server's log lines for one event, from the app with this uuid. */
    fun serverEvents(event: String, uuid: String? = null): List<JSONObject> =
        File(System.getProperty("stub.log")!!).readLines().map { JSONObject(it) }.filter {
            it.getString("event") == event && (uuid == null || it.optString("uuid") == uuid)
        }

    fun uuid(): String? = AiDeal.getInstance().cacheStorage.getString("aiDealUuid")

    internal fun state(): CampaignState = AiDeal.getInstance().cacheStorage.state

    fun page(vararg types: PageType): Attributes = Attributes.Builder().pageTypes(arrayListOf(*types)).build()

    private fun ViewGroup.children(): List<View> = (0 until childCount).map { getChildAt(it) }

    internal fun layoutOf(activity: Activity): CampaignLayout? =
        activity.findViewById<ViewGroup>(android.R.id.content)!!.children().filterIsInstance<CampaignLayout>().singleOrNull()

    internal fun modalOf(layout: CampaignLayout): Modal = layout.children().filterIsInstance<Modal>().single()

    internal fun closeButtonOf(layout: CampaignLayout): CloseButton = layout.children().filterIsInstance<CloseButton>().single()

    internal fun badgeOf(layout: CampaignLayout): BadgeIcon = layout.children().filterIsInstance<BadgeIcon>().single()

    /** The SDK configured with an apikey whose server sends no campaign, logging a new page. */
    fun loggingPage(type: PageType = PageType.TOP): Activity {
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        val page = activity().get()
        aiDeal.startLogging(page, page(type))
        waitFor("the init reply and the campaign data") {
            aiDeal.cacheStorage.getString("aiDealSid") != null && aiDeal.cacheStorage.getString("aiDealCampaign") != null
        }
        return page
    }

    /**
     * A campaign that the app was told of (onCampaignReceived), on screen on a plain page; editConfig
     * may change its fetched config first.
     */
    internal fun campaignOnScreen(
        elementId: Int,
        couponCode: String = "",
        editConfig: (JSONObject) -> Unit = {}
    ): Pair<Activity, CampaignLayout> {
        val top = loggingPage()
        val cache = AiDeal.getInstance().cacheStorage
        waitFor("the config") { cache.getString("aiDealConfig") != null }
        val configs = JSONObject(cache.getString("aiDealConfig")!!)
        editConfig(configs.getJSONObject("campaignObjectsByElementId").getJSONObject(elementId.toString()))
        cache.put("aiDealConfig", configs.toString())
        AiDeal.getInstance().onCampaignReceived(JSONObject().put("element_id", elementId).put("coupon_code", couponCode))
        waitFor("the campaign") { layoutOf(top) != null }
        return top to layoutOf(top)!!.also { pageFinished(it) }
    }

    /** Plays the WebView's part: the modal's page has finished loading. */
    internal fun pageFinished(layout: CampaignLayout) {
        val modal = modalOf(layout)
        shadowOf(modal).webViewClient.onPageFinished(modal, "about:blank")
        idle()
    }

    /**
     * The html that the modal's engine reads from what it was last given: loadData's text is read
     * as a data: URL, which ends at a '#' and is percent-decoded.
     */
    internal fun modalHtml(layout: CampaignLayout): String = shadowOf(modalOf(layout)).lastLoadDataWithBaseURL?.data
        ?: Uri.decode(shadowOf(modalOf(layout)).lastLoadData.data.substringBefore('#'))
}
