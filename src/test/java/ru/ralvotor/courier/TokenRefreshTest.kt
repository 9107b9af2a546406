/*
 * Covers token refresh in the app's HTTP calls against Backend. An expired access token should
 * cause one refresh and a retry of the call. A refused refresh should clear every token and log
 * out. Two calls failing with 401 at the same time should share one refresh. Tokens are expired on
 * the server with Backend.expireAccessToken and expireRefreshToken, and refreshCount counts
 * successful refreshes since the last reload.
 */
package ru.ralvotor.courier

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.ralvotor.courier.stubs.Backend

/** A 401 refreshes the token once and retries; a refused refresh logs out. */
class TokenRefreshTest : StubBackendTest() {
    @Test fun expiredAccessToken_isRefreshedOnce_andCallRetried() {
        login()
        val old = App.tokens.accessToken()!!
        // From now on the server answers 401 for this token.
        Backend.expireAccessToken(old)
        assertEquals(Backend.courierId, runBlocking { ApiService.getProfile() }.id)
        // Exactly one refresh for the one failed call.
        assertEquals(1, Backend.refreshCount)
        assertNotEquals(old, App.tokens.accessToken())
        // The new token is both stored and used by ApiService.
        assertEquals(App.tokens.accessToken(), ApiService.token)
        assertTrue(App.auth.isAuthenticated.value)
    }

    @Test fun refusedRefresh_logsOut() {
        login()
        Backend.expireAccessToken(App.tokens.accessToken()!!)
        // The refresh token expires too, so the refresh itself is refused.
        Backend.expireRefreshToken(App.tokens.refreshToken()!!)
        val e = runCatching { runBlocking { ApiService.getProfile() } }.exceptionOrNull()
        // The 401 comes out to the caller as an ApiException.
        assertEquals(401, (e as ApiException).code)
        assertFalse(App.auth.isAuthenticated.value)
        assertNull(App.tokens.accessToken())
        assertNull(App.tokens.refreshToken())
        // Tokens are cleared in storage and in ApiService alike.
        assertNull(ApiService.token)
    }

    @Test fun twoConcurrent401s_refreshOnce() {
        login()
        Backend.expireAccessToken(App.tokens.accessToken()!!)
        runBlocking {
            // Both calls run on IO threads at the same time and both meet the expired token.
            val profile = async(Dispatchers.IO) { ApiService.getProfile() }
            val balance = async(Dispatchers.IO) { ApiService.getBalance() }
            assertEquals(PHONE, profile.await().phone)
            // 1500 is the balance from the data file.
            assertEquals(1500.0, balance.await().balance, 0.001)
        }
        // A single refresh serves both calls.
        assertEquals(1, Backend.refreshCount)
        assertTrue(App.auth.isAuthenticated.value)
    }
}
