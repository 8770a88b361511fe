/*
 * Checks under Robolectric that the package's launch intent names MainActivity, that each tool
 * card and the settings menu item ask to start the expected activity, that MainActivity applies
 * the stored theme mode both when created and when resumed, and that ToolActivity titles itself
 * from its TOOL_NAME extra or else with the app's name. Taps are judged by the intents the shadow
 * records, not by running the screens they open. Each test ends by closing what it started and
 * resetting the stored theme, so a dark mode set here does not reach the next test.
 */
package com.aldavel.imagecraft

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @After
    fun resetTheme() {
        // Activities close before the reset because resetting changes AppCompat's night mode, and
        // AppCompat recreates every activity still open on such a change.
        closeActivities()
        ThemeManager.getInstance(RuntimeEnvironment.getApplication()).resetToDefault()
    }

    @Test
    fun launcherStartsMainWhoseCardsAndMenuOpenEachScreen() {
        val app = RuntimeEnvironment.getApplication()
        // The intent is asked for the way Android's launcher does, so this also checks that the
        // manifest's MAIN/LAUNCHER entry is MainActivity.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)

        val activity = start(MainActivity::class.java, launch)
        // Clicks a card and returns the intent it started; nextStartedActivity takes that intent
        // off the shadow's queue, so each call sees only its own click.
        fun opened(cardId: Int): Intent {
            activity.findViewById<View>(cardId).performClick()
            return shadowOf(activity).nextStartedActivity
        }
        assertEquals(ResizeActivity::class.java.name, opened(R.id.resizeToolCard).component!!.className)
        assertEquals(ConvertFormatActivity::class.java.name, opened(R.id.convertToolCard).component!!.className)
        assertEquals(AddTextActivity::class.java.name, opened(R.id.addTextToolCard).component!!.className)
        assertEquals(CompressActivity::class.java.name, opened(R.id.compressToolCard).component!!.className)
        assertEquals(CropActivity::class.java.name, opened(R.id.cropToolCard).component!!.className)
        // This card has no screen of its own: it opens the generic ToolActivity and passes its
        // label in TOOL_NAME.
        val more = opened(R.id.moreToolsCard)
        assertEquals(ToolActivity::class.java.name, more.component!!.className)
        assertEquals("More tools", more.getStringExtra("TOOL_NAME"))

        // clickMenuItem dispatches the options-item selection directly, without opening the menu.
        shadowOf(activity).clickMenuItem(R.id.action_settings)
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun storedThemeIsAppliedOnCreateAndOnResume() {
        val themeManager = ThemeManager.getInstance(RuntimeEnvironment.getApplication())
        themeManager.setThemeMode(ThemeManager.THEME_DARK)
        // The stored mode is dark but AppCompat is forced to NO, so the check below passes only if
        // MainActivity re-applies the stored mode in onCreate.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Built directly rather than through start, so closeActivities does not know it; use
        // closes it when the block ends.
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())

            controller.pause()
            // Forcing NO again between pause and resume shows the mode is also re-applied in
            // onResume, not just left over from creation.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            controller.resume()
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        }
    }

    @Test
    fun toolScreenShowsTheToolNameOrTheAppName() {
        val named = Intent(RuntimeEnvironment.getApplication(), ToolActivity::class.java).putExtra("TOOL_NAME", "More tools")
        val withName = start(ToolActivity::class.java, named)
        assertEquals("More tools", withName.findViewById<TextView>(R.id.toolTitleTextView).text.toString())

        // With no intent, start passes null and the title falls back to the app's name.
        val withoutName = start(ToolActivity::class.java)
        assertEquals("ImageCraft", withoutName.findViewById<TextView>(R.id.toolTitleTextView).text.toString())
    }
}
