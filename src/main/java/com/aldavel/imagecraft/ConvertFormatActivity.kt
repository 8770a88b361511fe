package com.aldavel.imagecraft

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.material.slider.Slider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ConvertFormatActivity : AppCompatActivity() {

    companion object {
        private const val STORAGE_PERMISSION_CODE = 101
        /**
         * Images wider or taller than this are decoded with a power-of-two sample size, so the
         * decoded sides come out at most about this size.
         */
        private const val MAX_BITMAP_DIMENSION = 2048 // Maximum dimension size
        private const val TAG = "ConvertFormatActivity"
    }

    /**
     * What a target format writes: the encoder, the MIME type and extension the saved file gets,
     * and the name shown for it.
     */
    private class TargetFormat(
        val compressFormat: Bitmap.CompressFormat,
        val mimeType: String,
        val extensionRes: Int,
        val nameRes: Int
    )

    private lateinit var imagePreview: ImageView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var sourceFormatText: TextView
    private lateinit var formatRadioGroup: RadioGroup
    private lateinit var qualityLayout: LinearLayout
    private lateinit var qualitySlider: Slider
    private lateinit var qualityTextView: TextView
    private lateinit var convertButton: Button
    private lateinit var resultCard: CardView
    private lateinit var convertedImagePreview: ImageView
    private lateinit var convertProgressBar: ProgressBar
    private lateinit var targetFormatText: TextView
    private lateinit var convertedFileSizeText: TextView
    private lateinit var saveButton: Button

    private var originalBitmap: Bitmap? = null
    private var convertedImageBytes: ByteArray? = null
    // The format of convertedImageBytes, so Save names and types them as they were converted
    private var convertedFormat: TargetFormat? = null

    // Map format radio buttons to their target formats
    @Suppress("DEPRECATION")
    private val targetFormats = mapOf(
        R.id.jpegRadioButton to TargetFormat(Bitmap.CompressFormat.JPEG, "image/jpeg", R.string.file_extension_jpg, R.string.format_jpeg),
        R.id.pngRadioButton to TargetFormat(Bitmap.CompressFormat.PNG, "image/png", R.string.file_extension_png, R.string.format_png),
        R.id.webpRadioButton to TargetFormat(Bitmap.CompressFormat.WEBP, "image/webp", R.string.file_extension_webp, R.string.format_webp)
    )

    /**
     * Registered in onCreate, since the Activity Result API requires registration before the
     * activity reaches STARTED.
     */
    private lateinit var pickImage: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_convert_format)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tool_convert)

        initializeViews()

        // Initialize the image picker
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                // Only starting the worker is covered here. Failures during decoding are reported
                // from the worker through handleError.
                try {
                    // Show loading indicator
                    loadingProgressBar.visibility = View.VISIBLE

                    // Load the bitmap in a background thread
                    loadImageFromUri(uri)
                } catch (e: Exception) {
                    handleError("Error starting image load", e)
                }
            } ?: run {
                // User canceled the image selection
                Log.d(TAG, "Image selection cancelled")
            }
        }
    }

    private fun initializeViews() {
        // If any view is missing, the rest of setup is skipped and an error is shown.
        try {
            imagePreview = findViewById(R.id.imagePreview)
            loadingProgressBar = findViewById(R.id.imageLoadingProgressBar)
            sourceFormatText = findViewById(R.id.sourceFormatText)
            formatRadioGroup = findViewById(R.id.formatRadioGroup)
            qualityLayout = findViewById(R.id.qualityLayout)
            qualitySlider = findViewById(R.id.qualitySlider)
            qualityTextView = findViewById(R.id.qualityTextView)
            convertButton = findViewById(R.id.convertButton)
            resultCard = findViewById(R.id.resultCard)
            convertedImagePreview = findViewById(R.id.convertedImagePreview)
            convertProgressBar = findViewById(R.id.convertProgressBar)
            targetFormatText = findViewById(R.id.targetFormatText)
            convertedFileSizeText = findViewById(R.id.convertedFileSizeText)
            saveButton = findViewById(R.id.saveButton)

            // Initially hide the loading progress bar
            loadingProgressBar.visibility = View.GONE

            // Initially hide the result card
            resultCard.visibility = View.GONE

            // Disable convert button until image is selected
            convertButton.isEnabled = false

            // Set up image selection button
            findViewById<Button>(R.id.selectImageButton).setOnClickListener {
                selectImage()
            }

            // Set up convert button
            convertButton.setOnClickListener {
                convertImage()
            }

            // Set up save button
            saveButton.setOnClickListener {
                saveConvertedImage()
            }

            // Set up quality slider
            updateQualityText(qualitySlider.value.toInt())
            // Slider values are floats, and the text shows them truncated to an Int, the same way
            // convertImage reads them.
            qualitySlider.addOnChangeListener { _, value, _ ->
                updateQualityText(value.toInt())
            }

            // PNG is lossless, so quality only applies to JPEG and WEBP
            formatRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                qualityLayout.visibility = if (checkedId == R.id.pngRadioButton) View.GONE else View.VISIBLE
            }
        } catch (e: Exception) {
            handleError("Error initializing views", e)
        }
    }

    private fun updateQualityText(quality: Int) {
        qualityTextView.text = getString(R.string.quality_value, quality)
    }

    private fun selectImage() {
        try {
            // The picker offers only image MIME types. A cancelled pick reaches the callback as a
            // null uri.
            pickImage.launch("image/*")
        } catch (e: Exception) {
            handleError("Error launching image picker", e)
        }
    }

    /**
     * Decodes in three passes on a worker thread, each on a freshly opened stream, like the other
     * tools. The bounds pass also tells the source format, from the MIME type the decoder reads in
     * the content. UI changes go through runOnUiThread.
     */
    private fun loadImageFromUri(uri: Uri) {
        // Use a background thread for image processing
        Thread {
            // Declared outside the try so that finally can close whichever stream was opened last,
            // including the first one if the bounds pass throws.
            var inputStream: InputStream? = null
            try {
                // Get image dimensions and format first without loading the bitmap
                inputStream = contentResolver.openInputStream(uri)
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds this returns no bitmap. It only fills outWidth,
                // outHeight and outMimeType.
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream?.close()
                // Read from the bounds pass. The same options object is reused for the full decode
                // below.
                val sourceMimeType = options.outMimeType

                // Calculate sampling size to handle large images
                options.inJustDecodeBounds = false
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight)

                // Now load the bitmap with the calculated sample size
                inputStream = contentResolver.openInputStream(uri)
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)

                // A null bitmap means the content could not be decoded. handleError hides the
                // loading spinner in that case.
                if (bitmap != null) {
                    // Update UI on the main thread
                    runOnUiThread {
                        try {
                            originalBitmap = bitmap

                            // Display image
                            imagePreview.setImageBitmap(bitmap)

                            // Update UI
                            sourceFormatText.text = getString(R.string.source_format, sourceMimeType)
                            // Conversion is enabled only after a bitmap exists. Any stale result
                            // from an earlier image is hidden.
                            convertButton.isEnabled = true
                            resultCard.visibility = View.GONE
                            loadingProgressBar.visibility = View.GONE

                            Log.d(TAG, "Image loaded successfully: ${bitmap.width}x${bitmap.height}, $sourceMimeType")
                        } catch (e: Exception) {
                            handleError("Error updating UI with image", e)
                        }
                    }
                } else {
                    handleError("Failed to decode image", null)
                }
            } catch (e: OutOfMemoryError) {
                // OutOfMemoryError is not an Exception. Without this catch it would escape the
                // worker uncaught and leave the spinner showing.
                handleError("Out of memory loading image. Try another image or restart the app.", e)
            } catch (e: Exception) {
                handleError("Error loading image", e)
            } finally {
                try {
                    inputStream?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "Error closing input stream", e)
                }
            }
        }.start()
    }

    // Calculate appropriate sample size for large images
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1

        // Images no larger than 2048 on either side decode at full size. For 5000x3000 the ratios
        // are 3 and 2, so 3 * 2 - 1 = 5, highestOneBit gives 4, and the decode is about 1250x750.
        if (width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION) {
            val widthRatio = Math.ceil((width / MAX_BITMAP_DIMENSION.toDouble()))
            val heightRatio = Math.ceil((height / MAX_BITMAP_DIMENSION.toDouble()))
            // Raised to a power of two, since the decoder rounds other values down
            sampleSize = Integer.highestOneBit(Math.max(widthRatio, heightRatio).toInt() * 2 - 1)
            Log.d(TAG, "Large image detected: ${width}x${height}, using sample size: $sampleSize")
        }

        return sampleSize
    }

    /**
     * Does nothing until an image has loaded. The format and quality are read here on the UI
     * thread, because the views must not be touched from the worker.
     */
    private fun convertImage() {
        // Captured locally, so an image loaded while the worker runs does not change what this
        // conversion compresses.
        val bitmap = originalBitmap ?: return
        // checkedRadioButtonId is -1 when nothing is checked. That is not a key, so no conversion
        // starts.
        val targetFormat = targetFormats[formatRadioGroup.checkedRadioButtonId] ?: return

        // Show result card and progress
        resultCard.visibility = View.VISIBLE
        convertProgressBar.visibility = View.VISIBLE

        // Read on the UI thread before the worker starts. JPEG and WEBP take 0 to 100, and the PNG
        // encoder ignores quality.
        val quality = qualitySlider.value.toInt()

        Thread {
            try {
                val outputStream = ByteArrayOutputStream()
                bitmap.compress(targetFormat.compressFormat, quality, outputStream)
                val convertedBytes = outputStream.toByteArray()

                // The preview is decoded from the converted bytes, so it shows what Save writes
                val previewBitmap = BitmapFactory.decodeByteArray(convertedBytes, 0, convertedBytes.size)

                // Update UI on main thread
                runOnUiThread {
                    // The bytes and their format are set together on the UI thread, so Save never
                    // pairs bytes with another conversion's format.
                    convertedImageBytes = convertedBytes
                    convertedFormat = targetFormat

                    convertedImagePreview.setImageBitmap(previewBitmap)
                    targetFormatText.text = getString(targetFormat.nameRes)
                    convertedFileSizeText.text = getString(R.string.file_size, formatFileSize(convertedBytes.size.toLong()))

                    // Hide progress
                    convertProgressBar.visibility = View.GONE

                    Toast.makeText(this, R.string.image_converted, Toast.LENGTH_SHORT).show()
                }
            } catch (e: OutOfMemoryError) {
                handleError(getString(R.string.error_converting), e)
            } catch (e: Exception) {
                handleError(getString(R.string.error_converting), e)
            }
        }.start()
    }

    private fun saveConvertedImage() {
        // There is nothing to save until a conversion has finished.
        val convertedBytes = convertedImageBytes ?: return
        val format = convertedFormat ?: return

        // From Android 10 the MediaStore insert needs no storage permission, and RELATIVE_PATH
        // only exists from that version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For Android 10+, use MediaStore API
            saveImageWithMediaStore(convertedBytes, format)
        } else {
            // For Android 9 and below, check permission and save to external storage
            if (checkPermission()) {
                saveImageToExternalStorage(convertedBytes, format)
            } else {
                // The save resumes in onRequestPermissionsResult once permission is granted.
                requestPermission()
            }
        }
    }

    private fun createFileName(format: TargetFormat): String {
        // Names are unique only to the second. In the pre-10 path FileOutputStream overwrites an
        // earlier file that has the same name.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        return "ImageCraft_Converted_$timeStamp.${getString(format.extensionRes)}"
    }

    private fun saveImageWithMediaStore(imageData: ByteArray, format: TargetFormat) {
        try {
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, createFileName(format))
                put(MediaStore.MediaColumns.MIME_TYPE, format.mimeType)
                // This gives the relative path "Pictures/ImageCraft".
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ImageCraft")
            }

            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            // insert returns null when no entry could be created.
            uri?.let { contentUri ->
                contentResolver.openOutputStream(contentUri)?.use { outputStream ->
                    outputStream.write(imageData)
                    outputStream.flush()

                    Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
                }
            } ?: run {
                Toast.makeText(this, "Failed to create new MediaStore entry", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            handleError("Error saving with MediaStore", e)
        }
    }

    private fun saveImageToExternalStorage(imageData: ByteArray, format: TargetFormat) {
        try {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageCraft")

            if (!directory.exists()) {
                // The result of mkdirs is not checked. If the directory is still missing,
                // FileOutputStream throws and handleError reports it.
                directory.mkdirs()
            }

            val outputFile = File(directory, createFileName(format))

            FileOutputStream(outputFile).use { outputStream ->
                outputStream.write(imageData)
                outputStream.flush()
            }

            // Notify gallery
            MediaScannerConnection.scanFile(
                this,
                arrayOf(outputFile.absolutePath),
                arrayOf(format.mimeType),
                null
            )

            Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            handleError("Error saving to external storage", e)
        }
    }

    /**
     * Values use binary units with two decimals. For example, 1536 gives "1.5 KB".
     */
    private fun formatFileSize(sizeInBytes: Long): String {
        return when {
            sizeInBytes < 1024 -> "$sizeInBytes B"
            // Math.rint rounds halves to the even hundredth. A whole value still prints one
            // decimal, so 2048 gives "2.0 KB".
            sizeInBytes < 1024 * 1024 -> "${Math.rint(sizeInBytes / 1024.0 * 100) / 100} ${getString(R.string.kb)}"
            else -> "${Math.rint(sizeInBytes / (1024.0 * 1024.0) * 100) / 100} ${getString(R.string.mb)}"
        }
    }

    private fun checkPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            STORAGE_PERMISSION_CODE
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Results for other request codes are left to super.
        if (requestCode == STORAGE_PERMISSION_CODE) {
            // An empty result means the request was interrupted, and it is treated as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // With nothing converted there is nothing to save, even when permission is
                // granted.
                val format = convertedFormat ?: return
                convertedImageBytes?.let { saveImageToExternalStorage(it, format) }
            } else {
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This may be called from any thread. Logging happens immediately, while view changes are
     * posted to the UI thread, and both spinners are hidden whichever task failed.
     */
    private fun handleError(message: String, error: Throwable?) {
        if (error != null) {
            Log.e(TAG, message, error)
        } else {
            Log.e(TAG, message)
        }

        // runOnUiThread runs the block at once when called on the UI thread and posts it
        // otherwise.
        runOnUiThread {
            loadingProgressBar.visibility = View.GONE
            convertProgressBar.visibility = View.GONE
            // The message is shown to the user as given, including the English literals passed in.
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action-bar Up arrow just closes this screen.
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
