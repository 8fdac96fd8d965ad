/*
 * Builds an Attributes snapshot of the device and app for the given push token. It combines the
 * app version, hard-coded SDK version, build info, time zone, locale, storage, network and memory
 * readings. Storage, network and RAM come from the private helpers below, each of which queries an
 * Android system service or the file system when read. Every call makes a fresh Attributes, so
 * nothing carries over between calls.
 */
package com.synevik.library.utils.device

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager
import com.synevik.library.core.repository.models.local.Attributes
import com.synevik.library.utils.extensions.getAppInfoMap
import com.synevik.library.utils.extensions.getLocale
import java.io.File
import java.util.TimeZone

/**
 * Returns a new Attributes each time. The push fields are filled only when the token is non-empty;
 * otherwise they keep the Attributes defaults.
 */
fun Context.refreshDeviceData(firebaseToken: String): Attributes {
    val deviceData = Attributes()
    if (firebaseToken.isNotEmpty()) {
        deviceData.pushEnabled = true
        deviceData.id = firebaseToken
    }
    deviceData.appVersion = getAppInfoMap()["version_name"]
    // Fixed string, not read from the build, so it must be edited by hand when the SDK version
    // changes.
    deviceData.sdkVersion = "2.0.1"
    deviceData.deviceManufacturer = Build.MANUFACTURER
    // The object was just created, so this yields the Attributes default plus one, not a running
    // count.
    deviceData.sessions = deviceData.sessions + 1
    val tz = TimeZone.getDefault()
    deviceData.timezone = tz.id
    deviceData.deviceModel = Build.MODEL
    deviceData.locale = getLocale()
    deviceData.osVersion = Build.VERSION.SDK_INT.toString()
    deviceData.deviceFreeSpace = getInternalStorageSize(true)
    deviceData.deviceTotalSpace = getInternalStorageSize(false)
    deviceData.network = networkRepresentation
    deviceData.deviceFreeMemory = freeRam
    return deviceData
}

/**
 * Returns bytes on the data partition: free space when isFreeRequired is true, total space
 * otherwise. Block counts are widened to Long before multiplying so large partitions do not
 * overflow Int, e.g. 4096-byte blocks times 1,000,000 available blocks gives 4,096,000,000.
 */
private fun getInternalStorageSize(isFreeRequired: Boolean): Long {
    val path: File = Environment.getDataDirectory()
    val stat = StatFs(path.path)
    val blockSize = stat.blockSize.toLong()
    val availableBlocks = stat.availableBlocks.toLong()
    // On SDK 19 and below the total is not read and the method returns 0 for the total-space case.
    val allBlocks = if (Build.VERSION.SDK_INT > 19) stat.blockCount.toLong() else 0L
    return when {
        isFreeRequired -> availableBlocks * blockSize
        !isFreeRequired && Build.VERSION.SDK_INT > 19 -> allBlocks * blockSize
        else -> 0L
    }
}

/**
 * Maps the active network to a label. No active network, or a type other than Wi-Fi or mobile,
 * gives "NETWORK_TYPE_UNKNOWN".
 */
private val Context.networkRepresentation: String
    get() {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val networkInfo: NetworkInfo? = connectivityManager.activeNetworkInfo
        return when (networkInfo?.type) {
            ConnectivityManager.TYPE_WIFI -> "NETWORK_TYPE_WIFI"
            // networkInfo is known non-null here because its type matched. Mobile subtypes not
            // listed below fall through to "NETWORK_TYPE_MOBILE".
            ConnectivityManager.TYPE_MOBILE -> when (networkInfo.subtype) {
                TelephonyManager.NETWORK_TYPE_UNKNOWN -> "NETWORK_TYPE_UNKNOWN"
                TelephonyManager.NETWORK_TYPE_1xRTT -> "NETWORK_TYPE_1xRTT"
                TelephonyManager.NETWORK_TYPE_CDMA -> "NETWORK_TYPE_CDMA"
                TelephonyManager.NETWORK_TYPE_EDGE -> "NETWORK_TYPE_EDGE"
                TelephonyManager.NETWORK_TYPE_EVDO_0 -> "NETWORK_TYPE_EVDO_0"
                TelephonyManager.NETWORK_TYPE_EVDO_A -> "NETWORK_TYPE_EVDO_A"
                TelephonyManager.NETWORK_TYPE_GPRS -> "NETWORK_TYPE_GPRS"
                TelephonyManager.NETWORK_TYPE_HSDPA -> "NETWORK_TYPE_HSDPA"
                TelephonyManager.NETWORK_TYPE_HSPA -> "NETWORK_TYPE_HSPA"
                TelephonyManager.NETWORK_TYPE_HSUPA -> "NETWORK_TYPE_HSUPA"
                TelephonyManager.NETWORK_TYPE_UMTS -> "NETWORK_TYPE_UMTS"
                TelephonyManager.NETWORK_TYPE_IDEN -> "NETWORK_TYPE_IDEN"
                else -> "NETWORK_TYPE_MOBILE"
            }
            else -> "NETWORK_TYPE_UNKNOWN"
        }
    }

/**
 * getMemoryInfo fills memInfo in place; availMem is the system's available memory in bytes.
 */
private val Context.freeRam: Long
    get() {
        val memInfo = ActivityManager.MemoryInfo()
        (getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        return memInfo.availMem
    }
