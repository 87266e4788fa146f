package com.solrafen.phonecheckv2

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.os.Environment
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

val app: Context get() = ApplicationProvider.getApplicationContext()

fun prefs(name: String): SharedPreferences = app.getSharedPreferences(name, Context.MODE_PRIVATE)

fun results() = prefs("CheckResults")

fun picture(name: String) = File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name)

fun grant(vararg permissions: String) = shadowOf(app as android.app.Application).grantPermissions(*permissions)

val scenarios = mutableListOf<ActivityScenario<*>>()

/** Launches the activity as the app starts it and hands back the instance. */
inline fun <reified T : Activity> launch(): T {
    var activity: T? = null
    scenarios += ActivityScenario.launch(T::class.java).onActivity { activity = it }
    return activity!!
}

/** Recreates the last launched activity, as a rotation does, and hands back the new instance. */
inline fun <reified T : Activity> recreate(): T {
    var activity: T? = null
    scenarios.last().recreate().onActivity { activity = it as T }
    return activity!!
}

/** Ends what the test launched, so that no screen outlives its test. */
fun closeAll() {
    scenarios.forEach { it.close() }
    scenarios.clear()
}

/** Answers the activity's last permission request with a denial, as the system dialog would. */
fun deny(activity: Activity) {
    val request = shadowOf(activity).lastRequestedPermission
    activity.onRequestPermissionsResult(
        request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
    )
}

fun waitSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

val sensors: SensorManager get() = app.getSystemService(SensorManager::class.java)

fun addSensor(type: Int): Sensor = ShadowSensor.newInstance(type).also { shadowOf(sensors).addSensor(it) }

fun send(sensor: Sensor, vararg values: Float) =
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build())
