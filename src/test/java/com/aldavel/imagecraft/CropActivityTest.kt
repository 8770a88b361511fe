package com.aldavel.imagecraft

import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.ImageView
import android.widget.RadioButton
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CropActivityTest {

    @After
    fun closeActivity() = closeActivities()

    @Test
    fun cropsTheSquareSelectionFromTheSourceAndSavesAJpeg() {
        val activity = start(CropActivity::class.java)
        val overlay = activity.findViewById<CropOverlayView>(R.id.cropOverlayView)
        val source = quadrants(400, 200)
        pickImage(activity, source)
        // The image loads on a worker, and the overlay is shown only once it has loaded, so the
        // crop must wait for it.
        waitUntil { overlay.isShown() }

        activity.findViewById<RadioButton>(R.id.squareRatioButton).performClick()
        // The selection is read in image pixels, before cropping, so it can serve as the offset
        // into the source.
        val selection = overlay.getCropRect()
        activity.findViewById<Button>(R.id.cropButton).performClick()
        val croppedView = activity.findViewById<ImageView>(R.id.croppedImageView)
        waitUntil { croppedView.drawable is BitmapDrawable }

        val cropped = (croppedView.drawable as BitmapDrawable).bitmap
        // The selection is square in floats; turning its edges into whole pixels may leave one
        // side a pixel longer.
        assertTrue("${cropped.width}x${cropped.height}", Math.abs(cropped.width - cropped.height) <= 1)
        assertTrue(cropped.width > 50)
        val left = selection.left.toInt()
        val top = selection.top.toInt()
        // The four corners of the crop must be the source pixels at the selection's offset, so the
        // crop is copied unscaled from the right place.
        for ((x, y) in listOf(0 to 0, cropped.width - 1 to 0, 0 to cropped.height - 1, cropped.width - 1 to cropped.height - 1)) {
            assertEquals(source.getPixel(left + x, top + y), cropped.getPixel(x, y))
        }

        activity.findViewById<Button>(R.id.saveButton).performClick()
        val saved = savedImages(activity).single()
        assertTrue(isJpeg(saved.bytes))
        assertEquals("image/jpeg", saved.mimeType)
        assertEquals(cropped.width, saved.bitmap().width)
    }

    // The overlay's rules, on a 1000x1000 view showing a 2000x1000 image: fitted to 1000x500, 250
    // pixels below the top, two image pixels a view pixel.
    private val overlay = CropOverlayView(RuntimeEnvironment.getApplication()).apply {
        setImageBounds(2000, 1000, 1000, 1000)
    }

    /**
     * The move goes the whole distance in one event, between one down and one up.
     */
    private fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val time = SystemClock.uptimeMillis()
        overlay.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, fromY, 0))
        overlay.onTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, toX, toY, 0))
        overlay.onTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, toX, toY, 0))
    }

    @Test
    fun overlayMapsItsBoxThroughTheLetterbox() {
        // 10% of the fitted image's short side inside each edge
        assertEquals(RectF(100f, 100f, 1900f, 900f), overlay.getCropRect())
    }

    @Test
    fun overlayKeepsTheRatioAfterACornerDrag() {
        overlay.setAspectRatio(1f)
        val square = overlay.getCropRect()
        assertEquals(square.width(), square.height(), 0.01f)

        // The bottom right corner, in view pixels
        drag(square.right / 2, 250 + square.bottom / 2, square.right / 2 - 100, 250 + square.bottom / 2 - 20)
        val dragged = overlay.getCropRect()
        assertTrue(dragged.width() < square.width())
        assertEquals(dragged.width(), dragged.height(), 0.01f)
    }

    @Test
    fun overlayKeepsTheMinimumSizeAndStaysInsideTheImage() {
        // The right edge dragged past the left one leaves two handle sizes: 80 view pixels at mdpi
        drag(950f, 500f, 0f, 500f)
        // 80 view pixels are 160 image pixels at two image pixels a view pixel.
        assertEquals(160f, overlay.getCropRect().width(), 0.01f)

        overlay.resetCropRect()
        // The left edge dragged out past the image's edge stops there, with the right edge in place
        drag(50f, 500f, -200f, 500f)
        assertEquals(RectF(0f, 100f, 1900f, 900f), overlay.getCropRect())

        overlay.resetCropRect()
        // The whole box moved far to the bottom right keeps its size and stops at the image's edges
        drag(500f, 500f, 2000f, 2000f)
        val moved = overlay.getCropRect()
        // The default 1800x800 box is held to the 2000x1000 image: its right edge is 2000 and its
        // bottom 1000, so its left is 200 and its top 200.
        assertEquals(RectF(200f, 200f, 2000f, 1000f), moved)

        overlay.resetCropRect()
        // A reset gives back the default box whatever was dragged before.
        assertEquals(RectF(100f, 100f, 1900f, 900f), overlay.getCropRect())
    }
}
