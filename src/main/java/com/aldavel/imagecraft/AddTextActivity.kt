/*
 * Lets the user pick an image, type a caption, style it and drag a live preview of it over the
 * image, then draws the caption into a copy of the bitmap and saves that copy as a JPEG. The
 * picker result goes to loadImageFromUri, which decodes on a worker thread with a size from
 * calculateSampleSize and hands the bitmap to the UI thread as originalBitmap. The text, size,
 * style, colour and position controls update both the overlay TextView and the current* fields,
 * while textX/textY track the overlay centre in imagePreview coordinates. applyTextToImage maps
 * that centre into bitmap pixels, draws on a worker thread and stores resultBitmap.
 * saveImageWithText writes resultBitmap through MediaStore or to a public folder after a
 * permission check, and handleError is the shared failure path from any thread.
 */
package com.aldavel.imagecraft

import android.Manifest
import android.content.ContentValues
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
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
import android.view.MotionEvent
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
import com.google.android.material.textfield.TextInputEditText

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.max

class AddTextActivity : AppCompatActivity() {
    private lateinit var pickImage: ActivityResultLauncher<String>
    /**
     * Stays null until a decode succeeds; the text watcher keeps the apply button disabled while
     * it is null, and applyTextToImage returns early.
     */
    private var originalBitmap: Bitmap? = null
    /**
     * Holds the last rendered copy; saveImageWithText does nothing while it is null, and the
     * permission callback saves whatever it holds when the grant arrives.
     */
    private var resultBitmap: Bitmap? = null
    private lateinit var textInput: TextInputEditText
    private lateinit var fontSizeSlider: Slider
    private lateinit var fontStyleRadioGroup: RadioGroup
    private lateinit var colorPaletteLayout: LinearLayout
    private var currentTextColor = Color.WHITE
    /**
     * Stored in sp, the unit the TextView textSize setter uses; applyTextToImage converts it to
     * pixels when drawing.
     */
    private var currentTextSize = 24f
    private var currentTextStyle = Typeface.NORMAL
    private lateinit var applyTextButton: Button
    private lateinit var resultCard: CardView
    private lateinit var resultImageView: ImageView
    private lateinit var processProgressBar: ProgressBar
    private lateinit var saveButton: Button
    private lateinit var imagePreview: ImageView
    private lateinit var loadingProgressBar: ProgressBar
    private lateinit var positionRadioGroup: RadioGroup
    private lateinit var textOverlay: TextView
    private lateinit var dragHintText: TextView

    // Position of text on image (x, y coordinates)
    private var textX = 0f
    /**
     * Together with textX this is the overlay's centre rather than its corner, because
     * positionTextOverlay subtracts half the overlay's size from both.
     */
    private var textY = 0f

    // For tracking drag position
    private var lastTouchX = 0f
    /**
     * Raw screen coordinates are stored because event.x/y are relative to the overlay, which
     * itself moves during the drag; raw values keep the deltas stable.
     */
    private var lastTouchY = 0f
    private var isDragging = false

    /**
     * Index 0 must be white, because createColorPalette preselects the first dot and
     * currentTextColor starts as white.
     */
    private val colorOptions = arrayOf(
        Color.WHITE,
        Color.BLACK,
        Color.RED,
        Color.GREEN,
        Color.BLUE,
        Color.YELLOW,
        Color.CYAN,
        Color.MAGENTA,
        Color.DKGRAY,
        Color.GRAY,
        Color.parseColor("#FF9800"), // Orange
        Color.parseColor("#9C27B0"), // Purple
        Color.parseColor("#00BCD4"), // Cyan
        Color.parseColor("#FF4081")  // Pink
    )

