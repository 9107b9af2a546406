/*
 * Sends one API call and turns any non-2xx answer into ApiException with friendlyError text. A 401
 * on a non-auth path that carried a token gets at most one refresh-and-retry round.
 */
package ru.ralvotor.courier

/** Выполняет запрос; при 401 один раз обновляет токен и повторяет запрос. */
internal suspend fun ApiService.requestWithRefresh(
    path: String,
    method: String,
    query: Map<String, String>,
    body: String?,
    allowRefresh: Boolean,
): String {
    val tokenAtRequest = ApiService.token
    val (code, text) = ApiService.executeOnce(path, method, query, body, tokenAtRequest)
    if (code in 200..299) return text
    if (code == 401 && tokenAtRequest != null && !path.startsWith("/api/v1/auth/")) {
        if (!allowRefresh) {
            App.auth.handleUnauthorized()
            throw ApiException(code, friendlyError(code, text))
        }
        // The token this request used is passed to the refresh. INVALID (after handleUnauthorized)
        // and TRANSIENT both fall through to the throw below with the original 401 code and text.
        when (ApiService.refreshTokenSingleFlight(tokenAtRequest)) {
            ApiService.RefreshOutcome.SUCCESS -> return request(path, method, query, body, allowRefresh = false)
            ApiService.RefreshOutcome.INVALID -> App.auth.handleUnauthorized()
            ApiService.RefreshOutcome.TRANSIENT -> Unit
        }
    }
    throw ApiException(code, friendlyError(code, text))
}
