/*
 * Lets the user pick an image, shows it under a crop overlay, cuts out the chosen rectangle and
 * saves the cut as a JPEG. onCreate registers the GetContent launcher. loadImageFromUri decodes
 * the picked image on a worker thread, downsampled by calculateSampleSize, and hands the bitmap to
 * the UI thread, which sizes the overlay after the next layout pass. cropImage reads the overlay's
 * rectangle on another thread, clamps it to imageWidth and imageHeight, and stores the cut in
 * croppedBitmap. saveCroppedImage writes that bitmap through MediaStore on Android 10 and later,
 * or to the public Pictures folder on older releases once the write permission is granted, and
 * handleError is the shared failure path from any thread.
 */
package com.aldavel.imagecraft

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.RectF
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CropActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "CropActivity"
        /**
         * Request code sent by requestPermission and matched in onRequestPermissionsResult to
         * recognise the storage permission reply.
         */
        private const val STORAGE_PERMISSION_CODE = 101
        private const val MAX_BITMAP_DIMENSION = 2048 // Max side of a decoded bitmap

    }

    private lateinit var imagePreview: ImageView
    private lateinit var cropOverlayView: CropOverlayView
    private lateinit var cropHintText: TextView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var aspectRatioGroup: RadioGroup
    private lateinit var cropButton: Button
    private lateinit var resetButton: Button
    private lateinit var resultCardView: CardView
    private lateinit var croppedImageView: ImageView
    private lateinit var cropProgressBar: ProgressBar
    private lateinit var saveButton: Button
    private lateinit var cropAreaCardView: CardView

    private lateinit var imageContainer: View
    private lateinit var ratio4to3Button: RadioButton

    /**
     * Bitmap from the most recent successful load, at its sampled size; it is null until a load
     * succeeds, and cropImage returns at once while it is null.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * Result of the last successful crop; saving returns at once while it is null, and the
     * permission callback reuses it to retry the save.
     */
    private var croppedBitmap: Bitmap? = null
    /**
     * Size in pixels of the decoded, possibly downsampled bitmap, not of the source file;
     * cropImage clamps the overlay rectangle to these values.
     */
    private var imageWidth = 0
    private var imageHeight = 0

    // For picking images
    private lateinit var pickImage: ActivityResultLauncher<String>

    /**
     * The launcher is registered here, during creation, because activity result launchers must be
     * registered before the activity is started; a null uri means the picker was dismissed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_crop)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tool_crop)

        // Initialize views safely
        initializeViews()

        // Register for image selection
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri != null) {
                try {
                    loadingProgressBar.visibility = View.VISIBLE
                    // The spinner shown here is hidden by the UI-thread update on success, or by
                    // handleError on failure.
                    loadImageFromUri(uri)
                } catch (e: Exception) {
                    handleError("Error starting image load", e)
                }
            } else {
                Log.d(TAG, "Image selection cancelled")
            }
        }
    }

    /**
     * Binds every view field, hides the overlay, hint, result card and save button until an image
     * exists, and wires the buttons and the ratio group. Any exception during setup is passed to
     * handleError.
     */
    private fun initializeViews() {
        try {
            imagePreview = findViewById(R.id.imagePreview)
            cropOverlayView = findViewById(R.id.cropOverlayView)
            cropHintText = findViewById(R.id.cropHintText)
            loadingProgressBar = findViewById(R.id.loadingProgressBar)
            aspectRatioGroup = findViewById(R.id.aspectRatioGroup)
            cropButton = findViewById(R.id.cropButton)
            resetButton = findViewById(R.id.resetButton)
            resultCardView = findViewById(R.id.resultCardView)
            croppedImageView = findViewById(R.id.croppedImageView)
            cropProgressBar = findViewById(R.id.cropProgressBar)
            saveButton = findViewById(R.id.saveButton)
            cropAreaCardView = findViewById(R.id.cropAreaCardView)
            imageContainer = findViewById(R.id.imageContainer)
            ratio4to3Button = findViewById(R.id.ratio4to3Button)

            // Initially hide some elements
            loadingProgressBar.visibility = View.GONE
            cropOverlayView.visibility = View.GONE
            cropHintText.visibility = View.GONE
            resultCardView.visibility = View.GONE
            saveButton.visibility = View.GONE

            // Button click listeners
            findViewById<Button>(R.id.selectImageButton).setOnClickListener {
                selectImage()
            }

            cropButton.setOnClickListener {
                cropImage()
            }

            resetButton.setOnClickListener {
                resetCrop()
            }

            saveButton.setOnClickListener {
                saveCroppedImage()
            }

            // Setup aspect ratio selection
            aspectRatioGroup.setOnCheckedChangeListener { _, checkedId ->
                var aspectRatio = 0f // Free ratio

                // Ratios are width over height, so 4:3 passes about 1.333 and 16:9 about 1.778; 0
                // means no fixed ratio, and an id not listed here keeps 0.
                when (checkedId) {
                    R.id.freeRatioButton -> aspectRatio = 0f
                    R.id.squareRatioButton -> aspectRatio = 1f
                    R.id.ratio4to3Button -> aspectRatio = 4f/3f
                    R.id.ratio16to9Button -> aspectRatio = 16f/9f
                    R.id.ratio3to2Button -> aspectRatio = 3f/2f
                }

                cropOverlayView.setAspectRatio(aspectRatio)
            }
        } catch (e: Exception) {
            handleError("Error initializing views", e)
        }
    }

    private fun selectImage() {
        try {
            pickImage.launch("image/*")
        } catch (e: Exception) {
            handleError("Error launching image picker", e)
        }
    }

    /**
     * Decodes in two passes on a new thread: the first reads only the header to learn the size,
     * the second decodes pixels with the sample size from calculateSampleSize. Results reach the
     * views through runOnUiThread, and every failure, including OutOfMemoryError, goes to
     * handleError.
     */
    private fun loadImageFromUri(uri: Uri) {
        // Do loading in a background thread
        Thread {
            var inputStream: InputStream? = null
            try {
                inputStream = contentResolver.openInputStream(uri)

                // First decode dimensions only to check if we need to scale
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, no pixels are allocated; only outWidth and
                // outHeight are filled. If the size cannot be read, those values are not positive,
                // so calculateSampleSize returns 1.
                BitmapFactory.decodeStream(inputStream, null, options)

                // The first pass consumed the stream, so it is closed here and a fresh stream is
                // opened for the pixel decode.
                inputStream?.close()

                // Calculate sample size if needed
                options.inJustDecodeBounds = false
                // For a 3000x2000 source the ceilings are 2 and 1, so every second pixel is kept
                // and the bitmap decodes at 1500x1000.
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight)

                // Re-open the stream and decode with sample size
                inputStream = contentResolver.openInputStream(uri)
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)

                if (bitmap != null) {
                    runOnUiThread {
                        try {
                            // The field and the preview are set together on the UI thread; any
                            // bitmap from an earlier load is replaced.
                            originalBitmap = bitmap

                            // Set the bitmap to ImageView
                            imagePreview.setImageBitmap(bitmap)

                            // Get actual dimensions
                            imageWidth = bitmap.width
                            imageHeight = bitmap.height

                            // Wait for view layout before enabling crop overlay
                            imageContainer.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                                // The listener removes itself on its first call, so the overlay is
                                // set up once per load; the container's width and height are only
                                // meaningful after this layout pass.
                                override fun onGlobalLayout() {
                                    imageContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                    // Initialize crop overlay with image dimensions
                                    cropOverlayView.visibility = View.VISIBLE
                                    cropHintText.visibility = View.VISIBLE
                                    // The overlay receives both the bitmap size and the container
                                    // size, and initCropRect runs after it so the starting
                                    // rectangle is built from those bounds.
                                    cropOverlayView.setImageBounds(imageWidth, imageHeight, imageContainer.width, imageContainer.height)
                                    cropOverlayView.initCropRect()
                                }
                            })

                            // Enable crop button
                            cropButton.isEnabled = true
                            resetButton.isEnabled = true
                            loadingProgressBar.visibility = View.GONE

                            // Hide result card
                            resultCardView.visibility = View.GONE
                            // Any earlier crop result is hidden so that the crop area shows again
                            // for the new image.
                            saveButton.visibility = View.GONE
                            cropAreaCardView.visibility = View.VISIBLE

                        } catch (e: Exception) {
                            handleError("Error updating UI with image", e)
                        }
                    }
                } else {
                    // decodeStream returns null when the data cannot be decoded as an image;
                    // handleError posts its own UI work, so it can be called from this worker
                    // thread.
                    handleError("Failed to decode image", null)
                }
            } catch (e: OutOfMemoryError) {
                handleError("Out of memory loading image. Try another image or restart the app.", e)
            } catch (e: Exception) {
                handleError("Error loading image", e)
            } finally {
                try {
                    // Closes the second stream, or the first one if an exception came before the
                    // stream was reopened.
                    inputStream?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "Error closing input stream", e)
                }
            }
        }.start()
    }

    /**
     * Returns 1 when both sides already fit, otherwise the larger per-side ceiling ratio raised
     * to a power of two, since the decoder rounds other values down. Example: 5000x3000 gives
     * ceil(5000/2048)=3 and ceil(3000/2048)=2, so 4, which decodes at 1250x750.
     */
    private fun calculateSampleSize(width: Int, height: Int): Int {
        if (width <= MAX_BITMAP_DIMENSION && height <= MAX_BITMAP_DIMENSION) {
            return 1
        }

        val widthRatio = Math.ceil(width.toDouble() / MAX_BITMAP_DIMENSION).toInt()
        val heightRatio = Math.ceil(height.toDouble() / MAX_BITMAP_DIMENSION).toInt()
        // highestOneBit(2n-1) is the smallest power of two that is at least n: n=3 gives
        // highestOneBit(5)=4, n=2 gives highestOneBit(3)=2, and n=4 gives highestOneBit(7)=4.
        val sampleSize = Integer.highestOneBit(Math.max(widthRatio, heightRatio) * 2 - 1)

        Log.d(TAG, "Large image detected: ${width}x${height}, using sample size: $sampleSize")
        return sampleSize
    }

    /**
     * Shows the result card with its spinner at once, then cuts on a worker thread; on an empty
     * rectangle or any error it hides the result card and shows the crop area again.
     */
    private fun cropImage() {
        // Copied into a local so the worker thread keeps cutting this same bitmap even if a new
        // image is loaded meanwhile.
        val originalBitmap = this.originalBitmap ?: return

        cropProgressBar.visibility = View.VISIBLE
        resultCardView.visibility = View.VISIBLE
        cropAreaCardView.visibility = View.GONE

        Thread {
            try {
                // Get crop rect relative to the displayed image
                val cropRect = cropOverlayView.getCropRect()

                // Check for valid crop rect
                if (cropRect.width() <= 0 || cropRect.height() <= 0) {
                    // A rectangle with no width or no height is rejected before clamping, and the
                    // UI returns to the crop area.
                    runOnUiThread {
                        Toast.makeText(this, "Invalid crop area", Toast.LENGTH_SHORT).show()
                        cropProgressBar.visibility = View.GONE
                        resultCardView.visibility = View.GONE
                        cropAreaCardView.visibility = View.VISIBLE
                    }
                    return@Thread
                }

                // Debug info
                Log.d(TAG, "Cropping image with rect: $cropRect")

                // Clamp to the image bounds, keeping at least one pixel
                val finalRect = RectF()
                // With a 1250-pixel-wide bitmap, a left of -10 becomes 0 and a right of 1400
                // becomes 1250, while a right of 900.6 stays 900.6 until it is truncated to 900
                // below.
                finalRect.left = Math.max(0f, Math.min(cropRect.left, imageWidth.toFloat()))
                finalRect.top = Math.max(0f, Math.min(cropRect.top, imageHeight.toFloat()))
                finalRect.right = Math.max(finalRect.left + 1, Math.min(cropRect.right, imageWidth.toFloat()))
                finalRect.bottom = Math.max(finalRect.top + 1, Math.min(cropRect.bottom, imageHeight.toFloat()))

                // Convert to integers
                val left = finalRect.left.toInt()
                val top = finalRect.top.toInt()
                val right = finalRect.right.toInt()
                val bottom = finalRect.bottom.toInt()

                // Create crop rectangle
                val rect = Rect(left, top, right, bottom)

                // Create cropped bitmap
                val resultBitmap = Bitmap.createBitmap(
                    originalBitmap,
                    rect.left,
                    rect.top,
                    rect.width(),
                    rect.height()
                )

                // Store result
                croppedBitmap = resultBitmap

                // Update UI
                runOnUiThread {
                    // Only the spinner is hidden here; the result card stays visible with the new
                    // image, and the save button appears.
                    croppedImageView.setImageBitmap(resultBitmap)
                    cropProgressBar.visibility = View.GONE
                    saveButton.visibility = View.VISIBLE
                    Toast.makeText(this, R.string.image_cropped, Toast.LENGTH_SHORT).show()
                }
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; both
                // catch paths return the UI to the crop area.
                handleError("Out of memory. Try cropping a smaller area.", e)
                runOnUiThread {
                    cropProgressBar.visibility = View.GONE
                    resultCardView.visibility = View.GONE
                    cropAreaCardView.visibility = View.VISIBLE
                }
            } catch (e: Exception) {
                handleError("Error cropping image: ${e.message}", e)
                runOnUiThread {
                    cropProgressBar.visibility = View.GONE
                    resultCardView.visibility = View.GONE
                    cropAreaCardView.visibility = View.VISIBLE
                }
            }
        }.start()
    }

    private fun resetCrop() {
        // Only the overlay's rectangle is reset; the loaded bitmap and any earlier crop result
        // stay as they are.
        cropOverlayView.resetCropRect()
    }

    /**
     * Chooses the save route by platform release. On Android 10 and later it uses MediaStore
     * without a permission check. On older releases it writes the file directly once
     * WRITE_EXTERNAL_STORAGE is granted, and if the permission is missing the save resumes in
     * onRequestPermissionsResult.
     */
    private fun saveCroppedImage() {
        val bitmap = croppedBitmap ?: return

        // Check for storage permissions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Use MediaStore API for Android 10+
            saveImageWithMediaStore(bitmap)
        } else {
            // Use traditional approach for older versions
            if (checkPermission()) {
                saveImageToExternalStorage(bitmap)
            } else {
                requestPermission()
            }
        }
    }

    /**
     * Inserts a row in the shared images collection under Pictures/ImageCraft, then writes JPEG
     * data at quality 95 into the output stream opened for that row.
     */
    private fun saveImageWithMediaStore(bitmap: Bitmap) {
        try {
            // The timestamp uses local time to the second, formatted in the device's default
            // locale.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val imageFileName = "ImageCraft_Crop_$timestamp.jpg"

            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, imageFileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ImageCraft")
            }

            val imageUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            // If insert returns null, or openOutputStream returns null so this let block yields
            // null, the elvis branch shows the failure toast. The success toast shows only after
            // compress returns inside use, which then closes the stream.
            imageUri?.let { uri ->
                contentResolver.openOutputStream(uri)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                    Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
                }
            } ?: run {
                Toast.makeText(this, "Failed to create new MediaStore entry", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            handleError("Error saving with MediaStore", e)
        }
    }

    /**
     * Writes the file directly into the public Pictures/ImageCraft folder, which is why
     * saveCroppedImage checks the write permission before calling this on older releases.
     */
    private fun saveImageToExternalStorage(bitmap: Bitmap) {
        try {
            // Create directory if it doesn't exist
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val appDir = File(picturesDir, "ImageCraft")

            if (!appDir.exists()) {
                appDir.mkdirs()
            }

            // Create file with timestamp
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "ImageCraft_Crop_$timestamp.jpg"
            val imageFile = File(appDir, filename)

            // Save bitmap to file
            FileOutputStream(imageFile).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                // use closes the stream after this flush, and it also closes the stream if
                // compress throws.
                fos.flush()
            }

            // Notify media scanner about the new file
            MediaScannerConnection.scanFile(
                this,
                arrayOf(imageFile.absolutePath),
                arrayOf("image/jpeg"),
                null
            )

            // The scan request above registers the new file with the media database so that
            // gallery apps list it; this toast does not wait for the scan, because no completion
            // callback is given.
            Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            handleError("Error saving to external storage", e)
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_CODE
        )
    }

    /**
     * Only the reply for STORAGE_PERMISSION_CODE is handled. A grant retries the file save with
     * the current croppedBitmap, while a denial or an empty result array, as when the request is
     * interrupted, shows the permission toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted, try to save again
                croppedBitmap?.let { saveImageToExternalStorage(it) }
            } else {
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Logs the message, with the throwable when one is given, then on the UI thread hides both
     * spinners and shows the message as a long toast, so worker threads can call it directly.
     */
    private fun handleError(message: String, error: Throwable?) {
        if (error != null) {
            Log.e(TAG, message, error)
        } else {
            Log.e(TAG, message)
        }

        runOnUiThread {
            loadingProgressBar.visibility = View.GONE
            cropProgressBar.visibility = View.GONE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // This is the action bar's up arrow, enabled in onCreate, and it closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
