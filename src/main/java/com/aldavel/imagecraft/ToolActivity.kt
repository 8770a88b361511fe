/*
 * Shows a tool screen whose title comes from the TOOL_NAME string extra of the intent that started
 * it.
 */
package com.aldavel.imagecraft

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class ToolActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tool)

        // 设置工具标题，未传入时使用应用名称
        val toolName = intent.getStringExtra("TOOL_NAME") ?: getString(R.string.app_name)
        findViewById<TextView>(R.id.toolTitleTextView).text = toolName
    }
}
