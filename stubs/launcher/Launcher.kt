package com.pelbevex.safepacker.stubs

// Stand-in for the phone: Robolectric hosts the app, and this launcher does the device's part.
// It starts MainActivity from its launcher intent, or with ACTION_VIEW of the file given as
// -Dopen=FILE, lets it settle, and writes the screen, with any sheet or dialog dimming what lies
// below, to a PNG whose path it prints.

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.graphics.Rect
import android.os.Looper
import android.view.Gravity
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelbevex.safepacker.MainActivity
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w393dp-h851dp-xhdpi")
class Launcher {
    @Test fun launch() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val open = System.getProperty("open").orEmpty()
        val intent = if (open.isEmpty()) context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.fromFile(File(open).absoluteFile)).setClass(context, MainActivity::class.java)
        val scenario = ActivityScenario.launch<MainActivity>(intent)
        repeat(30) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        val png = File(System.getProperty("screen", "target/screen.png")).absoluteFile
        scenario.onActivity { activity ->
            // Every window the app shows, in order: the activity, then sheets and dialogs over it.
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val windows = WindowManagerGlobal.getInstance()
            for (view in windows.viewRootNames.map { windows.getRootView(it) }) {
                if (view !== screen) canvas.drawColor(0x66000000)
                // Robolectric lays windows out without placing them: place each by its gravity.
                val at = Rect()
                val gravity = (view.layoutParams as? WindowManager.LayoutParams)?.gravity ?: 0
                Gravity.apply(gravity.takeIf { it != 0 } ?: Gravity.CENTER, view.width, view.height, Rect(0, 0, screen.width, screen.height), at)
                canvas.save()
                canvas.translate(at.left.toFloat(), at.top.toFloat())
                view.draw(canvas)
                canvas.restore()
            }
            png.parentFile?.mkdirs()
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screen: $png")
    }
}
