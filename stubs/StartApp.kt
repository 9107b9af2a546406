// The start command (README): starts the backend replacement with its data file, runs MainActivity
// in Robolectric and prints the texts the screen shows, before and after the data file's courier
// logs in. It is not one of the tests: surefire only picks it up when named with -Dtest=StartApp.
package ru.ralvotor.courier.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvotor.courier.App
import ru.ralvotor.courier.MainActivity

@RunWith(RobolectricTestRunner::class)
class StartApp {
    companion object {
        @JvmStatic @BeforeClass fun startBackend() = Backend.start()
        @JvmStatic @AfterClass fun stopBackend() = Backend.stop()
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun texts(n: SemanticsNode): List<String> =
        (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) + n.children.flatMap { texts(it) }

    /** Waits until [shown] is on the screen, then prints the screen's texts. */
    private fun show(title: String, shown: String) {
        rule.waitUntil(20_000) { rule.onAllNodesWithText(shown).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle()
        println("== $title ==\n" + texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString("\n"))
    }

    @Test fun run() {
        show("Start", "Войти")
        runBlocking { App.auth.loginWithPassword(Backend.courier().s("phone")!!, Backend.courier().s("password")!!) }
        show("After login of the data file's courier", "Текущие")
    }
}
