/*
 * Stores the user's theme choice as an int in private SharedPreferences and turns it into
 * AppCompat's process-wide default night mode. setThemeMode saves the value and then calls
 * applyTheme straight away, so a change takes effect without a second call; resetToDefault uses
 * the same path. isDarkMode reads the stored mode through the shared instance, and for
 * follow-system it checks the given context's current configuration. Any stored value other than
 * THEME_LIGHT or THEME_DARK, including a missing key, is treated as follow-system.
 */
package com.aldavel.imagecraft

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate

/**
 * 主题管理器 - 统一管理应用的主题设置
 */
class ThemeManager(private val context: Context) {
    
    /**
     * A private-mode preferences file; getInstance builds the manager from the application context
     * rather than the caller's context.
     */
    private val preferences: SharedPreferences = 
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
    
    companion object {
        const val PREFERENCE_NAME = "theme_preferences"
        // Holds one of the THEME_ constants below.
        const val KEY_THEME_MODE = "theme_mode"
        
        // 主题模式常量
        const val THEME_FOLLOW_SYSTEM = 0
        const val THEME_LIGHT = 1
        const val THEME_DARK = 2
        
        @Volatile
        private var INSTANCE: ThemeManager? = null
        
        fun getInstance(context: Context): ThemeManager {
            return INSTANCE ?: synchronized(this) {
                ThemeManager(context.applicationContext).also { INSTANCE = it }
            }
        }
        
        /**
         * 检查当前是否为深色主题
         */
        fun isDarkMode(context: Context): Boolean {
            val themeManager = getInstance(context)
            // For example, a stored 2 returns true whatever the system setting is, while a stored
            // 0 or an unknown value such as 5 falls through to the configuration check.
            return when (themeManager.getThemeMode()) {
                THEME_DARK -> true
                THEME_LIGHT -> false
                else -> {
                    // 跟随系统
                    val nightMode = context.resources.configuration.uiMode and 
                            // uiMode also carries UI-mode-type bits, so masking keeps only the
                            // night bits before the comparison.
                            Configuration.UI_MODE_NIGHT_MASK
                    nightMode == Configuration.UI_MODE_NIGHT_YES
                }
            }
        }
    }
    
    /**
     * 应用主题设置
     */
    fun applyTheme() {
        // Unknown values land in else, the same way isDarkMode treats them.
        when (getThemeMode()) {
            THEME_LIGHT -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
                )
            }
            THEME_DARK -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
                )
            }
            else -> {
                AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                )
            }
        }
    }
    
    /**
     * 设置主题模式
     */
    fun setThemeMode(themeMode: Int) {
        // apply() writes to disk in the background but updates the in-memory values at once, so
        // the getThemeMode call inside applyTheme already sees the new mode.
        preferences.edit()
            .putInt(KEY_THEME_MODE, themeMode)
            .apply()
        applyTheme()
    }
    
    /**
     * 获取当前主题模式
     */
    fun getThemeMode(): Int {
        // If the key is missing, this returns THEME_FOLLOW_SYSTEM (0).
        return preferences.getInt(KEY_THEME_MODE, THEME_FOLLOW_SYSTEM)
    }
    
    /**
     * 重置为默认主题设置
     */
    fun resetToDefault() {
        // Going through setThemeMode saves the default and applies it in one step.
        setThemeMode(THEME_FOLLOW_SYSTEM)
    }
    
    /**
     * 应用主题到指定的Activity
     */
    fun applyThemeTo(activity: AppCompatActivity) {
        val startTime = System.currentTimeMillis()
        
        // 应用主题
        applyTheme()
        
        // 如果处理时间超过100ms，执行重启
        val processingTime = System.currentTimeMillis() - startTime
        if (processingTime > 100) {
            activity.recreate()
        }
    }
}
