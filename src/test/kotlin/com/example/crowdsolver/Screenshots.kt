package com.example.crowdsolver

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import java.io.File
import org.robolectric.Shadows.shadowOf

/**
 * Saves what the screen shows as a PNG (needs @GraphicsMode(NATIVE)). The activity window comes from
 * PixelCopy; other windows (dialogs, popups, ModalBottomSheet) are drawn over it in z-order.
 * Compose's captureToImage() does not work under Robolectric (times out waiting for a frame commit).
 */
fun saveScreenshot(activity: Activity, file: File): File {
    val window = activity.window
    val decor = window.decorView
    val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    check(result == PixelCopy.SUCCESS) { "PixelCopy failed: $result" }
    val canvas = Canvas(bitmap)
    for (view in rootViews()) {
        if (view === decor || !view.isShown) continue
        val at = IntArray(2).also { view.getLocationOnScreen(it) }
        canvas.save()
        canvas.translate(at[0].toFloat(), at[1].toFloat())
        view.draw(canvas)
        canvas.restore()
    }
    val out = file.absoluteFile
    out.parentFile?.mkdirs()
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot: $out (${bitmap.width}x${bitmap.height})")
    return out
}

@Suppress("UNCHECKED_CAST")
private fun rootViews(): List<View> {
    val global = Class.forName("android.view.WindowManagerGlobal")
    val instance = global.getMethod("getInstance").invoke(null)
    val views = global.getDeclaredField("mViews").apply { isAccessible = true }
    return ArrayList(views.get(instance) as List<View>)
}
