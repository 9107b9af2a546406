// The start command (README): starts the backend replacement with its data file, runs MainActivity
// in Robolectric and prints the texts the screen shows, before and after the data file's courier
// logs in. It is not one of the tests: surefire only picks it up when named with -Dtest=StartApp.
package ru.ralvotor.courier.stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.ralvotor.courier.App
import ru.ralvotor.courier.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = Backend.start()
        @JvmStatic @AfterClass fun stopBackend() = Backend.stop()
    }

    private fun root(v: View): ViewRootForTest? =
        v as? ViewRootForTest ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { root(g.getChildAt(it)) } }

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }

    /** Lets the app's network calls and the main looper settle, then prints the screen's texts. */
    private fun show(title: String, activity: MainActivity) {
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(100) }
        val all = root(activity.window.decorView)?.let { texts(it.semanticsOwner.unmergedRootSemanticsNode) }.orEmpty()
        println("== $title ==\n" + all.joinToString("\n"))
    }

    @Test fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        show("Start", activity)
        runBlocking { App.auth.loginWithPassword(Backend.courier().s("phone")!!, Backend.courier().s("password")!!) }
        show("After login of the data file's courier", activity)
    }
}
