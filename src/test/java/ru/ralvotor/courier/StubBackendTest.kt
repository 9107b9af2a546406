/*
 * Base class for the Robolectric tests that run the app's code against Backend. Backend is started
 * once per class before the Application exists and stopped afterwards. Before each test it is
 * reloaded from its data file and the app is logged out, so no state passes between tests. login()
 * signs in as the data file's courier through the app's own auth call and fails at once if that
 * does not work.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.ralvotor.courier.stubs.Backend

/** Runs the app's own code against the backend replacement in stubs/, fresh from its data file for each test. */
@RunWith(RobolectricTestRunner::class)
abstract class StubBackendTest {
    companion object {
        const val PHONE = "+79001234567"
        const val PASSWORD = "kurier77"

        // The server and the JVM's trust must be up before the Application starts.
        @JvmStatic @BeforeClass fun startBackend() = Backend.start()
        /**
         * Stops the server once all of the class's tests are done.
         */
        @JvmStatic @AfterClass fun stopBackend() = Backend.stop()
    }

    /**
     * start() reloads the whole state from the data file; logout() clears the app's session left
     * from the previous test.
     */
    @Before fun freshBackend() {
        Backend.start()
        App.auth.logout()
    }

    /**
     * Fails the test at once with the app's error text if login did not authenticate.
     */
    protected fun login() {
        runBlocking { App.auth.loginWithPassword(PHONE, PASSWORD) }
        check(App.auth.isAuthenticated.value) { "login failed: ${App.auth.error.value}" }
    }
}
