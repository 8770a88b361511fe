/*
 * Serves as the home screen of the app. It applies the shared ThemeManager's theme before the
 * layout is inflated and again on every resume. Each tool card opens its own activity with a plain
 * Intent. The card for more tools instead opens ToolActivity and passes the card's label along
 * with it. The options menu has one entry, which opens the settings screen.
 */
package com.aldavel.imagecraft

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView

class MainActivity : AppCompatActivity() {

    private lateinit var themeManager: ThemeManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize theme manager and apply theme before setContentView
        themeManager = ThemeManager.getInstance(this)
        themeManager.applyTheme()

        setContentView(R.layout.activity_main)
        setupToolCardListeners()
    }

    override fun onResume() {
        super.onResume()
        // Apply theme changes in case it was updated in settings
        themeManager.applyTheme()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * Only action_settings is consumed here; any other item id falls through to the superclass,
     * which decides the return value.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_settings -> {
                startActivity(Intent(this, SettingsActivity::class.java))
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupToolCardListeners() {
        findViewById<CardView>(R.id.resizeToolCard).setOnClickListener {
            startActivity(Intent(this, ResizeActivity::class.java))
        }

        findViewById<CardView>(R.id.convertToolCard).setOnClickListener {
            startActivity(Intent(this, ConvertFormatActivity::class.java))
        }

        findViewById<CardView>(R.id.addTextToolCard).setOnClickListener {
            startActivity(Intent(this, AddTextActivity::class.java))
        }

        findViewById<CardView>(R.id.compressToolCard).setOnClickListener {
            startActivity(Intent(this, CompressActivity::class.java))
        }

        findViewById<CardView>(R.id.cropToolCard).setOnClickListener {
            startActivity(Intent(this, CropActivity::class.java))
        }

        // Each pair holds a card and the label sent for it. To route another card to ToolActivity,
        // add a pair here and leave the loop below unchanged.
        val moreToolCards = listOf(
            findViewById<CardView>(R.id.moreToolsCard) to getString(R.string.tool_more)
        )

        moreToolCards.forEach { (cardView, toolName) ->
            cardView.setOnClickListener {
                openToolActivity(toolName)
            }
        }
    }

    private fun openToolActivity(toolName: String) {
        val intent = Intent(this, ToolActivity::class.java)
        // The label is attached as a string extra under the key TOOL_NAME. It is the only data
        // this screen gives to ToolActivity.
        intent.putExtra("TOOL_NAME", toolName)
        startActivity(intent)
    }
}
