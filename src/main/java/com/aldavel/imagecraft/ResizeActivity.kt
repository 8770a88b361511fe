/*
 * Lets the user pick an image, optionally rotate or flip it, scale it to a size given in pixels,
 * as a percentage or from a fixed preset, and save the result as a JPEG in the shared
 * Pictures/ImageCraft folder. Loading runs on a background thread that measures the file, reads
 * its bounds, decodes a downsampled bitmap and then hands it to the UI thread, which fills the
 * width and height fields. Rotate and flip replace workingBitmap, and resizing scales
 * workingBitmap on another thread into resizedBitmap, which the save paths write out. The width
 * and height watchers keep the two fields in ratio through aspectRatio and use the isWidthUpdating
 * and isHeightUpdating flags so a programmatic setText does not echo back through the other
 * watcher.
 */
package com.aldavel.imagecraft

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil

/**
 * All state lives on the activity instance: view references are bound once in initializeViews,
 * resizedBitmap and originalFileSize are assigned on worker threads, and the other bitmap and size
 * fields are assigned on the UI thread.
 */
class ResizeActivity : AppCompatActivity() {
    /**
     * These are lateinit, so reading any of them before initializeViews has bound it throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imagePreview: ImageView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var dimensionsText: TextView
    private lateinit var widthEditText: TextInputEditText
    private lateinit var heightEditText: TextInputEditText
    private lateinit var aspectRatioCheckbox: CheckBox
    private lateinit var resizeButton: Button
    private lateinit var resizedImagePreview: ImageView
    private lateinit var resizedImageContainer: View
    private lateinit var saveButton: Button
    private lateinit var resultCard: CardView
    private lateinit var customSizeLayout: LinearLayout
    private lateinit var percentageSizeLayout: LinearLayout
    private lateinit var presetsSizeLayout: LinearLayout
    private lateinit var resizeTypeGroup: RadioGroup
    private lateinit var pixelRadioButton: RadioButton
    private lateinit var percentageRadioButton: RadioButton
    private lateinit var presetsRadioButton: RadioButton
    private lateinit var percentageSlider: Slider
    private lateinit var percentageValueText: TextView
    private lateinit var presetsSpinner: Spinner
    private lateinit var rotateLeftButton: Button
    private lateinit var rotateRightButton: Button
    private lateinit var flipHorizontalButton: Button
    private lateinit var flipVerticalButton: Button
    private lateinit var resizeProgressBar: ProgressBar
    private lateinit var fileSizeText: TextView
    private lateinit var resizedDimensionsText: TextView
    private lateinit var resizedFileSizeText: TextView


    /**
     * Set only when an image loads and never touched by rotate or flip, which work on
     * workingBitmap instead.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * A mutable copy of the loaded bitmap; rotateImage and flipImage replace it with a transformed
     * bitmap, and resizeImage scales from it, so resizes include every rotation and flip made so
     * far.
     */
    private var workingBitmap: Bitmap? = null
    /**
     * Null until the first successful resize; the save paths read it and stop with a message while
     * it is null.
     */
    private var resizedBitmap: Bitmap? = null
    /**
     * Kotlin's % keeps the sign of the left side, so this stays between -270 and 270: three left
     * turns give -270, and a fourth gives -360 % 360 = 0.
     */
    private var currentRotation = 0
    /**
     * Each flag is toggled by a flip in its direction and reset to false when a new image loads.
     */
    private var isFlippedHorizontally = false
    private var isFlippedVertically = false
    // Store original file size
    private var originalFileSize: Long = 0

    /**
     * These hold the size of the decoded bitmap, which can be smaller than the file after
     * sampling, and rotateImage swaps them on every quarter turn, so they follow the displayed
     * orientation rather than the file.
     */
    private var originalWidth = 0
    private var originalHeight = 0
    /**
     * Re-entry guards: code sets the flag of the field it is about to write, so that field's
     * watcher skips its recalculation and does not write back into the field that triggered it.
     */
    private var isWidthUpdating = false
    private var isHeightUpdating = false

    /**
     * Registered in onCreate because activity result launchers have to be registered before the
     * activity is started; the callback there receives the picked Uri.
     */
    private lateinit var pickImage: ActivityResultLauncher<String>

