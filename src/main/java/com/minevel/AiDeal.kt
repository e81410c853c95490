/*
 * Serves as the process-wide entry point that ties page tracking, a socket session and campaign
 * display together. configure must run before any other call, since every collaborator is a
 * lateinit field it fills in. startLogging records the current page, caches fetched config and
 * campaign JSON, and reconnects the socket. The socket then calls back into onConnect (send init),
 * onReply (cache ids) and onReceive (show campaigns on the main thread). stopLogging undoes this
 * only when the stopping context's hash matches the one saved as the current page.
 */
package com.minevel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.minevel.aideal.ActivityHandler
import com.minevel.aideal.Attributes
import com.minevel.aideal.BehaviorLogger
import com.minevel.aideal.CacheStorage
import com.minevel.aideal.CampaignManager
import com.minevel.aideal.Configuration
import com.minevel.aideal.CustomAction
import com.minevel.aideal.ManifestReader
import com.minevel.aideal.PageType
import com.minevel.aideal.RequestManager
import com.minevel.aideal.RollbarExceptionHandler
import com.minevel.aideal.SocketClient
import com.minevel.aideal.SystemTimer
import com.minevel.aideal.WindowCallback
import com.minevel.aideal.ext.window
import com.minevel.aideal.model.Conversion
import java.lang.ref.WeakReference
import kotlin.ExperimentalUnsignedTypes
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

@ExperimentalUnsignedTypes
class AiDeal(private val systemTimer: SystemTimer) : SocketClient.Listener {
    /**
     * Built on first access from whatever campaignManager holds then, so reading it before
     * configure throws, and a later resetCampaignManager does not change an already built
     * Configuration.
     */
    val configuration: Configuration by lazy {
        Configuration(campaignManager)
    }
    private lateinit var manifestReader: ManifestReader
    internal lateinit var cacheStorage: CacheStorage
        private set
    private lateinit var requestManager: RequestManager
    private lateinit var socket: SocketClient
    private lateinit var behaviorLogger: BehaviorLogger
    private lateinit var activityHandler: ActivityHandler
    private lateinit var campaignManager: CampaignManager
    private lateinit var apikey: String
    private lateinit var application: Application

    /**
     * The state of the page being logged, written by startLogging; stopLogging clears only the
     * start time, context and page types, so loggedIn and the prices keep their last values.
     */
    private var contextStartAt: Long? = null
    private var contextReference: WeakReference<Context>? = null
    private var pageTypes: ArrayList<PageType>? = null
    private var loggedIn: Boolean? = null
    private var itemPrice: Float? = null
    private var cartPrice: Float? = null
    private var mainHandler: Handler? = null

    /**
     * Read from the manifest and cache in configure, then changed by setDataCollection; most
     * public entry points return early while it is false.
     */
    private var dataCollectionEnabled = false

    override fun onConnect() {
        // No page is active (never started or already stopped), so no init is sent.
        if (pageTypes == null) return
        val context = contextReference?.get() ?: return

        val uuid = cacheStorage.getString("aiDealUuid")
        val usid = cacheStorage.getString("aiDealUsid")
        var sid: String? = null
        // The cached sid is reused only when this context's hash equals the stored current page; a
        // different page sends a null sid.
        val contextHashCode = context.hashCode()
        val currentPageHashCode = cacheStorage.getInt("aiDealCurrentPage")
        if (currentPageHashCode != null && contextHashCode == currentPageHashCode) {
            sid = cacheStorage.getString("aiDealSid")
        }

        // Passing this as the reply listener routes the server's ids to onReply.
        socket.sendInit(uuid, usid, sid, pageTypes!!, loggedIn, itemPrice, cartPrice, this)
    }

