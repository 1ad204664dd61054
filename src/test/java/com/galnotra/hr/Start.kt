/*
 * Starts the app the way Android's launcher would, by resolving the package's MAIN/LAUNCHER
 * activity and running it with a link server up. It then prints every text on screen and renders
 * the scrolling content to a PNG.
 */
package com.galnotra.hr

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import link.LinkServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as Android does: App first, then the manifest's launcher activity, with the link
 * server stand-in running. Prints the texts the screen shows and writes target/screen.png.
 * Not part of the test run: `mvn test -Dtest=Start`.
 */
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val server = LinkServer().start()
        println("link server stand-in running; the item's pairing code is ${server.code}")
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Throws when the manifest declares no launcher activity for the package.
        val name = app.packageManager.resolveActivity(main, 0)!!.activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val a = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, main).setup().get()
        // Idles a second so the first refresh tick has filled in the screen.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        println("${app.javaClass.simpleName} started $name")
        views(a.findViewById(R.id.scroll)).filterIsInstance<TextView>().forEach { println("| ${it.text}") }
        // Draws the ScrollView's single child, so the full column is captured and not only the
        // visible part.
        val content = a.findViewById<ScrollView>(R.id.scroll).getChildAt(0)
        // Uses an exact 1080 px width and an unbounded height, so the content takes its full
        // natural height.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        content.layout(0, 0, content.measuredWidth, content.measuredHeight)
        val png = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
        // Fills the bitmap with Ui.BG first, because only the child is drawn and the ScrollView's
        // background is not.
        png.eraseColor(Ui.BG)
        content.draw(Canvas(png))
        // The path is relative to the working directory, so the target folder must already exist
        // there.
        File("target/screen.png").outputStream().use { png.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to target/screen.png")
        server.stop()
    }
}