    companion object {
        private const val TAG = "AddTextActivity"
        // Upper bound for each side of the decoded bitmap, enforced through calculateSampleSize.
        private const val MAX_BITMAP_DIMENSION = 2048
        // Matched in onRequestPermissionsResult to recognise the storage request.
        private const val STORAGE_PERMISSION_CODE = 101
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_text)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.tool_add_text)

        initializeViews()

        // The launcher must be registered during onCreate, before the activity is started; its
        // callback runs on the main thread.
        pickImage =
            registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
                if (uri != null) {
                    try {
                        // The spinner is shown before the worker starts and is hidden by the
                        // success block in loadImageFromUri or by handleError.
                        loadingProgressBar.visibility = View.VISIBLE
                        loadImageFromUri(uri)
                    } catch (e: Exception) {
                        handleError("Error starting image load", e)
                    }
                } else {
                    // A null uri means the picker was dismissed; the current image and text stay
                    // as they are.
                    Log.d(TAG, "Image selection cancelled")
                }
            }

        createColorPalette()
    }

    /**
     * Binds every view, sets the initial visibility and attaches all listeners; any exception is
     * reported through handleError.
     */
    private fun initializeViews() {
        try {
            imagePreview = findViewById(R.id.imagePreview)
            loadingProgressBar = findViewById(R.id.imageLoadingProgressBar)
            textOverlay = findViewById(R.id.textOverlay)
            dragHintText = findViewById(R.id.dragHintText)
            textInput = findViewById(R.id.textInput)
            fontSizeSlider = findViewById(R.id.fontSizeSlider)
            fontStyleRadioGroup = findViewById(R.id.fontStyleRadioGroup)
            colorPaletteLayout = findViewById(R.id.colorPaletteLayout)
            positionRadioGroup = findViewById(R.id.positionRadioGroup)
            applyTextButton = findViewById(R.id.applyTextButton)
            resultCard = findViewById(R.id.resultCard)
            resultImageView = findViewById(R.id.resultImageView)
            processProgressBar = findViewById(R.id.processProgressBar)
            saveButton = findViewById(R.id.saveButton)

            // Initially hide loading, text overlay, and other components
            loadingProgressBar.visibility = View.GONE
            textOverlay.visibility = View.GONE
            dragHintText.visibility = View.GONE
            resultCard.visibility = View.GONE

            // Disable apply button until image and text are available
            applyTextButton.isEnabled = false

            findViewById<Button>(R.id.selectImageButton).setOnClickListener {
                selectImage()
            }

            applyTextButton.setOnClickListener {
                applyTextToImage()
            }

            saveButton.setOnClickListener {
                saveImageWithText()
            }

            // Listen for text changes
            textInput.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                override fun afterTextChanged(s: Editable?) {
                    val text = s.toString()
                    // Update text overlay with current text
                    textOverlay.text = text

                    // Enable/disable apply button based on text presence
                    applyTextButton.isEnabled = text.isNotEmpty() && originalBitmap != null

                    // Show text overlay if text is not empty and we have an image
                    if (text.isNotEmpty() && originalBitmap != null) {
                        textOverlay.visibility = View.VISIBLE
                        dragHintText.visibility = View.VISIBLE
                        // Re-centre on (textX, textY) once the new text is measured
                        textOverlay.post { positionTextOverlay() }
                    } else {
                        textOverlay.visibility = View.GONE
                        dragHintText.visibility = View.GONE
                    }
                }
            })

            // Set up slider listener
            fontSizeSlider.addOnChangeListener { _, value, _ ->
                currentTextSize = value
                // The same sp value is later multiplied by the display density in
                // applyTextToImage, so preview and output use one size setting.
                textOverlay.textSize = currentTextSize
            }

            // Set up font style radio group
            fontStyleRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                currentTextStyle = when (checkedId) {
                    R.id.boldRadioButton -> Typeface.BOLD
                    R.id.italicRadioButton -> Typeface.ITALIC
                    R.id.boldItalicRadioButton -> Typeface.BOLD_ITALIC
                    else -> Typeface.NORMAL
                }
                // A null family makes the TextView use its default typeface with the given style,
                // matching Typeface.create(Typeface.DEFAULT, style) used for drawing.
                textOverlay.setTypeface(null, currentTextStyle)
            }

            // Position radio group listener
            positionRadioGroup.setOnCheckedChangeListener { _, checkedId ->
                when (checkedId) {
                    R.id.topRadioButton -> {
                        // Center horizontally, align to top
                        textOverlay.post {
                            textX = imagePreview.width / 2f
                            textY = textOverlay.height.toFloat()
                            positionTextOverlay()
                        }
                    }
                    R.id.centerRadioButton -> {
                        // Center both horizontally and vertically
                        textOverlay.post {
                            textX = imagePreview.width / 2f
                            textY = imagePreview.height / 2f
                            positionTextOverlay()
                        }
                    }
                    R.id.bottomRadioButton -> {
                        // Center horizontally, align to bottom
                        textOverlay.post {
                            textX = imagePreview.width / 2f
                            textY = imagePreview.height - textOverlay.height.toFloat()
                            positionTextOverlay()
                        }
                    }
                }
            }

            // Setup touch listener for draggable text
            textOverlay.setOnTouchListener { view, event ->
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        lastTouchX = event.rawX
                        lastTouchY = event.rawY
                        isDragging = true
                        true
                    }
                    MotionEvent.ACTION_MOVE -> {
                        if (isDragging) {
                            // A finger moving from raw x 300 to 340 adds 40 to textX, moving the
                            // overlay centre 40 px right.
                            val deltaX = event.rawX - lastTouchX
                            val deltaY = event.rawY - lastTouchY

                            // Update text position
                            textX += deltaX
                            textY += deltaY

                            // Move the view
                            positionTextOverlay()

                            // Update last position
                            lastTouchX = event.rawX
                            lastTouchY = event.rawY
                        }
                        true
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                        isDragging = false
                        true
                    }
                    else -> true
                }
            }

        } catch (e: Exception) {
            handleError("Error initializing views", e)
        }
    }

    /**
     * Adds one square dot per colorOptions entry, sized and spaced from dimension resources; the
     * selected dot is marked by a foreground drawable.
     */
    private fun createColorPalette() {
        // Set up color palette
        val colorSize = resources.getDimensionPixelSize(R.dimen.color_dot_size)
        val margin = resources.getDimensionPixelSize(R.dimen.color_dot_margin)

        for (color in colorOptions) {
            val colorView = View(this)
            val params = LinearLayout.LayoutParams(colorSize, colorSize)
            params.setMargins(margin, margin, margin, margin)
            colorView.layoutParams = params

            // Fill the dot with this color
            if (color == Color.WHITE) {
                // White uses a dedicated drawable
                colorView.setBackgroundResource(R.drawable.white_color_dot)
            } else {
                colorView.setBackgroundColor(color)
            }

            // Set click listener
            colorView.setOnClickListener {
                currentTextColor = color
                textOverlay.setTextColor(color)

                // Highlight selected color
                for (i in 0 until colorPaletteLayout.childCount) {
                    val child = colorPaletteLayout.getChildAt(i)
                    child.foreground = if (child == it) {
                        ContextCompat.getDrawable(this, R.drawable.color_dot_selected)
                    } else {
                        null
                    }
                }
            }

            // Default selection for first color
            if (color == colorOptions[0]) {
                colorView.foreground = ContextCompat.getDrawable(this, R.drawable.color_dot_selected)
            }

            colorPaletteLayout.addView(colorView)
        }
    }

    /**
     * Converts the stored centre into the view's top-left x/y. For example, textX 200 with width
     * 120 gives x 140; the integer division truncates odd sizes, so width 121 also subtracts 60.
     */
    private fun positionTextOverlay() {
        // Center the overlay on (textX, textY)
        textOverlay.x = textX - (textOverlay.width / 2)
        textOverlay.y = textY - (textOverlay.height / 2)
    }

    private fun selectImage() {
        try {
            // The MIME filter limits the picker to images of any type.
            pickImage.launch("image/*")
        } catch (e: Exception) {
            handleError("Error launching image picker", e)
        }
    }

    /**
     * Decodes in two passes on a plain thread: first bounds only, then the scaled bitmap. The
     * stream is opened twice because the first decode consumes it. The UI is only touched through
     * runOnUiThread.
     */
    private fun loadImageFromUri(uri: Uri) {
        Thread {
            var inputStream: InputStream? = null
            try {
                inputStream = contentResolver.openInputStream(uri)

                // Step 1: Get original dimensions
                val options = BitmapFactory.Options().apply {
                    // With this flag decodeStream returns no bitmap and only fills outWidth and
                    // outHeight.
                    inJustDecodeBounds = true
                }

                BitmapFactory.decodeStream(inputStream, null, options)
                // The first stream is closed here because a new one replaces it; the finally block
                // closes whichever stream is current.
                inputStream?.close()

                // Step 2: Calculate appropriate sample size
                val originalWidth = options.outWidth
                val originalHeight = options.outHeight
                options.inSampleSize = calculateSampleSize(originalWidth, originalHeight)
                options.inJustDecodeBounds = false

                // Step 3: Decode bitmap with sample size
                inputStream = contentResolver.openInputStream(uri)
                val bitmap = BitmapFactory.decodeStream(inputStream, null, options)

                if (bitmap != null) {
                    runOnUiThread {
                        try {
                            originalBitmap = bitmap
                            imagePreview.setImageBitmap(bitmap)

                            // Position text in the center initially
                            textOverlay.post {
                                textX = imagePreview.width / 2f
                                textY = imagePreview.height / 2f
                                positionTextOverlay()
                            }

                            // Update button state if text is already entered
                            applyTextButton.isEnabled = !textInput.text.isNullOrEmpty()

                            // Show text overlay if text is already entered
                            if (!textInput.text.isNullOrEmpty()) {
                                textOverlay.visibility = View.VISIBLE
                                dragHintText.visibility = View.VISIBLE
                            }

                            loadingProgressBar.visibility = View.GONE
                            resultCard.visibility = View.GONE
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

    /**
     * This returns 1 when both sides fit within MAX_BITMAP_DIMENSION. Otherwise it returns the
     * larger rounded-up ratio, raised to a power of two because BitmapFactory rounds other values
     * down. For example, 5000x3000 gives ceil(2.44)=3 and ceil(1.46)=2, so the sample size is 4
     * and the decoded size is 1250x750. A failed bounds decode reports -1 for both sides, which
     * yields 1.
     */
    private fun calculateSampleSize(width: Int, height: Int): Int {
        var sampleSize = 1

        if (width > MAX_BITMAP_DIMENSION || height > MAX_BITMAP_DIMENSION) {
            val widthRatio = ceil(width.toDouble() / MAX_BITMAP_DIMENSION).toInt()
            val heightRatio = ceil(height.toDouble() / MAX_BITMAP_DIMENSION).toInt()
            // Doubling minus one then taking the highest set bit rounds n up to a power of two: 3
            // gives 5 then 4, 4 gives 7 then 4, 1 gives 1.
            sampleSize = Integer.highestOneBit(max(widthRatio, heightRatio) * 2 - 1)
            Log.d(TAG, "Large image detected: ${width}x${height}, using sample size: $sampleSize")
        }

        return sampleSize
    }

    /**
     * Reads the text on the UI thread, then renders on a worker thread using the current colour,
     * size, style and position; the result is shown and kept in resultBitmap.
     */
    private fun applyTextToImage() {
        val bitmap = originalBitmap ?: return
        val text = textInput.text.toString()

        if (text.isEmpty()) {
            Toast.makeText(this, R.string.enter_text, Toast.LENGTH_SHORT).show()
            return
        }

        // Show processing UI
        processProgressBar.visibility = View.VISIBLE
        resultCard.visibility = View.VISIBLE

        Thread {
            try {
                // Create a working copy of the bitmap
                val workingBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true)
                val canvas = Canvas(workingBitmap)

                // Set up paint for text
                val paint = Paint()
                paint.color = currentTextColor
                // Converts sp to pixels by the density, for example 24 × 2.0 = 48 px in the
                // bitmap.
                paint.textSize = currentTextSize * resources.displayMetrics.density
                paint.typeface = Typeface.create(Typeface.DEFAULT, currentTextStyle)
                paint.isAntiAlias = true
                paint.style = Paint.Style.FILL
                // CENTER alignment makes xPos the horizontal middle of the text, matching the
                // overlay's centre; yPos is used as the text baseline.
                paint.textAlign = Paint.Align.CENTER

                // Calculate the scaled position based on the image view dimensions
                val viewWidth = imagePreview.width.toFloat()
                val viewHeight = imagePreview.height.toFloat()
                val bitmapWidth = workingBitmap.width.toFloat()
                val bitmapHeight = workingBitmap.height.toFloat()

                // Convert view coordinates to bitmap coordinates
                val xPos = (textX / viewWidth) * bitmapWidth
                val yPos = (textY / viewHeight) * bitmapHeight

                // Draw text at the position where it was dragged
                canvas.drawText(text, xPos, yPos, paint)

                // Save the result
                resultBitmap = workingBitmap

                runOnUiThread {
                    resultImageView.setImageBitmap(workingBitmap)
                    processProgressBar.visibility = View.GONE
                    Toast.makeText(this, R.string.text_added, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                handleError("Error adding text to image", e)
                runOnUiThread {
                    processProgressBar.visibility = View.GONE
                }
            }
        }.start()
    }

    /**
     * On Android 10 and later the file goes through MediaStore with no permission; on older
     * versions it needs WRITE_EXTERNAL_STORAGE, and a granted request retries the save from
     * onRequestPermissionsResult.
     */
    private fun saveImageWithText() {
        val imageToSave = resultBitmap ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveImageWithMediaStore(imageToSave)
        } else {
            if (checkPermission()) {
                saveImageToExternalStorage(imageToSave)
            } else {
                requestPermission()
            }
        }
    }

    private fun saveImageWithMediaStore(bitmap: Bitmap) {
        try {
            // The name carries a timestamp to the second, so separate saves get distinct names
            // unless they happen within the same second.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val displayName = "ImageCraft_Text_$timestamp.jpg"

            val contentValues = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android 10, which is why this method is used only
                // on that branch; it places the file under Pictures/ImageCraft.
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "ImageCraft")
            }

            // insert returns null when no entry could be created, which leads to the failure toast
            // below.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

            uri?.let {
                contentResolver.openOutputStream(it)?.use { outputStream ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 95, outputStream)
                    Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
                }
            } ?: Toast.makeText(this, "Failed to create new MediaStore entry", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            handleError("Error saving with MediaStore", e)
        }
    }

    private fun saveImageToExternalStorage(bitmap: Bitmap) {
        try {
            // Only reached below Android 10, after the write permission has been checked.
            val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            val imageCraftDir = File(picturesDir, "ImageCraft")

            if (!imageCraftDir.exists()) {
                imageCraftDir.mkdirs()
            }

            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val fileName = "ImageCraft_Text_$timestamp.jpg"
            val file = File(imageCraftDir, fileName)

            FileOutputStream(file).use { fos ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos)
                fos.flush()
            }

            // Notify media scanner
            MediaScannerConnection.scanFile(
                this,
                arrayOf(file.absolutePath),
                arrayOf("image/jpeg"),
                null
            )

            Toast.makeText(this, R.string.image_saved, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            handleError("Error saving to external storage", e)
        }
    }

    /**
     * Checked only on the pre-Android-10 path of saveImageWithText.
     */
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

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == STORAGE_PERMISSION_CODE) {
            // The emptiness check covers a result with no grants; on a grant the save is retried
            // with the current resultBitmap.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                resultBitmap?.let { saveImageToExternalStorage(it) }
            } else {
                Toast.makeText(this, R.string.storage_permission_required, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Logs on the calling thread, then posts the UI reset and the toast, so it can be called from
     * the main thread or a worker; the message is shown to the user verbatim.
     */
    private fun handleError(message: String, error: Throwable?) {
        if (error != null) {
            Log.e(TAG, message, error)
        } else {
            Log.e(TAG, message)
        }

        runOnUiThread {
            loadingProgressBar.visibility = View.GONE
            processProgressBar.visibility = View.GONE
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    // Handle appbar back button
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The home item is the up arrow enabled in onCreate; it closes this screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
