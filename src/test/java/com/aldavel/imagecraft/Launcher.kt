package com.aldavel.imagecraft

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start, not a test: runs ImageCraft under Robolectric, its host here, the way Android's
 * launcher does. It asks the package manager for the package's launch intent (the manifest's
 * MAIN/LAUNCHER activity), starts that activity and saves what the screen shows to
 * target/screen.png. Run it with: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("No launcher activity in ${app.packageName}'s manifest")
        // The launcher's component names the class. asSubclass throws if it is not an Activity.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        // Runs what the main looper has posted, so the screen is laid out and drawn before it is
        // captured.
        shadowOf(Looper.getMainLooper()).idle()

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The path is relative, so it lands under the directory the test runs in.
        val file = File("target/screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Started ${activityClass.simpleName}; the screen is in ${file.absolutePath}")
    }
}
