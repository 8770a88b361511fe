/*
 * Lets the user pick an image, decodes a downsampled copy on a background thread, re-encodes it as
 * JPEG at a chosen quality, shows the size savings and saves the result under Pictures/ImageCraft.
 * The loader fills originalBitmap and originalFileSize, compression reads them and fills
 * compressedImageBytes and compressedSize, and saving writes those bytes out. The compress button
 * is enabled only after a successful load, and the save path returns early until a compression has
 * produced bytes. Saving goes through MediaStore on Android 10 and later; on older releases it
 * writes a file directly after WRITE_EXTERNAL_STORAGE is granted.
 */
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

import com.google.android.material.slider.Slider

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class CompressActivity : AppCompatActivity() {
    
    companion object {
        /**
         * Request code passed to requestPermissions and matched again in
         * onRequestPermissionsResult to resume the pending save.
         */
        private const val STORAGE_PERMISSION_CODE = 101
        /**
         * Upper bound per side used by calculateSampleSize, so a decoded bitmap is about this size
         * or smaller on each side.
         */
        private const val MAX_BITMAP_DIMENSION = 2048 // Maximum dimension size
        private const val TAG = "CompressActivity"
    }
    
    private lateinit var imagePreview: ImageView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var originalSizeText: TextView
    private lateinit var compressionLevelRadioGroup: RadioGroup
    private lateinit var lightRadioButton: RadioButton
    private lateinit var mediumRadioButton: RadioButton
    private lateinit var highRadioButton: RadioButton
    private lateinit var extremeRadioButton: RadioButton
    private lateinit var qualitySlider: Slider
    private lateinit var qualityTextView: TextView
    private lateinit var compressButton: Button
    private lateinit var resultCard: CardView
    private lateinit var compressedImagePreview: ImageView
    private lateinit var compressProgressBar: ProgressBar
    private lateinit var compressedSizeText: TextView
    private lateinit var spaceSavedText: TextView
    private lateinit var saveButton: Button
    
    /**
     * Set on the UI thread after a load; compressImage returns without doing anything while it is
     * null.
     */
    private var originalBitmap: Bitmap? = null
    private var originalFileSize: Long = 0
    /**
     * Written by the compression thread and read by the save path; it stays null until the first
     * compression finishes.
     */
    private var compressedImageBytes: ByteArray? = null
    private var compressedSize: Long = 0
    
    // Map compression levels to quality values
    private val qualityPresets = mapOf(
        R.id.lightRadioButton to 80,
        R.id.mediumRadioButton to 60,
        R.id.highRadioButton to 40,
        R.id.extremeRadioButton to 20
    )
    
    /**
     * Registered in onCreate, so it exists before any click can call selectImage and launch it.
     */
    private lateinit var pickImage: ActivityResultLauncher<String>
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compress)
        
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tool_compress)
        
        initializeViews()
        
        // Initialize the image picker
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                // Only setting the indicator and starting the worker thread can throw here;
                // decoding errors are caught inside loadImageFromUri's thread.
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
    
    /**
     * Must run before any click can happen, because every lateinit view and listener used
     * elsewhere is assigned here.
     */
    private fun initializeViews() {
        try {
            imagePreview = findViewById(R.id.imagePreview)
            loadingProgressBar = findViewById(R.id.imageLoadingProgressBar)
            originalSizeText = findViewById(R.id.originalSizeText)
            compressionLevelRadioGroup = findViewById(R.id.compressionLevelRadioGroup)
            lightRadioButton = findViewById(R.id.lightRadioButton)
            mediumRadioButton = findViewById(R.id.mediumRadioButton)
            highRadioButton = findViewById(R.id.highRadioButton)
            extremeRadioButton = findViewById(R.id.extremeRadioButton)
            qualitySlider = findViewById(R.id.qualitySlider)
            qualityTextView = findViewById(R.id.qualityTextView)
            compressButton = findViewById(R.id.compressButton)
            resultCard = findViewById(R.id.resultCard)
            compressedImagePreview = findViewById(R.id.compressedImagePreview)
            compressProgressBar = findViewById(R.id.compressProgressBar)
            compressedSizeText = findViewById(R.id.compressedSizeText)
            spaceSavedText = findViewById(R.id.spaceSavedText)
            saveButton = findViewById(R.id.saveButton)
            
            // Initially hide the loading progress bar
            loadingProgressBar.visibility = View.GONE
            
            // Initially hide the result card
            resultCard.visibility = View.GONE
            
            // Disable compress button until image is selected
            compressButton.isEnabled = false
            
            // Set up image selection button
            findViewById<Button>(R.id.selectImageButton).setOnClickListener {
                selectImage()
            }
            
            // Set up compress button
            compressButton.setOnClickListener {
                compressImage()
            }
            
            // Set up save button
            saveButton.setOnClickListener {
                saveCompressedImage()
            }
            
            // Set up quality slider
            qualitySlider.value = 80f // Default value
            updateQualityText(80)
            
            // Manual slider changes clear the preset selection
            qualitySlider.addOnChangeListener { _, value, fromUser ->
                updateQualityText(value.toInt())
                // Preset clicks set the slider value in code, which calls this listener with
                // fromUser false, so the radio selection survives; only a drag by the user clears
                // it.
                if (fromUser) compressionLevelRadioGroup.clearCheck()
            }
            
            // Set up compression level selection
            compressionLevelRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                val quality = qualityPresets[checkedId] ?: return@setOnCheckedChangeListener
                qualitySlider.value = quality.toFloat()
                updateQualityText(quality)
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
            pickImage.launch("image/*")
        } catch (e: Exception) {
            handleError("Error launching image picker", e)
        }
    }
    
    /**
     * The URI is opened three times because each decode consumes its stream: once to count bytes,
     * once for bounds only, once to decode the pixels.
     */
    private fun loadImageFromUri(uri: Uri) {
        // Use a background thread for image processing
        Thread {
            var inputStream: InputStream? = null
            try {
                // Get file size first
                inputStream = contentResolver.openInputStream(uri)
                // The recorded size is the number of bytes read from the first stream. It
                // becomes 0 when the resolver returns no stream, and the savings percentage below
                // treats 0 as "no basis".
                originalFileSize = inputStream?.readBytes()?.size?.toLong() ?: 0
                inputStream?.close()
                
                // Get image dimensions first without loading the bitmap
                inputStream = contentResolver.openInputStream(uri)
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds this returns no bitmap and only fills outWidth and
                // outHeight; an unreadable image leaves them at -1, so the sample size stays 1 and
                // the full decode below returns null.
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream?.close()
                
                // Calculate sampling size to handle large images
                options.inJustDecodeBounds = false
                options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight)
                
                // Now load the bitmap with the calculated sample size
                inputStream = contentResolver.openInputStream(uri)
                // This stream is not closed in the try block; the finally block closes it.
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                
                if (bitmap != null) {
                    // Update UI on the main thread
                    runOnUiThread {
                        try {
                            // Assigned on the UI thread so that compressImage, which runs on the
                            // main thread, reads the new bitmap.
                            originalBitmap = bitmap
                            
                            // Display image
                            imagePreview.setImageBitmap(bitmap)
                            
                            // Update UI
                            originalSizeText.text = getString(R.string.original_file_size, formatFileSize(originalFileSize))
                            compressButton.isEnabled = true
                            // Hides the previous result card, since its numbers describe the image
                            // that was loaded before.
                            resultCard.visibility = View.GONE
                            loadingProgressBar.visibility = View.GONE
                            
                            Log.d(TAG, "Image loaded successfully: size=$originalFileSize bytes")
                        } catch (e: Exception) {
                            handleError("Error updating UI with image", e)
                        }
                    }
                } else {
                    // handleError posts its UI work itself, so it can be called directly from this
                    // worker thread.
                    handleError("Failed to decode image", null)
                }
            } catch (e: OutOfMemoryError) {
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
        // Example: 5000x3000 gives ratios ceil(2.44)=3 and ceil(1.46)=2, max 3, so 3*2-1=5 and
        // highestOneBit gives 4, decoding about 1250x750.
        var sampleSize = 1
        
        if (width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION) {
            val widthRatio = Math.ceil((width / MAX_BITMAP_DIMENSION.toDouble()))
            val heightRatio = Math.ceil((height / MAX_BITMAP_DIMENSION.toDouble()))
            // Raised to a power of two, since the decoder rounds other values down
            sampleSize = Integer.highestOneBit(Math.max(widthRatio, heightRatio).toInt() * 2 - 1)
            Log.d(TAG, "Large image detected: ${width}x${height}, using sample size: $sampleSize")
        }
        
        return sampleSize
    }
    
    private fun compressImage() {
        val bitmap = originalBitmap ?: return
        
        // Show result card and progress
        resultCard.visibility = View.VISIBLE
        compressProgressBar.visibility = View.VISIBLE
        
        // Use a background thread for compression
        val quality = qualitySlider.value.toInt()
        
        Thread {
            try {
                val outputStream = ByteArrayOutputStream()
                
                // Compress bitmap as JPEG
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream)
                
                // Only the JPEG bytes are kept; they are the exact data that saving writes later.
                compressedImageBytes = outputStream.toByteArray()
                compressedSize = compressedImageBytes?.size?.toLong() ?: 0
                
                // Calculate compression stats
                val savedBytes = originalFileSize - compressedSize
                // savedBytes is negative when the JPEG is larger than the source, giving a
                // negative percentage. Example: 500000 bytes in and 200000 out gives 300000 saved,
                // which is 60%.
                val savedPercentage = if (originalFileSize > 0) {
                    (savedBytes.toFloat() / originalFileSize * 100).toInt()
                } else {
                    0
                }
                
                // Decode the compressed bytes for preview
                val previewBitmap = BitmapFactory.decodeByteArray(compressedImageBytes, 0, compressedImageBytes?.size ?: 0)
                
                // Update UI on main thread
                runOnUiThread {
                    // Display compressed image
                    compressedImagePreview.setImageBitmap(previewBitmap)
                    
                    // Update stats
                    compressedSizeText.text = getString(R.string.compressed_file_size, formatFileSize(compressedSize))
                    spaceSavedText.text = getString(R.string.space_saved, formatFileSize(savedBytes), savedPercentage)
                    
                    // Hide progress
                    compressProgressBar.visibility = View.GONE
                    
                    // Show success message
                    Toast.makeText(this, R.string.image_compressed, Toast.LENGTH_SHORT).show()
                }
            } catch (e: OutOfMemoryError) {
                handleError("Out of memory. Try a smaller image.", e)
                runOnUiThread {
                    compressProgressBar.visibility = View.GONE
                }
            } catch (e: Exception) {
                handleError("Error compressing image", e)
                runOnUiThread {
                    compressProgressBar.visibility = View.GONE
                }
            }
        }.start()
    }
    
    /**
     * Does nothing until a compression has run. On Android 9 and below without permission it only
     * asks; onRequestPermissionsResult finishes the save once the user grants it.
     */
    private fun saveCompressedImage() {
        val compressedBytes = compressedImageBytes ?: return
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // For Android 10+, use MediaStore API
            saveImageWithMediaStore(compressedBytes)
        } else {
            // For Android 9 and below, check permission and save to external storage
            if (checkPermission()) {
                saveImageToExternalStorage(compressedBytes)
            } else {
                requestPermission()
            }
        }
    }
    
    private fun saveImageWithMediaStore(imageData: ByteArray) {
        try {
            // The name has one-second resolution, so two saves in the same second produce the same
            // file name.
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "ImageCraft_Compressed_$timeStamp.jpg"
            
            val contentValues = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android 10, which is why saveCompressedImage
                // routes this method to those versions only.
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ImageCraft")
            }
            
            // insert returns null when the provider cannot create the row, which is the case
            // reported by the toast below.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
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
    
    private fun saveImageToExternalStorage(imageData: ByteArray) {
        try {
            val directory = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ImageCraft")
            
            // The result of mkdirs is not checked; if the folder cannot be created,
            // FileOutputStream throws and handleError reports it.
            if (!directory.exists()) {
                directory.mkdirs()
            }
            
            val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "ImageCraft_Compressed_$timeStamp.jpg"
            val outputFile = File(directory, fileName)
            
            // FileOutputStream replaces an existing file of the same name, for example one saved
            // earlier in the same second.
            FileOutputStream(outputFile).use { outputStream ->
                outputStream.write(imageData)
                outputStream.flush()
            }
            
            // Notify gallery
            MediaScannerConnection.scanFile(
                this,
                arrayOf(outputFile.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
            
            Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            handleError("Error saving to external storage", e)
        }
    }
    
    /**
     * Uses two decimals through rint(x*100)/100. 1536 gives 1.5 KB and 1500000 gives 1.43 MB; any
     * negative value, such as a negative savedBytes, falls into the first branch and prints as
     * plain bytes.
     */
    private fun formatFileSize(sizeInBytes: Long): String {
        return when {
            sizeInBytes < 1024 -> "$sizeInBytes B"
            sizeInBytes < 1024 * 1024 -> "${Math.rint(sizeInBytes / 1024.0 * 100) / 100} KB"
            else -> "${Math.rint(sizeInBytes / (1024.0 * 1024.0) * 100) / 100} MB"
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
    
    /**
     * Only the first grant result is checked because requestPermission asks for this single
     * permission.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Reads the bytes at grant time, so it saves the latest compression result.
                compressedImageBytes?.let { saveImageToExternalStorage(it) }
            } else {
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    /**
     * Can be called from worker threads because the UI work is posted to the main thread. It hides
     * both progress bars whichever operation failed and shows the message itself to the user.
     */
    private fun handleError(message: String, error: Throwable?) {
        if (error != null) {
            Log.e(TAG, message, error)
        } else {
            Log.e(TAG, message)
        }
        
        runOnUiThread {
            loadingProgressBar.visibility = View.GONE
            compressProgressBar.visibility = View.GONE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }
    
    /**
     * The action bar's up arrow, enabled in onCreate, closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
