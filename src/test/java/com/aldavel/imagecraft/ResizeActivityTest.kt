/*
 * Drives ResizeActivity under Robolectric through its three sizing modes (pixels, percentage,
 * preset), rotation, refusal of bad input and saving. A test picks a generated 400×200 quadrant
 * image through the app's GetContent picker and takes the resize button becoming enabled as the
 * sign the image has loaded. It then clicks Resize and runs the main looper until the preview
 * holds a bitmap, since the result is posted from a worker. Pixel colours at known quadrant
 * positions check orientation and content, and the media provider is read back to check what Save
 * wrote.
 */
package com.aldavel.imagecraft

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.slider.Slider
import com.google.android.material.textfield.TextInputEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ResizeActivityTest {

    private val activity = start(ResizeActivity::class.java)

    @After
    fun closeActivity() = closeActivities()

    private fun resizedBitmap(): Bitmap? =
        (activity.findViewById<ImageView>(R.id.resizedImagePreview).drawable as? BitmapDrawable)?.bitmap

    private fun pick() {
        pickImage(activity, quadrants(400, 200))
        waitUntil { activity.findViewById<Button>(R.id.resizeButton).isEnabled }
    }

    private fun resize(): Bitmap {
        // Clearing the preview first makes the wait need a new bitmap; otherwise a second resize
        // in one test would return the previous result at once.
        activity.findViewById<ImageView>(R.id.resizedImagePreview).setImageDrawable(null)
        activity.findViewById<Button>(R.id.resizeButton).performClick()
        waitUntil { resizedBitmap() != null }
        return resizedBitmap()!!
    }

    private fun field(id: Int) = activity.findViewById<TextInputEditText>(id)

    @Test
    fun resizesByPixelsKeepingTheRatioAndSavesAJpeg() {
        assertTrue(activity.findViewById<RadioButton>(R.id.pixelRadioButton).isChecked)
        assertTrue(activity.findViewById<View>(R.id.customSizeLayout).isShown())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.percentageSizeLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.presetsSizeLayout).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.resultCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.saveButton).visibility)
        pick()
        assertEquals("Original dimensions: 400 × 200", activity.findViewById<TextView>(R.id.originalDimensionsText).text.toString())

        field(R.id.widthEditText).setText("200")
        // Typing a width recomputes the height from the picked image's ratio: 200 × 200 / 400 =
        // 100.
        assertEquals("100", field(R.id.heightEditText).text.toString())

        val resized = resize()
        assertEquals(200, resized.width)
        assertEquals(100, resized.height)
        // (20, 20) lies in the top left quarter of the 200×100 result, which is red in the source.
        assertEquals(Color.RED, resized.getPixel(20, 20))
        assertEquals("New dimensions: 200 × 100", activity.findViewById<TextView>(R.id.resizedDimensionsText).text.toString())
        // Only the label's prefix is checked, not the figure.
        assertTrue(activity.findViewById<TextView>(R.id.resizedFileSizeText).text.startsWith("Estimated size: "))

        activity.findViewById<Button>(R.id.saveButton).performClick()
        val saved = savedImages(activity).single()
        assertEquals("image/jpeg", saved.mimeType)
        assertTrue(isJpeg(saved.bytes))
        assertEquals(200, saved.bitmap().width)
        assertEquals(100, saved.bitmap().height)
    }

    @Test
    fun theOriginalSizeCountsTheWholeStreamOfAProvider() {
        // The provider's stream reports 0 bytes available, so the expected text matches only when
        // the size is counted by reading the stream to its end rather than from available().
        val size = pickFromProvider(activity, photoLike(400, 300))
        waitUntil { activity.findViewById<Button>(R.id.resizeButton).isEnabled }
        assertEquals("Original size: $size", activity.findViewById<TextView>(R.id.fileSizeText).text.toString())
    }

    @Test
    fun resizesByPercentageAndByAFixedPreset() {
        pick()
        activity.findViewById<RadioButton>(R.id.percentageRadioButton).performClick()
        assertTrue(activity.findViewById<View>(R.id.percentageSizeLayout).isShown())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.customSizeLayout).visibility)
        // At 25% the 400×200 image resizes to 100×50.
        activity.findViewById<Slider>(R.id.percentageSlider).value = 25f
        assertEquals("25%", activity.findViewById<TextView>(R.id.percentageValueText).text.toString())
        val quarter = resize()
        assertEquals(100, quarter.width)
        assertEquals(50, quarter.height)

        activity.findViewById<RadioButton>(R.id.presetsRadioButton).performClick()
        assertTrue(activity.findViewById<View>(R.id.presetsSizeLayout).isShown())
        val spinner = activity.findViewById<Spinner>(R.id.presetsSpinner)
        // The preset is found by its label's prefix rather than a fixed index; it gives a fixed
        // 1200×630 whatever the 2:1 source ratio.
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it).toString().startsWith("Facebook") })
        val facebook = resize()
        assertEquals(1200, facebook.width)
        assertEquals(630, facebook.height)
    }

    @Test
    fun rotatingSwapsTheFieldsAndTheRatio() {
        pick()
        // Rotating right swaps width and height in the fields, in the shown original dimensions
        // and in the ratio, so afterwards a width of 100 gives a height of 200.
        activity.findViewById<Button>(R.id.rotateRightButton).performClick()
        assertEquals("200", field(R.id.widthEditText).text.toString())
        assertEquals("400", field(R.id.heightEditText).text.toString())
        assertEquals("Original dimensions: 200 × 400", activity.findViewById<TextView>(R.id.originalDimensionsText).text.toString())

        field(R.id.widthEditText).setText("100")
        assertEquals("200", field(R.id.heightEditText).text.toString())
        // The probes below sit in the left and right halves of the top rows of the 100×200 result.
        val rotated = resize()
        // Rotated right, the red top left quadrant is now top right
        assertEquals(Color.BLUE, rotated.getPixel(10, 10))
        assertEquals(Color.RED, rotated.getPixel(90, 10))
    }

    @Test
    fun emptySizesAndTheCustomPresetAreRefused() {
        pick()
        // An empty width is refused with a toast before any resize.
        field(R.id.widthEditText).setText("")
        activity.findViewById<Button>(R.id.resizeButton).performClick()
        assertEquals("Please enter a valid width and height", ShadowToast.getTextOfLatestToast())

        activity.findViewById<RadioButton>(R.id.presetsRadioButton).performClick()
        // Position 0 is the custom entry, which the preset mode also refuses.
        activity.findViewById<Spinner>(R.id.presetsSpinner).setSelection(0)
        activity.findViewById<Button>(R.id.resizeButton).performClick()
        assertEquals("Please select a valid preset", ShadowToast.getTextOfLatestToast())

        // Neither refused click put a bitmap in the preview.
        assertEquals(null, resizedBitmap())
    }
}
