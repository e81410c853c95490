/*
 * Turning data collection off hides a shown modal. After a fresh SDK, startLogging leaves the old
 * page's hash cached, which shows the choice was kept. Manifest meta-data set to false means
 * startLogging writes no current page until setDataCollection(true) is called.
 */
package com.minevel

import android.os.Bundle
import android.view.View
import com.minevel.aideal.PageType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@ExperimentalUnsignedTypes
@RunWith(RobolectricTestRunner::class)
class DataCollectionTest : SdkTest() {

    @Test
    fun turnedOffNothingIsSentTheCampaignHidesAndTheChoiceIsKept() {
        val (page, layout) = campaignOnScreen(101)

        AiDeal.getInstance().setDataCollection(false)

        assertEquals(View.GONE, layout.modalVisibility())
        freshSdk() // the app starts again
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(RuntimeEnvironment.getApplication(), "quiet-apikey")
        aiDeal.startLogging(activity().get(), page(PageType.ITEM))
        // The cached page is still the first activity's hash, so the new startLogging wrote
        // nothing.
        assertEquals(page.hashCode(), aiDeal.cacheStorage.getInt("aiDealCurrentPage"))
    }

    @Test
    fun theManifestMetaDataSetsTheDefault() {
        val application = RuntimeEnvironment.getApplication()
        shadowOf(application.packageManager).getInternalMutablePackageInfo(application.packageName)
            .applicationInfo!!.metaData = Bundle().apply { putBoolean("com.minevel.aideal.DATA_COLLECTION_ENABLED", false) }
        val aiDeal = AiDeal.getInstance()
        aiDeal.configure(application, "quiet-apikey")
        val page = activity().get()

        aiDeal.startLogging(page, page(PageType.ITEM))
        // With collection off from the manifest, startLogging leaves no current page in the cache.
        assertNull(aiDeal.cacheStorage.getInt("aiDealCurrentPage"))

        aiDeal.setDataCollection(true)
        aiDeal.startLogging(page, page(PageType.ITEM))
        assertEquals(page.hashCode(), aiDeal.cacheStorage.getInt("aiDealCurrentPage"))
        aiDeal.stopLogging(page)
    }
}