    override fun onReply(reply: JSONObject) {
        // Each of uuid, usid and sid must be present as strings, otherwise get or the cast throws
        // before anything is cached.
        Log.d("AIDConnectivity / UUID ", reply.get("uuid") as String)
        Log.d("AIDConnectivity / USID", reply.get("usid") as String)
        Log.d("AIDConnectivity / SID", reply.get("sid") as String)

        // 31536000 seconds is 365 × 86400; only the uuid gets this period.
        val cachePeriod = 31536000 // Cache for 365 days.
        cacheStorage.put("aiDealUuid", reply.get("uuid") as String, cachePeriod)
        cacheStorage.put("aiDealUsid", reply.get("usid") as String)
        cacheStorage.put("aiDealSid", reply.get("sid") as String)
    }

    override fun onReceive(attributes: JSONObject) {
        if (!dataCollectionEnabled) return
        val pageTypes = this.pageTypes ?: return
        val contextStartTime = contextStartAt ?: return
        val now = systemTimer.timeInMillis
        // Example: now = 1,000,000 gives a limit of 820,000, so a page started at 900,000 passes
        // and one started at 800,000 is dropped.
        val currentValidTime = now - 180000 // pages started more than 3 minutes ago are ignored
        if (contextStartTime >= currentValidTime) {
            if (mainHandler == null) {
                mainHandler = Handler(Looper.getMainLooper())
            }
            // Posted to the main looper so campaign handling runs on the UI thread, whatever
            // thread delivered the message. The page types are the ones read above, since a
            // stopLogging before the task runs clears the field.
            mainHandler!!.post {
                campaignManager.onCampaignReceived(contextReference, pageTypes, attributes)
            }
        }
    }

    /**
     * Builds the default collaborators from the application and key, then hands them to the
     * internal overload.
     */
    fun configure(application: Application, apikey: String) {
        val cacheStorage = CacheStorage(application)
        val requestManager = RequestManager.getInstance(application)
        val socket = SocketClient(apikey)

        val behaviorLogger = BehaviorLogger(systemTimer, socket)

        val activityHandler = ActivityHandler(behaviorLogger)

        val campaignManager = CampaignManager(cacheStorage, socket)

        val uncaughtExceptionHandler = RollbarExceptionHandler(
            application,
            apikey,
            cacheStorage,
            requestManager
        )

        val manifestReader = ManifestReader(application)
        configure(
            cacheStorage,
            requestManager,
            socket,
            behaviorLogger,
            activityHandler,
            campaignManager,
            uncaughtExceptionHandler,
            manifestReader,
            application,
            apikey
        )
    }