    // Preset names mapped to target width and height; (0, 0) means no fixed size
    private val presets = mapOf(
        "Custom" to Pair(0, 0),
        "Instagram Post (1080×1080)" to Pair(1080, 1080),
        "Instagram Story (1080×1920)" to Pair(1080, 1920),
        "Facebook Post (1200×630)" to Pair(1200, 630),
        "Twitter Post (1200×675)" to Pair(1200, 675),
        "YouTube Thumbnail (1280×720)" to Pair(1280, 720)
    )
    /**
     * Width divided by height of the current orientation, for example 1.5 for a 3000x2000 image;
     * the width watcher divides by it and the height watcher multiplies by it.
     */
    private var aspectRatio = 1.0f

    /**
     * initializeViews must run first, since both setupPresetsSpinner and the picker callback use
     * views that it binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_resize)
        
        // Pan the window instead of resizing it when the keyboard is shown
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        // The up arrow sends android.R.id.home, which onOptionsItemSelected turns into finish.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tool_resize)

        initializeViews()

        // The callback gets null when the user backs out of the picker. The progress bar shown
        // here is hidden again by loadImageFromUri on success or by handleImageLoadFailure on
        // failure.
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                try {
                    loadingProgressBar.visibility = View.VISIBLE
                    loadImageFromUri(it)
                } catch (e: Exception) {
                    handleError("Error starting image load", e)
                }
            } ?: run {
                Log.d(TAG, "Image selection cancelled")
            }
        }

        setupPresetsSpinner()
    }

    /**
     * The whole setup sits in one try, so a missing view id is reported through handleError
     * instead of crashing. The resize button stays disabled until an image has loaded.
     */
    private fun initializeViews() {
        try {
            // Initialize all views first
            imagePreview = findViewById(R.id.imagePreview)
            loadingProgressBar = findViewById(R.id.imageLoadingProgressBar)
            dimensionsText = findViewById(R.id.originalDimensionsText)
            widthEditText = findViewById(R.id.widthEditText)
            heightEditText = findViewById(R.id.heightEditText)
            aspectRatioCheckbox = findViewById(R.id.aspectRatioCheckbox)
            resizeButton = findViewById(R.id.resizeButton)
            resizedImagePreview = findViewById(R.id.resizedImagePreview)
            resizedImageContainer = findViewById(R.id.resizedImageContainer)
            saveButton = findViewById(R.id.saveButton)
            resultCard = findViewById(R.id.resultCard)
            
            // Initialize resize style views
            customSizeLayout = findViewById(R.id.customSizeLayout)
            percentageSizeLayout = findViewById(R.id.percentageSizeLayout)
            presetsSizeLayout = findViewById(R.id.presetsSizeLayout)
            
            // Initialize resize type selection views
            resizeTypeGroup = findViewById(R.id.resizeTypeGroup)
            pixelRadioButton = findViewById(R.id.pixelRadioButton)
            percentageRadioButton = findViewById(R.id.percentageRadioButton)
            presetsRadioButton = findViewById(R.id.presetsRadioButton)
            percentageSlider = findViewById(R.id.percentageSlider)
            percentageValueText = findViewById(R.id.percentageValueText)
            presetsSpinner = findViewById(R.id.presetsSpinner)
            
            // Initialize rotation and manipulation buttons
            rotateLeftButton = findViewById(R.id.rotateLeftButton)
            rotateRightButton = findViewById(R.id.rotateRightButton)
            flipHorizontalButton = findViewById(R.id.flipHorizontalButton)
            flipVerticalButton = findViewById(R.id.flipVerticalButton)
            
            // Initialize resize progress bar
            resizeProgressBar = findViewById(R.id.resizeProgressBar)
            
            // Initialize file size text views
            fileSizeText = findViewById(R.id.fileSizeText)
            resizedDimensionsText = findViewById(R.id.resizedDimensionsText)
            resizedFileSizeText = findViewById(R.id.resizedFileSizeText)

            // Always set initial visibility
            loadingProgressBar.visibility = View.GONE

            // Set initial button states
            resizeButton.isEnabled = false

            // Set click listeners only after all views are initialized
            findViewById<Button>(R.id.selectImageButton).setOnClickListener {
                selectImage()
            }

            resizeButton.setOnClickListener {
                resizeImage()
            }

            saveButton.setOnClickListener {
                saveResizedImage()
            }
            
            // Set up resize type radio button listeners
            resizeTypeGroup.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    // Only panel visibility changes here; resizeImage decides the mode by which
                    // radio button is checked, not by which layout is showing.
                    R.id.pixelRadioButton -> {
                        customSizeLayout.visibility = View.VISIBLE
                        percentageSizeLayout.visibility = View.GONE
                        presetsSizeLayout.visibility = View.GONE
                    }
                    R.id.percentageRadioButton -> {
                        customSizeLayout.visibility = View.GONE
                        percentageSizeLayout.visibility = View.VISIBLE
                        presetsSizeLayout.visibility = View.GONE
                    }
                    R.id.presetsRadioButton -> {
                        customSizeLayout.visibility = View.GONE
                        percentageSizeLayout.visibility = View.GONE
                        presetsSizeLayout.visibility = View.VISIBLE
                    }
                }
            }
            
