// Stand-in for the members of CameraX (androidx.camera.core) that CameraCheckScreen calls, with
// ProcessCameraProvider and PreviewView beside it. The real CameraX binds under Robolectric's
// camera shadows, but no capture ever completes there: the shadows deliver no capture result and
// no image, so takePicture calls neither of its callbacks. This camera takes the lenses that the
// device's CameraManager lists, and its capture writes a plain grey JPEG to the file it is given.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.IOException
import java.util.concurrent.Executor

interface CameraControl {
    fun setLinearZoom(linearZoom: Float)
}

interface Camera {
    val cameraControl: CameraControl
}

class CameraSelector private constructor(val lensFacing: Int) {
    class Builder {
        private var lensFacing = LENS_FACING_BACK

        fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

        fun build() = CameraSelector(lensFacing)
    }

    companion object {
        const val LENS_FACING_FRONT = 0
        const val LENS_FACING_BACK = 1
    }
}

abstract class UseCase {
    internal var isBound = false
}

class Preview private constructor() : UseCase() {
    interface SurfaceProvider

    var surfaceProvider: SurfaceProvider? = null
        private set

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCaptureException(message: String, cause: Throwable? = null) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build() = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(outputFileOptions: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute {
            if (!isBound) return@execute callback.onError(ImageCaptureException("Not bound to a camera"))
            val file = outputFileOptions.file
            try {
                val image = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GRAY) }
                file.outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                callback.onImageSaved(OutputFileResults(Uri.fromFile(file)))
            } catch (e: IOException) {
                callback.onError(ImageCaptureException("Failed to write $file", e))
            }
        }
    }
}
