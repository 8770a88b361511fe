/*
 * Robolectric tests for the format converter. Each test picks a 300x200 image, chooses a target
 * radio button and converts. It then saves and checks the saved bytes, MIME type, name and path
 * against that format. The sample points fall one per quadrant of the quadrants image, so a wrong
 * or shifted result shows up as a colour mismatch.
 */
package com.aldavel.imagecraft

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConvertFormatActivityTest {

    private val activity = start(ConvertFormatActivity::class.java)
    private val source = quadrants(300, 200)

    @After
    fun closeActivity() = closeActivities()

    /**
     * The format button is clicked first because convertImage reads the checked button when
     * Convert is pressed.
     */
    private fun convertAndSave(formatButton: Int): SavedImage {
        activity.findViewById<RadioButton>(formatButton).performClick()
        // The format text is emptied first, so the wait ends only after this conversion's UI
        // update has set it again.
        activity.findViewById<TextView>(R.id.targetFormatText).text = ""
        activity.findViewById<Button>(R.id.convertButton).performClick()
        waitUntil { activity.findViewById<TextView>(R.id.targetFormatText).text.isNotEmpty() }
        val before = savedImages(activity).size
        activity.findViewById<Button>(R.id.saveButton).performClick()
        return savedImages(activity)[before]
    }

    private fun assertSameImage(decoded: Bitmap, tolerance: Int) {
        assertEquals(source.width, decoded.width)
        assertEquals(source.height, decoded.height)
        // On a 300x200 image, each of these points lies in a different quadrant, away from the
        // dividing lines at x 150 and y 100.
        for ((x, y) in listOf(40 to 40, 260 to 40, 40 to 160, 260 to 160)) {
            assertTrue("pixel at $x,$y", near(source.getPixel(x, y), decoded.getPixel(x, y), tolerance))
        }
    }

    @Test
    fun convertsToWebpAndSavesThoseBytes() {
        pickImage(activity, source)
        waitUntil { activity.findViewById<Button>(R.id.convertButton).isEnabled }
        // The activity reports the MIME type the decoder read from the picked content, here PNG.
        assertEquals("Source format: image/png", activity.findViewById<TextView>(R.id.sourceFormatText).text.toString())

        val saved = convertAndSave(R.id.webpRadioButton)
        assertEquals("WEBP", activity.findViewById<TextView>(R.id.targetFormatText).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.convertedFileSizeText).text.startsWith("File size: "))
        // A WEBP file is a RIFF container with the ASCII tag WEBP at byte offset 8.
        assertEquals("RIFF", String(saved.bytes, 0, 4, Charsets.US_ASCII))
        assertEquals("WEBP", String(saved.bytes, 8, 4, Charsets.US_ASCII))
        assertEquals("image/webp", saved.mimeType)
        assertTrue(saved.name, saved.name.matches(Regex("ImageCraft_Converted_\\d{8}_\\d{6}\\.webp")))
        // The relative path is Pictures plus the ImageCraft folder, as set in the MediaStore
        // entry.
        assertEquals("Pictures/ImageCraft", saved.path)
        assertSameImage(saved.bitmap(), 40)

        // The preview is decoded from the converted bytes, so it must match the source within the
        // same tolerance as the saved file.
        val preview = (activity.findViewById<ImageView>(R.id.convertedImagePreview).drawable as BitmapDrawable).bitmap
        assertSameImage(preview, 40)
    }

    @Test
    fun pngIsLosslessAndHidesTheQualityControls() {
        val qualityLayout = activity.findViewById<View>(R.id.qualityLayout)
        assertTrue(qualityLayout.isShown())
        // The reference pixels come from the JPEG file that was actually picked, not from the
        // lossless source, because JPEG has already changed them.
        val picked = BitmapFactory.decodeFile(pickImage(activity, source, Bitmap.CompressFormat.JPEG).path)
        waitUntil { activity.findViewById<Button>(R.id.convertButton).isEnabled }
        assertEquals("Source format: image/jpeg", activity.findViewById<TextView>(R.id.sourceFormatText).text.toString())

        val saved = convertAndSave(R.id.pngRadioButton)
        assertEquals(View.GONE, qualityLayout.visibility)
        assertEquals("image/png", saved.mimeType)
        assertTrue(saved.name.endsWith(".png"))
        // A PNG file starts with byte 0x89 followed by the ASCII letters PNG.
        assertEquals(0x89.toByte(), saved.bytes[0])
        assertEquals("PNG", String(saved.bytes, 1, 3, Charsets.US_ASCII))
        val decoded = saved.bitmap()
        // PNG is lossless, so the saved pixels must equal the picked pixels exactly, with no
        // tolerance.
        for ((x, y) in listOf(10 to 10, 150 to 100, 290 to 190)) assertEquals(picked.getPixel(x, y), decoded.getPixel(x, y))

        // Switching from PNG to a lossy format brings the quality controls back.
        activity.findViewById<RadioButton>(R.id.webpRadioButton).performClick()
        assertTrue(qualityLayout.isShown())
    }

    @Test
    fun jpegQualityChangesTheOutput() {
        pickImage(activity, photoLike(300, 200))
        waitUntil { activity.findViewById<Button>(R.id.convertButton).isEnabled }
        val slider = activity.findViewById<Slider>(R.id.qualitySlider)

        // Setting the value in code still runs the slider's change listener, so the label follows.
        slider.value = 95f
        assertEquals("Quality: 95", activity.findViewById<TextView>(R.id.qualityTextView).text.toString())
        val high = convertAndSave(R.id.jpegRadioButton)
        slider.value = 10f
        val low = convertAndSave(R.id.jpegRadioButton)

        assertTrue(isJpeg(high.bytes) && isJpeg(low.bytes))
        assertEquals("image/jpeg", low.mimeType)
        assertTrue(low.name.endsWith(".jpg"))
        // At quality 10, the same image must encode to fewer JPEG bytes than at 95.
        assertTrue("${low.bytes.size} < ${high.bytes.size}", low.bytes.size < high.bytes.size)
    }
}
