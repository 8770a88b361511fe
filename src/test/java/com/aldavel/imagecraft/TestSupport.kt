package com.aldavel.imagecraft

import android.app.Activity
import android.content.ContentUris
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

// Test helpers: starting and closing the activities, a generated image handed in through the
// app's own picker, waiting for the workers, and what Save wrote to the media provider.

private val started = mutableListOf<ActivityController<*>>()

/** Starts the activity as Android does (create, start, resume, visible). */
fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(type, intent).setup().also { started += it }.get()

/**
 * Closes what start started, after each test: AppCompat's night-mode changes recreate every
 * activity still open, and one left by an earlier test breaks the next.
 */
fun closeActivities() {
    // Closing takes each activity through pause, stop and destroy. The clear stops a later test
    // from closing them again.
    started.forEach { it.close() }
    started.clear()
}

/** Four flat quadrants: red top left, green top right, blue bottom left, yellow bottom right. */
fun quadrants(width: Int, height: Int): Bitmap {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) {
        bitmap.setPixel(x, y, when {
            // The split is at width / 2 and height / 2, so for an odd size the right or bottom
            // quadrants get the extra column or row. At 400x200, red is x < 200 and y < 100.
            y < height / 2 && x < width / 2 -> Color.RED
            y < height / 2 -> Color.GREEN
            x < width / 2 -> Color.BLUE
            else -> Color.YELLOW
        })
    }
    return bitmap
}

/** Smooth gradients with a little noise, so JPEG quality changes the size as on a photo. */
fun photoLike(width: Int, height: Int): Bitmap {
    // The fixed seed gives the same pixels, and so the same encoded bytes, on every run.
    val random = java.util.Random(7)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    for (y in 0 until height) for (x in 0 until width) {
        val noise = random.nextInt(24)
        // Red runs 0..254 across, green 0..254 down, and blue 128..151 from the noise.
        bitmap.setPixel(x, y, Color.rgb(x * 255 / width, y * 255 / height, 128 + noise))
    }
    return bitmap
}

/** Taps selectImageButton and answers the GetContent request with a file holding the bitmap. */
fun pickImage(activity: Activity, bitmap: Bitmap, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File {
    val file = File.createTempFile("picked", ".img", activity.cacheDir)
    // The quality of 95 applies to JPEG. Android ignores it for lossless PNG.
    file.outputStream().use { bitmap.compress(format, 95, it) }
    pickUri(activity, Uri.fromFile(file))
    return file
}

/** Taps selectImageButton and answers the GetContent request with the uri. */
fun pickUri(activity: Activity, uri: Uri) {
    activity.findViewById<Button>(R.id.selectImageButton).performClick()
    val request = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    // The activity gets this as the user's choice for the GetContent request it made.
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/**
 * Picks the bitmap as a JPEG from a provider's content uri whose streams, as streams from a
 * provider may, report nothing available before they are read. Returns the file's size as the
 * tools show it, in KB.
 */
fun pickFromProvider(activity: Activity, bitmap: Bitmap): String {
    val bytes = java.io.ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }.toByteArray()
    val uri = Uri.parse("content://com.aldavel.imagecraft.test/picked")
    // Every open gets a fresh stream over the same bytes, and each stream reports 0 available as a
    // provider's may.
    shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) {
        object : java.io.FilterInputStream(java.io.ByteArrayInputStream(bytes)) {
            override fun available() = 0
        }
    }
    pickUri(activity, uri)
    // The size is rounded to two decimals in KB: 12345 bytes is 12.0556 KB, which shows as "12.06
    // KB".
    return "${Math.rint(bytes.size / 1024.0 * 100) / 100} KB"
}

/** Runs the main looper until the condition holds; the tools post their results from workers. */
fun waitUntil(condition: () -> Boolean) {
    // A condition that never holds fails the test after 20 seconds.
    val deadline = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < deadline)
        // The sleep lets the workers run. idleFor then moves the main looper's clock 20 ms on and
        // runs what has fallen due.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
}

class SavedImage(val name: String, val mimeType: String, val path: String, val bytes: ByteArray) {
    fun bitmap(): Bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}

/** What Save wrote through MediaStore, read back from the media provider. */
fun savedImages(activity: Activity): List<SavedImage> {
    val uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
        MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.RELATIVE_PATH)
    val result = mutableListOf<SavedImage>()
    // With no selection every image row is read, so single() in a test counts everything saved so
    // far.
    activity.contentResolver.query(uri, columns, null, null, null)!!.use { cursor ->
        while (cursor.moveToNext()) {
            // The cursor indexes follow the order of the columns array.
            val item = ContentUris.withAppendedId(uri, cursor.getLong(0))
            val bytes = activity.contentResolver.openInputStream(item)!!.use { it.readBytes() }
            result += SavedImage(cursor.getString(1), cursor.getString(2), cursor.getString(3), bytes)
        }
    }
    return result
}

/**
 * A JPEG stream begins with the bytes FF D8.
 */
fun isJpeg(bytes: ByteArray) = bytes.size > 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte()

/** True when the colours are within the tolerance on each channel (lossy formats move them a little). */
fun near(expected: Int, actual: Int, tolerance: Int = 40) =
    Math.abs(Color.red(expected) - Color.red(actual)) <= tolerance &&
        Math.abs(Color.green(expected) - Color.green(actual)) <= tolerance &&
        Math.abs(Color.blue(expected) - Color.blue(actual)) <= tolerance
