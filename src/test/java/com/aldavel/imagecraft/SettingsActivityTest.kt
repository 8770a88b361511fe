/*
 * Checks that SettingsActivity's theme radio buttons store the chosen mode through ThemeManager
 * and switch AppCompat's default night mode at once, that reset returns both to follow-system with
 * a toast, and that the screen opens with the stored mode checked and closes on Up. Each stored
 * mode pairs with one AppCompat constant: dark with MODE_NIGHT_YES, light with MODE_NIGHT_NO and
 * follow-system with MODE_NIGHT_FOLLOW_SYSTEM.
 */
package com.aldavel.imagecraft

import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * Obtained from the same application the activities use, so what a test stores is what
     * SettingsActivity reads.
     */
    private val themeManager = ThemeManager.getInstance(RuntimeEnvironment.getApplication())

    @After
    fun resetTheme() {
        // Activities close before the reset because the reset changes the night mode, and
        // AppCompat recreates any activity still open.
        closeActivities()
        themeManager.resetToDefault()
    }

    @Test
    fun choiceStoresTheModeAndResetFollowsTheSystem() {
        val activity = start(SettingsActivity::class.java)
        // With nothing stored, follow-system is the checked default.
        assertTrue(activity.findViewById<RadioButton>(R.id.systemThemeRadioButton).isChecked)

        activity.findViewById<RadioButton>(R.id.darkThemeRadioButton).performClick()
        assertEquals(ThemeManager.THEME_DARK, themeManager.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

        activity.findViewById<RadioButton>(R.id.lightThemeRadioButton).performClick()
        assertEquals(ThemeManager.THEME_LIGHT, themeManager.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())

        activity.findViewById<Button>(R.id.resetSettingsButton).performClick()
        assertEquals(ThemeManager.THEME_FOLLOW_SYSTEM, themeManager.getThemeMode())
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode())
        // Reset also moves the check back to the system button, not only the stored value.
        assertEquals(R.id.systemThemeRadioButton, activity.findViewById<RadioGroup>(R.id.themeRadioGroup).checkedRadioButtonId)
        assertEquals("Settings reset", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun opensWithTheStoredModeCheckedAndUpCloses() {
        // The mode is stored before the activity starts, so the checked button must come from the
        // stored value read at creation.
        themeManager.setThemeMode(ThemeManager.THEME_DARK)
        val activity = start(SettingsActivity::class.java)
        assertEquals(R.id.darkThemeRadioButton, activity.findViewById<RadioGroup>(R.id.themeRadioGroup).checkedRadioButtonId)

        // android.R.id.home is the Up arrow's item; handling it finishes the activity.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }
}
