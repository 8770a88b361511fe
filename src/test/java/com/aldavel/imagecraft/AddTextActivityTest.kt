/*
 * Robolectric tests for the add-text screen. Each test picks a uniform gray 300x200 image, types
 * text and applies it. It then reads the result bitmap pixel by pixel. Any pixel that is no longer
 * gray counts as text, so colour, weight and position can be checked from counts and mean rows.
 * JUnit builds a fresh instance per test, so the fields start a new activity each time, and @After
 * closes it.
 */
package com.aldavel.imagecraft

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AddTextActivityTest {

    private val activity = start(AddTextActivity::class.java)
    private val gray = Color.rgb(128, 128, 128)
    private val textInput = activity.findViewById<TextInputEditText>(R.id.textInput)
    private val applyButton = activity.findViewById<Button>(R.id.applyTextButton)
    private val overlay = activity.findViewById<TextView>(R.id.textOverlay)

    @After
    fun closeActivity() = closeActivities()

    private fun pickPlainImage() {
        // The image is one flat gray, so the default matcher in textPixels treats every non-gray
        // pixel as drawn text.
        pickImage(activity, Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(gray) })
        // Waiting for overlay.x > 0 ensures the overlay has been laid out, because later tests map
        // its coordinates onto the bitmap.
        waitUntil { activity.findViewById<ImageView>(R.id.imagePreview).drawable != null && overlay.x > 0 }
    }

    private fun apply(): Bitmap {
        val result = activity.findViewById<ImageView>(R.id.resultImageView)
        // Clearing the drawable first means the wait below can only end on the new result, not on
        // one left from an earlier apply.
        result.setImageDrawable(null)
        applyButton.performClick()
        waitUntil { result.drawable is BitmapDrawable }
        return (result.drawable as BitmapDrawable).bitmap
    }

    /** The pixels that the text changed: their count and the mean of their rows. */
    private fun textPixels(bitmap: Bitmap, matches: (Int) -> Boolean = { it != gray }): Pair<Int, Double> {
        var count = 0
        var rows = 0L
        // The y of each matching pixel is summed, so the second value is their mean row. For
        // example, pixels on rows 10 and 20 give 2 to 15.0.
        for (y in 0 until bitmap.height) for (x in 0 until bitmap.width) {
            if (matches(bitmap.getPixel(x, y))) { count++; rows += y }
        }
        // With no matching pixel the mean is 0.0, which avoids dividing by zero.
        return count to if (count == 0) 0.0 else rows.toDouble() / count
    }

    @Test
    fun drawsTheTypedTextInTheChosenColourWhereTheOverlayShowsIt() {
        pickPlainImage()
        textInput.setText("HELLO")
        assertTrue(overlay.isShown())
        assertTrue(applyButton.isEnabled)

        // The third dot of the palette is red
        activity.findViewById<LinearLayout>(R.id.colorPaletteLayout).getChildAt(2).performClick()
        assertEquals(Color.RED, overlay.currentTextColor)

        val result = apply()
        assertEquals(300, result.width)
        val preview = activity.findViewById<View>(R.id.imagePreview)
        // The scale maps preview coordinates to bitmap pixels. For example, a preview 150 wide
        // over the 300-pixel result gives a scale of 2.
        val scale = result.width / preview.width.toFloat()
        // The text is drawn on the overlay's centre line as its baseline, so it may rise half the
        // overlay's height above the box
        val margin = overlay.height / 2f
        val left = (overlay.x - margin) * scale
        val right = (overlay.x + overlay.width + margin) * scale
        val top = (overlay.y - margin) * scale
        val bottom = (overlay.y + overlay.height + margin) * scale
        var inside = 0
        for (y in 0 until result.height) for (x in 0 until result.width) {
            val pixel = result.getPixel(x, y)
            // Outside the widened overlay box every pixel must still be exactly gray. Inside it,
            // only pixels that near accepts as red within 60 are counted.
            if (x < left || x > right || y < top || y > bottom) {
                assertEquals("pixel at $x,$y", gray, pixel)
            } else if (near(Color.RED, pixel, 60)) {
                inside++
            }
        }
        assertTrue("red pixels: $inside", inside > 50)

        // Save must write a JPEG at the image's full 300-pixel width, whatever size the preview is
        // shown at.
        activity.findViewById<Button>(R.id.saveButton).performClick()
        val saved = savedImages(activity).single()
        assertTrue(isJpeg(saved.bytes))
        assertEquals("image/jpeg", saved.mimeType)
        assertEquals(300, saved.bitmap().width)
    }

    @Test
    fun emptyTextKeepsApplyDisabled() {
        textInput.setText("before an image")
        assertFalse(applyButton.isEnabled)
        pickPlainImage()
        assertTrue(applyButton.isEnabled)
        textInput.setText("")
        assertFalse(applyButton.isEnabled)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun styleAndPositionReachTheDrawnText() {
        pickPlainImage()
        textInput.setText("HELLO")
        val (normalCount, _) = textPixels(apply())
        activity.findViewById<RadioButton>(R.id.boldRadioButton).performClick()
        val (boldCount, _) = textPixels(apply())
        // Bold strokes cover more pixels, so the bold count must exceed the normal count for the
        // same text.
        assertTrue("bold $boldCount > normal $normalCount", boldCount > normalCount)

        activity.findViewById<RadioButton>(R.id.topRadioButton).performClick()
        // This waits for the overlay to reach its new place, because apply draws wherever the
        // overlay is.
        waitUntil { overlay.y < 40 }
        val (_, topRow) = textPixels(apply())
        // The mean text row must lie in the top third of the 200-pixel height, that is, below
        // 66.7.
        assertTrue("top row $topRow", topRow < 200 / 3.0)

        activity.findViewById<RadioButton>(R.id.bottomRadioButton).performClick()
        waitUntil { overlay.y > 100 }
        val (_, bottomRow) = textPixels(apply())
        // For the bottom position, the mean row must be above 133.3, in the bottom third.
        assertTrue("bottom row $bottomRow", bottomRow > 200 * 2 / 3.0)
    }
}
