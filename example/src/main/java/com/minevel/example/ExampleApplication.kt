package com.minevel.example

import android.app.Application
import com.minevel.AiDeal

/** The host app's start: the SDK is configured once, with the app's apikey. */
@ExperimentalUnsignedTypes
class ExampleApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AiDeal.getInstance().configure(this, "demo-apikey")
    }
}
