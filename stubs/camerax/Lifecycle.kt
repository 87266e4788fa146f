// Stand-in for CameraX's ProcessCameraProvider: see Core.kt beside this file.
package androidx.camera.lifecycle

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor(private val cameraManager: CameraManager) {
    private val boundUseCases = mutableListOf<UseCase>()

    fun unbindAll() {
        boundUseCases.forEach { it.isBound = false }
        boundUseCases.clear()
    }

    /** Throws IllegalArgumentException when no camera of the device has the selected lens facing. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase?): Camera {
        // CameraX's lens facing values are camera2's LENS_FACING_FRONT and LENS_FACING_BACK.
        require(cameraManager.cameraIdList.any {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == cameraSelector.lensFacing
        }) { "No camera with lens facing ${cameraSelector.lensFacing}" }
        useCases.filterNotNull().forEach {
            it.isBound = true
            boundUseCases += it
        }
        return object : Camera {
            override val cameraControl = object : CameraControl {
                // Zoom does nothing in this stub, unlike CameraX, which changes the camera's zoom.
                override fun setLinearZoom(linearZoom: Float) {}
            }
        }
    }

    companion object {
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = CallbackToFutureAdapter.getFuture {
            it.set(ProcessCameraProvider(context.getSystemService(CameraManager::class.java)))
        }
    }
}