            // Set up percentage slider listener
            percentageSlider.addOnChangeListener { _, value, _ ->
                percentageValueText.text = "${value.toInt()}%"
            }
            
            // Set up rotation buttons
            rotateLeftButton.setOnClickListener {
                // Rotate and flip do nothing until an image has loaded. On Android's y-down
                // canvas, negative degrees turn counterclockwise and positive degrees turn
                // clockwise.
                if (workingBitmap != null) {
                    rotateImage(-90)
                }
            }
            
            rotateRightButton.setOnClickListener {
                if (workingBitmap != null) {
                    rotateImage(90)
                }
            }
            
            // Set up flip buttons
            flipHorizontalButton.setOnClickListener {
                if (workingBitmap != null) {
                    flipImage(true)
                }
            }
            
            flipVerticalButton.setOnClickListener {
                if (workingBitmap != null) {
                    flipImage(false)
                }
            }

            // Set up text watchers
            setupTextWatchers()

        } catch (e: Exception) {
            handleError("Error initializing views", e)
        }
    }

    /**
     * The two watchers are mirror images. Each acts only when the aspect checkbox is ticked and
     * its own guard flag is clear, and sets the other field's flag around its setText, because
     * setText calls the other watcher before it returns.
     */
    private fun setupTextWatchers() {
        val widthTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!isWidthUpdating && aspectRatioCheckbox.isChecked) {
                    // Empty text and a literal "0" are skipped. With aspectRatio 1.5, typing 900
                    // gives 900 / 1.5 = 600. Text such as "00" parses to 0, and "1" gives 0.66
                    // truncated to 0, so both fail the newHeight > 0 check and leave the height
                    // field unchanged.
                    if (s.toString().isNotEmpty() && s.toString() != "0") {
                        try {
                            // Text too long for an Int throws NumberFormatException, which the
                            // catch below only logs, so the height field keeps its old value.
                            val width = s.toString().toInt()
                            val newHeight = (width / aspectRatio).toInt()
                            if (newHeight > 0) {
                                isHeightUpdating = true
                                heightEditText.setText(newHeight.toString())
                                isHeightUpdating = false
                            }
                        } catch (e: Exception) {
                            // Handle parsing errors gracefully
                            Log.d(TAG, "Error in width watcher: ${e.message}")
                        }
                    }
                }
            }
        }

        val heightTextWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (!isHeightUpdating && aspectRatioCheckbox.isChecked) {
                    if (s.toString().isNotEmpty() && s.toString() != "0") {
                        try {
                            val height = s.toString().toInt()
                            // With aspectRatio 1.5, a height of 600 gives 600 * 1.5 = 900 for the
                            // width field.
                            val newWidth = (height * aspectRatio).toInt()
                            if (newWidth > 0) {
                                isWidthUpdating = true
                                widthEditText.setText(newWidth.toString())
                                isWidthUpdating = false
                            }
                        } catch (e: Exception) {
                            // Handle parsing errors gracefully
                            Log.d(TAG, "Error in height watcher: ${e.message}")
                        }
                    }
                }
            }
        }

        // Ticking the box derives the height from the current width using the same rule as the
        // width watcher; unticking changes neither field.
        aspectRatioCheckbox.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !widthEditText.text.isNullOrEmpty()) {
                try {
                    val width = widthEditText.text.toString().toInt()
                    val newHeight = (width / aspectRatio).toInt()
                    if (newHeight > 0) {
                        isHeightUpdating = true
                        heightEditText.setText(newHeight.toString())
                        isHeightUpdating = false
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Error updating aspect ratio: ${e.message}")
                }
            }
        }

        // Attached after both watchers exist, so typing in one field can update the other from
        // then on.
        widthEditText.addTextChangedListener(widthTextWatcher)
        heightEditText.addTextChangedListener(heightTextWatcher)
    }
    
    /**
     * mapOf keeps insertion order, so the spinner lists the presets as declared and starts on
     * "Custom".
     */
    private fun setupPresetsSpinner() {
        val presetNames = presets.keys.toList()
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, presetNames)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        presetsSpinner.adapter = adapter
        
        presetsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Selection is only logged here; resizeImage reads the spinner's selected item again
            // when the resize runs.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedPreset = presetsSpinner.selectedItem.toString()
                val dimensions = presets[selectedPreset]
                if (dimensions != null && dimensions.first > 0 && dimensions.second > 0) {
                    // Only log presets that have fixed dimensions
                    Log.d(TAG, "Selected preset: $selectedPreset, dimensions: ${dimensions.first}x${dimensions.second}")
                }
            }
            
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }
    
    /**
     * createBitmap with a rotation matrix returns a new bitmap sized to the rotated bounds, so a
     * 3000x2000 bitmap becomes 2000x3000 after a quarter turn; true turns on filtering while
     * transforming.
     */
    private fun rotateImage(degrees: Int) {
        workingBitmap?.let { bitmap ->
            val matrix = Matrix().apply { postRotate(degrees.toFloat()) }
            try {
                workingBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )
                imagePreview.setImageBitmap(workingBitmap)
                
                // Update rotation angle
                currentRotation = (currentRotation + degrees) % 360
                
                // Update dimensions
                if (degrees % 180 != 0) {
                    // A quarter turn swaps width and height
                    val temp = originalWidth
                    originalWidth = originalHeight
                    originalHeight = temp
                    // After the swap, 3000x2000 becomes 2000x3000, and the ratio changes from 1.5
                    // to about 0.667.
                    aspectRatio = originalWidth.toFloat() / originalHeight
                    dimensionsText.text = getString(R.string.original_dimensions, originalWidth, originalHeight)
                    // Both flags are set so neither watcher recalculates the other field from the
                    // value just written, and the fields show the swapped size exactly.
                    isWidthUpdating = true
                    isHeightUpdating = true
                    widthEditText.setText(originalWidth.toString())
                    heightEditText.setText(originalHeight.toString())
                    isWidthUpdating = false
                    isHeightUpdating = false
                }
                
                Toast.makeText(this, "Image rotated $degrees degrees", Toast.LENGTH_SHORT).show()
            } catch (e: OutOfMemoryError) {
                handleError("Out of memory rotating image", e)
            } catch (e: Exception) {
                handleError("Error rotating image", e)
            }
        }
    }
    
    /**
     * A scale of -1 on one axis mirrors the bitmap; the width, height, aspect ratio and size
     * fields stay as they are because a flip keeps the size.
     */
    private fun flipImage(horizontal: Boolean) {
        workingBitmap?.let { bitmap ->
            val matrix = Matrix()
            if (horizontal) {
                matrix.preScale(-1f, 1f)
                isFlippedHorizontally = !isFlippedHorizontally
            } else {
                matrix.preScale(1f, -1f)
                isFlippedVertically = !isFlippedVertically
            }
            
            try {
                workingBitmap = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                )
                imagePreview.setImageBitmap(workingBitmap)
                
                val direction = if (horizontal) "horizontally" else "vertically"
                Toast.makeText(this, "Image flipped $direction", Toast.LENGTH_SHORT).show()
            } catch (e: OutOfMemoryError) {
                handleError("Out of memory flipping image", e)
            } catch (e: Exception) {
                handleError("Error flipping image", e)
            }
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
     * Runs on a plain background thread and opens the Uri three times, once to count its bytes,
     * once to read its bounds and once to decode, because each read consumes its stream. All view
     * changes go through runOnUiThread.
     */
    private fun loadImageFromUri(uri: Uri) {
        Thread {
            var inputStream: InputStream? = null
            try {
                // Get file size
                inputStream = contentResolver.openInputStream(uri)
                // The stream is read to its end, as available() might not return the actual file size
                originalFileSize = inputStream?.readBytes()?.size?.toLong() ?: 0
                inputStream?.close()
                
                // With inJustDecodeBounds, decodeStream returns no bitmap and only fills outWidth
                // and outHeight.
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                
                inputStream = contentResolver.openInputStream(uri)
                BitmapFactory.decodeStream(inputStream, null, options)
                inputStream?.close()

                options.apply {
                    // If image is large, use sample size to avoid OOM
                    inJustDecodeBounds = false
                    // If the bounds read failed, outWidth and outHeight are -1, both within the
                    // limit, so calculateSampleSize returns 1.
                    inSampleSize = calculateSampleSize(outWidth, outHeight)
                }

                inputStream = contentResolver.openInputStream(uri)
                // Returns null when the data cannot be decoded as an image, which takes the else
                // branch below.
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)

                if (bitmap != null) {
                    runOnUiThread {
                        try {
                            // Reset rotation and flip state for new image
                            currentRotation = 0
                            isFlippedHorizontally = false
                            isFlippedVertically = false
                            
                            // Store both original and working bitmaps
                            originalBitmap = bitmap
                            // The copy is separate from originalBitmap, so rotating or flipping
                            // never changes the loaded bitmap. bitmap.config can be null, and then
                            // ARGB_8888 is used.
                            workingBitmap = bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, true)
                            
                            originalWidth = bitmap.width
                            originalHeight = bitmap.height
                            aspectRatio = originalWidth.toFloat() / originalHeight

                            // Update UI
                            imagePreview.setImageBitmap(bitmap)
                            // These labels show the decoded bitmap's size, which can be smaller
                            // than the file because of sampling, next to the byte count of the
                            // file itself.
                            dimensionsText.text = getString(R.string.original_dimensions, originalWidth, originalHeight)
                            fileSizeText.text = getString(R.string.original_size, formatFileSize(originalFileSize))
                            
                            // The flags stop the watchers from recalculating either field while
                            // both are filled with the new size.
                            isWidthUpdating = true
                            isHeightUpdating = true
                            widthEditText.setText(originalWidth.toString())
                            heightEditText.setText(originalHeight.toString())
                            isWidthUpdating = false
                            isHeightUpdating = false

                            resizeButton.isEnabled = true
                            loadingProgressBar.visibility = View.GONE
                            // Hides any earlier result card so a resize of the previous image is
                            // not shown next to the new one.
                            resultCard.visibility = View.GONE

                            // Log success
                            Log.d(TAG, "Image loaded successfully: ${bitmap.width}x${bitmap.height}, size: $originalFileSize bytes")
                        } catch (e: Exception) {
                            handleError("Error updating UI with image", e)
                        }
                    }
                } else {
                    // handleImageLoadFailure posts its view work to the UI thread itself, so it
                    // can be called from this worker thread.
                    handleImageLoadFailure("Failed to decode image")
                }
            } catch (e: OutOfMemoryError) {
                handleImageLoadFailure("Out of memory loading image. Try another image or restart the app.", e)
            } catch (e: Exception) {
                handleImageLoadFailure("Error loading image", e)
            } finally {
                try {
                    // Closes whichever stream was opened last, which includes the decode stream
                    // that the try body does not close.
                    inputStream?.close()
                } catch (e: Exception) {
                    Log.e(TAG, "Error closing input stream", e)
                }
            }
        }.start()
    }

    /**
     * Logging happens on the calling thread, while hiding the progress bar and showing the toast
     * are posted to the UI thread.
     */
    private fun handleImageLoadFailure(message: String, error: Throwable? = null) {
        if (error != null) {
            Log.e(TAG, message, error)
        } else {
            Log.e(TAG, message)
        }
        
        runOnUiThread {
            loadingProgressBar.visibility = View.GONE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Thresholds are powers of 1024, and rint(x * 100) / 100 keeps two decimals: 1536 bytes gives
     * 1.5 KB, 2,621,440 bytes gives 2.5 MB, and 1024 bytes prints as 1.0 KB because the Double
     * keeps one trailing zero.
     */
    private fun formatFileSize(sizeInBytes: Long): String {
        return when {
            sizeInBytes < 1024 -> "$sizeInBytes B"
            sizeInBytes < 1024 * 1024 -> "${Math.rint(sizeInBytes / 1024.0 * 100) / 100} ${getString(R.string.kb)}"
            else -> "${Math.rint(sizeInBytes / (1024.0 * 1024.0) * 100) / 100} ${getString(R.string.mb)}"
        }
    }
    
    /**
     * Compresses to memory with JPEG at quality 95, the same format and quality both save paths
     * use, and returns the byte count of the result.
     */
    private fun estimateBitmapFileSize(bitmap: Bitmap, compressionQuality: Int = 95): Long {
        val os = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, compressionQuality, os)
        return os.toByteArray().size.toLong()
    }

    /**
     * Picks the smallest power-of-two step that brings both sides within MAX_BITMAP_DIMENSION,
     * using the larger of the two ratios. For example, 5000x3000 gives ceil(2.44)=3 and
     * ceil(1.46)=2, so the result is 4. BitmapFactory applies inSampleSize as a power of two,
     * rounding other values down, which could leave the decoded size above the limit.
     */
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1
        if (width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION) {
            val widthRatio = ceil(width.toDouble() / MAX_BITMAP_DIMENSION).toInt()
            val heightRatio = ceil(height.toDouble() / MAX_BITMAP_DIMENSION).toInt()
            // Doubling minus one and taking the highest bit rounds up to a power of two: a ratio
            // of 3 gives highestOneBit(5) = 4, 4 gives highestOneBit(7) = 4, and a 2049-pixel side
            // gives ceil(1.0005) = 2, so highestOneBit(3) = 2.
            sampleSize = Integer.highestOneBit(maxOf(widthRatio, heightRatio) * 2 - 1)
            Log.d(TAG, "Large image detected: ${width}x${height}, using sample size: $sampleSize")
        }
        return sampleSize
    }

    /**
     * Reads the inputs on the UI thread, then scales on a worker thread. The result card is shown
     * first, so a rejected input still leaves it open with only the progress bar hidden.
     */
    private fun resizeImage() {
        if (workingBitmap == null) {
            Toast.makeText(this, R.string.no_image_selected, Toast.LENGTH_SHORT).show()
            return
        }

        try {
            var newWidth = 0
            var newHeight = 0
            
            // Show result card with progress bar
            resultCard.visibility = View.VISIBLE
            resizedImageContainer.visibility = View.VISIBLE
            resizeProgressBar.visibility = View.VISIBLE
            
            // Determine dimensions based on selected resize type
            when {
                pixelRadioButton.isChecked -> {
                    // toIntOrNull turns empty or non-numeric text into 0, which the check below
                    // rejects.
                    newWidth = widthEditText.text.toString().toIntOrNull() ?: 0
                    newHeight = heightEditText.text.toString().toIntOrNull() ?: 0
                    
                    if (newWidth <= 0 || newHeight <= 0) {
                        Toast.makeText(this, R.string.invalid_dimensions, Toast.LENGTH_SHORT).show()
                        resizeProgressBar.visibility = View.GONE
                        return
                    }
                }
                // The slider value is scaled from workingBitmap's current size and truncated: at
                // 33 percent, 1000x750 becomes 330x247. A result of 0 on either side makes the
                // scale call on the worker throw, which its Exception catch reports.
                percentageRadioButton.isChecked -> {
                    val percentage = percentageSlider.value / 100f
                    newWidth = (workingBitmap!!.width * percentage).toInt()
                    newHeight = (workingBitmap!!.height * percentage).toInt()
                }
                presetsRadioButton.isChecked -> {
                    val selectedPreset = presetsSpinner.selectedItem.toString()
                    // "Custom" maps to (0, 0) and is rejected below, like a name missing from the
                    // map.
                    val dimensions = presets[selectedPreset] ?: Pair(0, 0)
                    newWidth = dimensions.first
                    newHeight = dimensions.second
                    
                    if (newWidth <= 0 || newHeight <= 0) {
                        Toast.makeText(this, "Please select a valid preset", Toast.LENGTH_SHORT).show()
                        resizeProgressBar.visibility = View.GONE
                        return
                    }
                }
            }

            // If no radio button is checked, both sizes are still 0 here, and the worker's scale
            // call fails and is reported the same way.
            Thread {
                try {
                    // The final true asks for filtered scaling, which smooths the result compared
                    // with nearest-neighbour sampling.
                    val resized = Bitmap.createScaledBitmap(workingBitmap!!, newWidth, newHeight, true)
                    // Stored before the UI update, so the save button, which appears only on
                    // success, always has a bitmap to write.
                    resizedBitmap = resized
                    
                    // Estimate resized file size
                    val resizedFileSize = estimateBitmapFileSize(resized)
                    
                    runOnUiThread {
                        resizedImagePreview.setImageBitmap(resized)
                        resizeProgressBar.visibility = View.GONE
                        saveButton.visibility = View.VISIBLE
                        
                        // Update dimensions and file size text
                        resizedDimensionsText.text = getString(R.string.resized_dimensions, newWidth, newHeight)
                        resizedFileSizeText.text = getString(R.string.resized_size, formatFileSize(resizedFileSize))
                        
                        // Show a subtle toast after resize is complete
                        Toast.makeText(this, R.string.image_resized, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: OutOfMemoryError) {
                    // Each failure path hides the progress bar on the UI thread but leaves any
                    // earlier resizedBitmap in place.
                    runOnUiThread {
                        resizeProgressBar.visibility = View.GONE
                        Toast.makeText(this, "Out of memory. Try smaller dimensions.", Toast.LENGTH_LONG).show()
                        Log.e(TAG, "Out of memory during resize", e)
                    }
                } catch (e: Exception) {
                    runOnUiThread {
                        resizeProgressBar.visibility = View.GONE
                        Toast.makeText(this, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                        Log.e(TAG, "Error during resize", e)
                    }
                }
            }.start()
        } catch (e: Exception) {
            // Covers only the preparation on the UI thread; errors inside the worker are handled
            // by its own catches.
            handleError("Error preparing resize operation", e)
        }
    }

    /**
     * API 29 and later write through MediaStore without a permission check; older versions need
     * the storage permission, and a request started here finishes in onRequestPermissionsResult.
     */
    private fun saveResizedImage() {
        if (resizedBitmap == null) {
            Toast.makeText(this, "No resized image to save", Toast.LENGTH_SHORT).show()
            return
        }

        // For Android 10 (API 29) and above, use MediaStore
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageWithMediaStore()
        } else {
            // For older devices, check permission and use legacy method
            if (checkPermission()) {
                saveImageToExternalStorage()
            } else {
                requestPermission()
            }
        }
    }

    /**
     * RELATIVE_PATH places the file under Pictures/ImageCraft. insert returns null when no entry
     * can be created, which takes the message branch below.
     */
    private fun saveImageWithMediaStore() {
        try {
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "ImageCraft_$timestamp.jpg"
            
            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, filename)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ImageCraft")
            }
            
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
            
            uri?.let {
                // If openOutputStream returns null, the block is skipped and no message is shown;
                // otherwise use closes the stream after the compressed JPEG is written.
                contentResolver.openOutputStream(it)?.use { outputStream ->
                    resizedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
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
     * Suppresses the deprecation warning for getExternalStoragePublicDirectory, which this path
     * uses only below API 29.
     */
    @Suppress("DEPRECATION")
    private fun saveImageToExternalStorage() {
        try {
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val appDir = File(picturesDir, "ImageCraft")
            
            if (!appDir.exists()) {
                appDir.mkdirs()
            }
            
            // Names have one-second resolution; a second save in the same second reuses the name,
            // and FileOutputStream overwrites that file.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val filename = "ImageCraft_$timestamp.jpg"
            val file = File(appDir, filename)
            
            FileOutputStream(file).use { outputStream ->
                resizedBitmap!!.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                
                outputStream.flush()
            }
            
            // Add image to gallery
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.absolutePath),
                arrayOf("image/jpeg"),
                null
            )
            
            // scanFile runs asynchronously with no callback, so this toast shows without waiting
            // for the gallery to index the file.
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
     * An empty grantResults, which happens when the request is interrupted, is treated like a
     * denial.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_PERMISSION_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImageToExternalStorage()
            } else {
                Toast.makeText(this, "Storage permission required to save images", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows a Toast directly, and every call in this class comes from the UI thread; worker
     * threads use handleImageLoadFailure or runOnUiThread instead.
     */
    private fun handleError(message: String, error: Throwable) {
        Log.e(TAG, "$message: ${error.message}", error)
        Toast.makeText(this, "$message: ${error.message}", Toast.LENGTH_LONG).show()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * MAX_BITMAP_DIMENSION caps each decoded side through calculateSampleSize, and
     * STORAGE_PERMISSION_CODE ties requestPermission to its result callback.
     */
    companion object {
        private const val TAG = "ResizeActivity"
        private const val STORAGE_PERMISSION_CODE = 101
        private const val MAX_BITMAP_DIMENSION = 2048
    }
}
