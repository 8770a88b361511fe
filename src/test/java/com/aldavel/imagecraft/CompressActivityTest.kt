/*
 * Robolectric tests for the compress screen. Each test picks a 400x300 JPEG-encoded photoLike
 * image and chooses a level or drags the slider. The compressButton is pressed, and the bytes Save
 * writes are read back through savedImages. The level buttons and the slider are checked against
 * each other: a level sets a quality, and a drag by the user clears the level.
 */
package com.aldavel.imagecraft

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.slider.Slider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CompressActivityTest {

    private val activity = start(CompressActivity::class.java)
    private val slider = activity.findViewById<Slider>(R.id.qualitySlider)
    private val levels = activity.findViewById<RadioGroup>(R.id.compressionLevelRadioGroup)

    @After
    fun closeActivity() = closeActivities()

    private fun pickPhoto() {
        // The source is JPEG-encoded, so the saved output can be checked as JPEG with the original
        // 400-pixel width.
        pickImage(activity, photoLike(400, 300), Bitmap.CompressFormat.JPEG)
        waitUntil { activity.findViewById<Button>(R.id.compressButton).isEnabled }
    }

    private fun compressAndSave(): SavedImage {
        val sizeText = activity.findViewById<TextView>(R.id.compressedSizeText)
        // The size text is emptied first, so the wait ends only once this compression has filled
        // it again.
        sizeText.text = ""
        activity.findViewById<Button>(R.id.compressButton).performClick()
        waitUntil { sizeText.text.isNotEmpty() }
        // The count before Save is the index of the image that this click adds, even when earlier
        // calls saved others.
        val before = savedImages(activity).size
        activity.findViewById<Button>(R.id.saveButton).performClick()
        return savedImages(activity)[before]
    }

    @Test
    fun compressesAtTheChosenLevelAndSavesThoseBytes() {
        pickPhoto()
        assertTrue(activity.findViewById<TextView>(R.id.originalSizeText).text.startsWith("Original size: "))

        activity.findViewById<RadioButton>(R.id.highRadioButton).performClick()
        val saved = compressAndSave()

        assertTrue(isJpeg(saved.bytes))
        assertEquals("image/jpeg", saved.mimeType)
        // The name must carry an 8-digit date, an underscore and a 6-digit time, then .jpg.
        assertTrue(saved.name, saved.name.matches(Regex("ImageCraft_Compressed_\\d{8}_\\d{6}\\.jpg")))
        assertEquals(400, saved.bitmap().width)
        assertTrue(activity.findViewById<TextView>(R.id.compressedSizeText).text.startsWith("Compressed size: "))
        // The saving must be shown as a size followed by a whole percentage in brackets.
        assertTrue(activity.findViewById<TextView>(R.id.spaceSavedText).text.matches(Regex("Space saved: .+ \\(\\d+%\\)")))
    }

    @Test
    fun theOriginalSizeCountsTheWholeStreamOfAProvider() {
        // The original size text must equal the string pickFromProvider returns for the same
        // image.
        val size = pickFromProvider(activity, photoLike(400, 300))
        waitUntil { activity.findViewById<Button>(R.id.compressButton).isEnabled }
        assertEquals("Original size: $size", activity.findViewById<TextView>(R.id.originalSizeText).text.toString())
    }

    @Test
    fun aLevelSetsItsQualityAndStaysChecked() {
        pickPhoto()
        activity.findViewById<RadioButton>(R.id.lightRadioButton).performClick()
        val light = compressAndSave()

        activity.findViewById<RadioButton>(R.id.mediumRadioButton).performClick()
        // Choosing medium sets the slider to 60, updates the quality text and keeps the medium
        // button checked.
        assertEquals(60f, slider.value)
        assertEquals(R.id.mediumRadioButton, levels.checkedRadioButtonId)
        assertEquals("Quality: 60", activity.findViewById<TextView>(R.id.qualityTextView).text.toString())
        val medium = compressAndSave()

        // At medium's lower quality, the same image must compress to fewer bytes than at light.
        assertTrue("${medium.bytes.size} < ${light.bytes.size}", medium.bytes.size < light.bytes.size)
    }

    @Test
    fun theUsersSliderChangeClearsTheLevelAndKeepsItsValue() {
        activity.findViewById<RadioButton>(R.id.mediumRadioButton).performClick()
        // The touch positions below are fractions of the slider width, so the test waits until
        // layout has given it a width.
        waitUntil { slider.width > 0 }

        // The user's finger drags the thumb to 30% of the slider
        val y = slider.height / 2f
        val time = SystemClock.uptimeMillis()
        // The thumb starts at 60% of the width and is dragged to 30%. The accepted range of 15 to
        // 45 leaves room for where the touch lands.
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, slider.width * 0.6f, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, slider.width * 0.3f, y, 0))
        slider.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, slider.width * 0.3f, y, 0))

        val value = slider.value.toInt()
        assertTrue("value $value", value in 15..45)
        // RadioGroup reports -1 when no button is checked, so the user's drag must clear the
        // medium level.
        assertEquals(-1, levels.checkedRadioButtonId)
        assertEquals("Quality: $value", activity.findViewById<TextView>(R.id.qualityTextView).text.toString())
        assertFalse(activity.findViewById<RadioButton>(R.id.mediumRadioButton).isChecked)
    }
}