    /**
     * Accepts prepared collaborators so they can be substituted. cacheStorage and manifestReader
     * are assigned before getDataCollectionEnabled runs because it reads both.
     */
    internal fun configure(
        cacheStorage: CacheStorage,
        requestManager: RequestManager,
        socket: SocketClient,
        behaviorLogger: BehaviorLogger,
        activityHandler: ActivityHandler,
        campaignManager: CampaignManager,
        exceptionHandler: Thread.UncaughtExceptionHandler,
        manifestReader: ManifestReader,
        application: Application,
        apikey: String
    ) {
        this.cacheStorage = cacheStorage
        this.requestManager = requestManager
        this.socket = socket
        this.behaviorLogger = behaviorLogger
        this.activityHandler = activityHandler
        this.campaignManager = campaignManager
        this.manifestReader = manifestReader
        this.apikey = apikey
        this.dataCollectionEnabled = getDataCollectionEnabled()
        this.application = application

        // The activity handler receives lifecycle events, which feed the behavior logger.
        application.registerActivityLifecycleCallbacks(activityHandler)

        // Replaces the default handler for all threads in the process.
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)
    }

    /**
     * Persists the choice for a year. Disabling stops the logger, disconnects the socket and hides
     * campaigns if the page's context still exists. Enabling starts nothing; logging resumes on
     * the next startLogging.
     */
    fun setDataCollection(enabled: Boolean) {
        this.dataCollectionEnabled = enabled

        val cachePeriod = 31536000
        cacheStorage.put("aprDataCollection", enabled, cachePeriod)

        if (enabled) {
            return
        }
        behaviorLogger.stop()
        this.socket.disconnect()
        val context = contextReference?.get() ?: return
        campaignManager.hideAll(context)
    }

    fun startLogging(context: Context?, attributes: Attributes) {
        startLogging(context, null, attributes)
    }

    fun startLogging(context: Context?, scrollView: View?, attributes: Attributes) {
        if (!dataCollectionEnabled) return
        if (context == null) return

        // Runs before any state changes, so a conflicting Attributes throws and leaves the
        // previous page untouched.
        val pageTypes = extractPageTypes(attributes)

        contextStartAt = systemTimer.timeInMillis
        contextReference = WeakReference(context)
        this.pageTypes = pageTypes
        this.loggedIn = attributes.loggedIn
        this.itemPrice = attributes.itemPrice
        this.cartPrice = attributes.cartPrice

        // Both requests are asynchronous; their results land in the cache later, after this method
        // returns.
        fetchConfig(this.apikey)
        fetchCampaign(this.apikey)
        // Dropping the old connection first means the connect below triggers a fresh onConnect
        // carrying this page's types.
        socket.disconnect()

        // onConnect and stopLogging compare against this hash to tell whether a context is still
        // the current page.
        val contextHashCode = context.hashCode()
        cacheStorage.put("aiDealCurrentPage", contextHashCode)

        campaignManager.storeVisitedPage(pageTypes)

        campaignManager.startCampaign(context, pageTypes)
        socket.connect(this)
        socket.listenEvents(this)
        behaviorLogger.start()

        val window = context.window
        // Replaces the window's callback so touch and scroll events reach the behavior logger.
        window.callback = WindowCallback(context, behaviorLogger, scrollView)
    }

    fun stopLogging(context: Context?) {
        if (!this.dataCollectionEnabled) return
        if (context == null) return

        val contextHashCode = context.hashCode()
        val currentPageHashCode = cacheStorage.getInt("aiDealCurrentPage")

        // A stop from a context that is no longer current, for example an old screen stopping
        // after a new one started, is ignored.
        if (currentPageHashCode == null || contextHashCode != currentPageHashCode) return

        this.contextStartAt = null
        this.contextReference = null
        this.pageTypes = null

        behaviorLogger.stop()
        socket.disconnect()

        // Overwriting the stored hash with -1 keeps a later onConnect from reusing this page's
        // sid.
        cacheStorage.put("aiDealCurrentPage", -1)

        campaignManager.cancelCountDownCoroutine(context)
    }

    /**
     * Serializes a conversion and sends it over the socket. Null items or coupon codes become
     * empty arrays; each item's quantity is sent under "count".
     */
    fun log(conversion: Conversion) {
        if(!dataCollectionEnabled) return
        val itemArray = JSONArray()
        val conversionItems = conversion.items
        if (conversionItems != null) {
            for (conversionItem in conversionItems) {
                val item = JSONObject()
                    .put("id", conversionItem.id)
                    .put("name", conversionItem.name)
                    .put("url", conversionItem.url)
                    .put("price", conversionItem.price)
                    .put("count", conversionItem.quantity)
                itemArray.put(item)
            }
        }

        val couponCodesArray = JSONArray()
        val codes = conversion.couponCodes
        if (codes != null) {
            for (code in codes) {
                couponCodesArray.put(code)
            }
        }
        val conversionData = JSONObject()
            .put("id", conversion.id)
            .put("name", conversion.name)
            .put("coupon_codes", couponCodesArray)
            .put("item_count", conversion.totalQuantity)
            .put("price", conversion.totalPrice)
            .put("items", itemArray)
            .put("currency", conversion.currency)

        socket.sendConversionData(conversionData)
    }

    /**
     * Needs only a live context; unlike most entry points it does not check dataCollectionEnabled.
     */
    fun log(action: CustomAction) {
        val context  = contextReference?.get() ?: return
        when (action) {
            CustomAction.OFFER_TAPPED -> {
                campaignManager.terminateCampaign(context)
            }
        }
    }

    fun setSessionExtendTime(second: Int) {
        cacheStorage.setSessionExpires(second)
    }

    /**
     * Without a live context it returns before resetting, so the session cache is left as is.
     */
    fun resetSessionState() {
        val context  = contextReference?.get() ?: return
        campaignManager.hideAll(context = context)
        this.cacheStorage.resetSession()
    }

    fun setOfferCountDownTime(second: Int) {
        campaignManager.setOfferCountDownTime(second)
    }

    /**
     * Public route into onReceive, with the same gating on data collection, page state and the
     * three-minute window.
     */
    fun onCampaignReceived(attributes: JSONObject) {
        onReceive(attributes)
    }

    /**
     * In uiTest builds the config comes from assets. Otherwise it is fetched, and a failed request
     * is ignored, so the cache keeps its previous value.
     */
    private fun fetchConfig(apiKey: String) {
        if (isUiTest()) {
            cacheStorage.put("aiDealConfig", getStringFromAssetsFile("config.json"))
        } else {
            val url = "https://api.offers-dev.example/api/v1/$apiKey/config.json"
            requestManager.add(StringRequest(Request.Method.GET, url, Response.Listener {
                cacheStorage.put("aiDealConfig", it)
            }, Response.ErrorListener { }))
        }
    }

    /**
     * Same flow as fetchConfig, for the campaign JSON under its own cache key.
     */
    private fun fetchCampaign(apiKey: String) {
        if (isUiTest()) {
            cacheStorage.put("aiDealCampaign", getStringFromAssetsFile("campaign.json"))
        } else {
            val url = "https://api.offers-dev.example/api/v1/$apiKey/campaign.json"
            requestManager.add(StringRequest(Request.Method.GET, url, Response.Listener {
                cacheStorage.put("aiDealCampaign", it)
            }, Response.ErrorListener { }))
        }
    }

    /**
     * Accepts either a list or a single page type. Example: pageTypes empty and pageType X gives
     * [X]; neither set gives an empty list; both set throws.
     */
    private fun extractPageTypes(attributes: Attributes): ArrayList<PageType> =
        when {
            !attributes.pageTypes.isNullOrEmpty() && attributes.pageType != null -> {
                throw IllegalArgumentException("pageTypes and pageType cannot be set to AiDeal.Attributes at the same time")
            }
            !attributes.pageTypes.isNullOrEmpty() -> {
                attributes.pageTypes
            }
            attributes.pageType != null -> {
                arrayListOf(attributes.pageType)
            }
            else -> arrayListOf()
        }

    /**
     * With the manifest flag on, collection is enabled unless the cache holds false; with it off,
     * only a cached true enables it.
     */
    private fun getDataCollectionEnabled(): Boolean {
        val cacheValue = this.cacheStorage.getBoolean("aprDataCollection")
        return if (manifestReader.dataCollectionEnabled) {
            cacheValue == null || cacheValue
        } else {
            cacheValue == true
        }
    }

    /**
     * Each line is trimmed and joined without separators, so multi-line JSON becomes one line. It
     * returns an empty string when no context is alive.
     */
    private fun getStringFromAssetsFile(fileName : String) : String {
        val context  = contextReference?.get() ?: return ""
        val stream = context.assets.open(fileName) ?: throw RuntimeException("Cannot open file: $fileName")
        val sb = StringBuilder()
        stream.bufferedReader().readLines().forEach { line ->
            sb.append(line.trim())
        }
        return sb.toString()
    }

    private fun isUiTest() = BuildConfig.BUILD_TYPE == "uiTest"

    /**
     * Removes the cached campaign attributes under their key.
     */
    fun clearAttributes() {
        cacheStorage.remove("aiDealCampaignAttributes")
    }

    /**
     * Swaps in a fresh manager that shares the same cache and socket.
     */
    fun resetCampaignManager() {
        campaignManager = CampaignManager(cacheStorage, socket)
    }

    companion object {
        @Volatile
        private var INSTANCE: AiDeal? = null

        @JvmStatic
        fun getInstance(): AiDeal {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: AiDeal(SystemTimer()).also { INSTANCE = it }
            }
        }

    }

}
