package kr.melnetra.cclive

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: runs the app in Robolectric, its host here, against a relay (stubs/Relay.java).
 * Plays only the host's part (the manifest's start-up provider, the launcher, starting the activities
 * the app asks for) and enters the relay's address and pairing code on the pairing screen as a user would.
 *   mvn -q test -Dtest=StartApp -Drelay=http://127.0.0.1:8787 -Dcode=123456
 * Prints the texts on each screen and saves target/start-pair.png and target/start-live.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val relay = System.getProperty("relay") ?: error("give -Drelay=http://127.0.0.1:<port>")
        val code = System.getProperty("code") ?: error("give -Dcode=<the 6 digits the relay issued>")
        Robolectric.setupContentProvider(InitializationProvider::class.java)

        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        var screen: Activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        screen = follow(screen) ?: error("the launcher opened no screen")
        screen.findViewById<EditText>(R.id.server).setText(relay)
        screen.findViewById<EditText>(R.id.code).setText(code)
        screen.findViewById<View>(R.id.btnPair).performClick()
        val pair = screen
        idleUntil(15_000) { pair.isFinishing }
        show(pair, "pair")
        screen = follow(pair) ?: error("pairing did not open the live screen")
        val list = screen.findViewById<RecyclerView>(R.id.list)
        idleUntil(15_000) { (list.adapter?.itemCount ?: 0) > 0 }
        show(screen, "live")
    }

    private fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        val cls = Class.forName(next.component!!.className).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, next).setup().get()
    }

    private fun show(a: Activity, name: String) {
        val root = a.window.decorView
        root.measure(View.MeasureSpec.makeMeasureSpec(root.width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(root.height, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, root.width, root.height)
        println("── ${a.javaClass.simpleName} ──")
        printTexts(root)
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        File("target/start-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotBlank()) println(v.text.toString().replace('\n', ' '))
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
