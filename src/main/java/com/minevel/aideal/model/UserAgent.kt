/*
 * Describes the running device and OS as a JSON object whose keys come from JsonName; every
 * default reads android.os.Build, so UserAgent() needs no arguments.
 */
package com.minevel.aideal.model

import android.os.Build
import com.minevel.common.json.JsonName

data class UserAgent(
    @JsonName(name = "device") val device: Device = Device(),
    @JsonName(name = "os") val os: Environment = Environment()
) {
    data class Device(
        @JsonName(name = "type") val type: String = "mobile",
        @JsonName(name = "model") val model: String = Build.MODEL,
        @JsonName(name = "vendor") val vendor: String = Build.BRAND,
    )

    /**
     * version holds the SDK_INT API level as text, such as "33".
     */
    data class Environment(
        @JsonName(name = "version") val version: String = Build.VERSION.SDK_INT.toString(),
        @JsonName(name = "name") val name: String = "Android",
    )
}
