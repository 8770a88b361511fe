package com.aldavel.imagecraft

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.textfield.TextInputEditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResizeActivityTest {

    private val activity = Robolectric.buildActivity(ResizeActivity::class.java).setup().get()

    private fun resizedBitmap(): Bitmap? =
        (activity.findViewById<ImageView>(R.id.resizedImagePreview).drawable as? BitmapDrawable)?.bitmap

    @Test
    fun resizesByPixelsKeepingTheRatioAndSavesAJpeg() {
        pickImage(activity, quadrants(400, 200))
        waitUntil { activity.findViewById<Button>(R.id.resizeButton).isEnabled }
        assertEquals("Original dimensions: 400 × 200", activity.findViewById<TextView>(R.id.originalDimensionsText).text.toString())

        activity.findViewById<TextInputEditText>(R.id.widthEditText).setText("200")
        assertEquals("100", activity.findViewById<TextInputEditText>(R.id.heightEditText).text.toString())

        activity.findViewById<Button>(R.id.resizeButton).performClick()
        waitUntil { resizedBitmap() != null }
        val resized = resizedBitmap()!!
        assertEquals(200, resized.width)
        assertEquals(100, resized.height)
        assertEquals(Color.RED, resized.getPixel(20, 20))
        assertEquals("New dimensions: 200 × 100", activity.findViewById<TextView>(R.id.resizedDimensionsText).text.toString())
        assertTrue(activity.findViewById<TextView>(R.id.resizedFileSizeText).text.startsWith("Estimated size: "))

        activity.findViewById<Button>(R.id.saveButton).performClick()
        val saved = savedImages(activity).single()
        assertEquals("image/jpeg", saved.mimeType)
        assertTrue(isJpeg(saved.bytes))
        assertEquals(200, saved.bitmap().width)
        assertEquals(100, saved.bitmap().height)
    }
}
