/*
 * Signs in to a ChatGPT account with the OAuth authorization-code flow and PKCE, as the Codex
 * client does. begin() creates the verifier and state, starts ChatGptSignInService (the local
 * callback listener) through the start lambda and returns the address to open in a browser. The
 * service hands the callback to receive(), which checks the state and trades the code for tokens
 * on the app scope. Progress and the result are published through state; cancel() abandons a
 * pending sign-in. Problems are reported through log.
 */
package com.pelberio.mika.settings

import com.pelberio.mika.R
import com.pelberio.mika.i18n.tr
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.FormBody
import okhttp3.Request

class ChatGptSignIns(
    private val scope: CoroutineScope,
    private val start: () -> Unit,
    private val log: (String, Throwable?) -> Unit,
) {
    sealed interface State {
        data object Idle : State
        data class Waiting(val url: String) : State
        data class Failed(val message: String) : State
        data class SignedIn(val accessToken: String, val refreshToken: String?, val email: String?) : State
    }

    private class Pending(val verifier: String, val state: String)

    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state.asStateFlow()

    @Volatile private var pending: Pending? = null

    /** Starts a sign-in and returns the authorization address for the browser. */
    fun begin(): String {
        val verifier = random(48)
        val state = random(24)
        pending = Pending(verifier, state)
        val challenge = base64Url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))
        val url = AUTHORIZE + "?" + listOf(
            "response_type" to "code",
            "client_id" to CLIENT_ID,
            "redirect_uri" to REDIRECT,
            "scope" to "openid profile email offline_access",
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "state" to state,
        ).joinToString("&") { (k, v) -> "$k=" + URLEncoder.encode(v, "UTF-8") }
        _state.value = State.Waiting(url)
        start()
        return url
    }

    /** Abandons a pending sign-in; a later callback is then ignored. */
    fun cancel() {
        pending = null
        if (_state.value is State.Waiting) _state.value = State.Idle
    }

    /** Handles the browser's redirect; false when it does not belong to the pending sign-in. */
    fun receive(code: String?, returnedState: String?, error: String?): Boolean {
        val p = pending ?: return false
        if (returnedState != p.state) return false
        pending = null
        if (code == null) {
            _state.value = State.Failed(error ?: tr(R.string.models_chatgpt_sign_in_incomplete))
            return true
        }
        scope.launch(Dispatchers.IO) {
            runCatching { exchange(code, p.verifier) }
                .onSuccess { _state.value = it }
                .onFailure {
                    log("ChatGPT token exchange failed", it)
                    _state.value = State.Failed(it.message ?: it::class.simpleName.orEmpty())
                }
        }
        return true
    }

    private fun exchange(code: String, verifier: String): State.SignedIn {
        val request = Request.Builder()
            .url(TOKEN)
            .post(
                FormBody.Builder()
                    .add("grant_type", "authorization_code")
                    .add("code", code)
                    .add("redirect_uri", REDIRECT)
                    .add("client_id", CLIENT_ID)
                    .add("code_verifier", verifier)
                    .build()
            )
            .build()
        val body = ProviderStore.modelHttp.newCall(request).execute().use { response ->
            check(response.isSuccessful) { tr(R.string.models_chatgpt_token_failed, response.code) }
            Json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
        }
        val access = checkNotNull(body["access_token"]?.jsonPrimitive?.content) { tr(R.string.models_chatgpt_no_access_token) }
        val email = body["id_token"]?.jsonPrimitive?.content?.let(::emailOf)
        return State.SignedIn(access, body["refresh_token"]?.jsonPrimitive?.content, email)
    }

    /** The email claim of an ID token's payload, or null when it cannot be read. */
    private fun emailOf(idToken: String): String? = runCatching {
        val payload = String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))
        Json.parseToJsonElement(payload).jsonObject["email"]?.jsonPrimitive?.content
    }.getOrNull()

    private fun random(bytes: Int) = base64Url(ByteArray(bytes).also { SecureRandom().nextBytes(it) })

    private fun base64Url(data: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    companion object {
        const val CALLBACK_PORT = 1455
        const val CALLBACK_PATH = "/auth/callback"
        private const val CLIENT_ID = "app_EMoamEEZ73f0CkXaXp7hrann"
        private const val REDIRECT = "http://localhost:$CALLBACK_PORT$CALLBACK_PATH"
        private const val AUTHORIZE = "https://auth.openai.com/oauth/authorize"
        private const val TOKEN = "https://auth.openai.com/oauth/token"
    }
}
