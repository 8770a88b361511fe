/*
 * Shows the stored theme mode as a checked radio button and writes each new choice back through
 * ThemeManager. The group is checked before its listener is attached, so only later changes reach
 * setThemeMode. The reset button calls resetToDefault and then checks the system button, which may
 * run the listener once more.
 */
package com.aldavel.imagecraft

import android.os.Bundle
import android.view.MenuItem
import android.widget.Button
import android.widget.RadioGroup
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {

    private lateinit var themeManager: ThemeManager
    private lateinit var themeRadioGroup: RadioGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.settings)

        themeManager = ThemeManager.getInstance(this)
        themeRadioGroup = findViewById(R.id.themeRadioGroup)

        // The stored mode is checked before the listener is set, so opening the screen stores
        // nothing.
        themeRadioGroup.check(
            when (themeManager.getThemeMode()) {
                // Any stored mode other than the light or dark constant falls back to the system
                // button.
                ThemeManager.THEME_LIGHT -> R.id.lightThemeRadioButton
                ThemeManager.THEME_DARK -> R.id.darkThemeRadioButton
                else -> R.id.systemThemeRadioButton
            }
        )

        // RadioGroup calls this only when the checked id changes. A check of the button that is
        // already checked runs nothing.
        themeRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.lightThemeRadioButton -> themeManager.setThemeMode(ThemeManager.THEME_LIGHT)
                R.id.darkThemeRadioButton -> themeManager.setThemeMode(ThemeManager.THEME_DARK)
                R.id.systemThemeRadioButton -> themeManager.setThemeMode(ThemeManager.THEME_FOLLOW_SYSTEM)
            }
        }

        findViewById<Button>(R.id.resetSettingsButton).setOnClickListener {
            themeManager.resetToDefault()
            // If another button was checked, this runs the listener above, which also stores
            // THEME_FOLLOW_SYSTEM after resetToDefault. If the system button was already checked,
            // RadioGroup skips the listener.
            themeRadioGroup.check(R.id.systemThemeRadioButton)
            Toast.makeText(this, R.string.settings_reset, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Returning true consumes the up arrow, so the superclass never handles it.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
