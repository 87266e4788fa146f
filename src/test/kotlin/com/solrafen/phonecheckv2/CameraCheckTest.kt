/*
 * Drives CameraCheckActivity under Robolectric with one back and one front camera added before
 * each test, through the front shot, the back shot, the flea-market exit and a refused permission.
 * Each test checks the stored camera result and that the activity is finishing.
 */
package com.solrafen.phonecheckv2

import android.Manifest
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(AndroidJUnit4::class)
class CameraCheckTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Before
    fun addCameras() {
        val cameras = app.getSystemService(CameraManager::class.java)
        // Each camera is registered under its LENS_FACING constant as a string id, so the two ids
        // differ and each carries its facing in its characteristics.
        listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEach { facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(cameras).addCamera("$facing", characteristics)
        }
    }

    @After
    fun tearDown() = closeAll()

    /** Takes the shot and waits out the countdown to the confirmation. */
    private fun shoot() {
        rule.onNodeWithText("撮影").assertIsEnabled().performClick()
        waitSeconds(6)
        rule.onNodeWithText("写真は綺麗に撮れましたか？").assertExists()
    }

    @Test
    fun bothShotsConfirmedWriteTrue() {
        grant(Manifest.permission.CAMERA)
        val activity = launch<CameraCheckActivity>()
        rule.onNodeWithText("インカメラチェック").assertExists()
        shoot()
        assertTrue(activity.cacheDir.listFiles()!!.any { it.name.startsWith("camera_") && it.length() > 0 })
        rule.onNodeWithText("次へ進む").performClick()

        rule.onNodeWithText("アウトカメラチェック").assertExists()
        // The back-camera shutter starts disabled; the test enables it only by sending SetProgress
        // with 0.8 to the one node defining that action, after which shoot() asserts it is
        // enabled.
        rule.onNodeWithText("撮影").assertIsNotEnabled()
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(0.8f) }
        shoot()
        rule.onNodeWithText("次へ進む").performClick()
        // True is expected only after both shots are confirmed with the next button.
        assertTrue(results().getBoolean("camera", false))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun goingToTheFleaMarketWritesFalse() {
        grant(Manifest.permission.CAMERA)
        val activity = launch<CameraCheckActivity>()
        shoot()
        rule.onNodeWithText("フリマアプリ出品へ進む").performClick()
        // Defaulting to true makes this pass only if false was actually stored.
        assertFalse(results().getBoolean("camera", true))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun deniedPermissionFinishes() {
        // No permission is granted here, so deny answers the request and the activity is expected
        // to finish.
        val activity = launch<CameraCheckActivity>()
        deny(activity)
        assertTrue(activity.isFinishing)
    }
}
