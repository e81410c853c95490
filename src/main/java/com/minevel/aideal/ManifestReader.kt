package com.minevel.aideal

import android.app.Application
import android.content.pm.PackageManager

/**
 * Reads the SDK's settings from the app's manifest meta-data, e.g.
 * <meta-data android:name="com.minevel.aideal.DATA_COLLECTION_ENABLED" android:value="false" />.
 */
internal class ManifestReader(application: Application) {

    private val metaData = application.packageManager
        .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
        .metaData

    // Collection is on unless the app turns it off.
    val dataCollectionEnabled: Boolean
        get() = metaData?.getBoolean(DATA_COLLECTION_ENABLED, true) ?: true

    companion object {
        const val DATA_COLLECTION_ENABLED = "com.minevel.aideal.DATA_COLLECTION_ENABLED"
    }
}
