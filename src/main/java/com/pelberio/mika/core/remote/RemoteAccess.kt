/*
 * The token gate in front of the remote endpoints. A request passes with the bearer token read
 * from settings at that moment, or, from the loopback interface only, with the separate loopback
 * token used by the USB helper. A null or empty token means access is off. Addresses that keep
 * presenting wrong tokens are refused for a while, so the token cannot be guessed by brute force.
 */
package com.pelberio.mika.core.remote

import java.net.Inet6Address
import java.net.InetAddress
import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** 远程访问的令牌校验。 */
class RemoteAccess(
    private val token: () -> String?,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val loopbackToken: () -> String = { "" },
) {
    // Failed attempts per remote address: count and the time the current window started.
    private val failures = HashMap<String, Pair<Int, Long>>()

    /** Passes an authorized request to [next]; anything else gets a JSON error response. */
    fun handle(req: HttpRequest, next: (HttpRequest) -> HttpResponse): HttpResponse {
        val expected = token()
        val loopback = loopbackToken()
        // With only USB access on, the loopback token is the one way in.
        if (expected.isNullOrEmpty() && (loopback.isEmpty() || !req.remote.isLoopbackAddress)) {
            return denied(403, "access_off", "Computer access is turned off on this phone")
        }
        val address = req.remote.hostAddress ?: "?"
        val now = clock()
        synchronized(failures) {
            val (count, since) = failures[address] ?: (0 to now)
            if (count >= MAX_FAILURES && now - since <= LOCKOUT_MS) {
                return denied(429, "too_many_attempts", "Too many wrong tokens; try again later")
            }
        }
        val given = req.header("authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        val ok = given.isNotEmpty() && (!expected.isNullOrEmpty() && same(given, expected) ||
            req.remote.isLoopbackAddress && loopback.isNotEmpty() && same(given, loopback))
        synchronized(failures) {
            if (ok) {
                failures.remove(address)
            } else {
                failures.entries.removeAll { now - it.value.second > LOCKOUT_MS }
                val (count, since) = failures[address]?.takeIf { now - it.second <= LOCKOUT_MS } ?: (0 to now)
                failures[address] = (count + 1) to since
            }
        }
        if (!ok) return denied(401, "unauthorized", "Missing or wrong access token")
        return next(req)
    }

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    private fun denied(status: Int, code: String, message: String) = HttpResponse.json(status, buildJsonObject {
        putJsonObject("error") { put("code", code); put("message", message) }
    }).let { if (status == 401) it.copy(headers = mapOf("WWW-Authenticate" to "Bearer")) else it }

    companion object {
        private const val MAX_FAILURES = 10
        private const val LOCKOUT_MS = 10 * 60_000L

        /**
         * Whether [address] belongs to a private network: loopback, link-local, the IPv4 private
         * ranges, or an IPv6 unique-local address (fc00::/7).
         */
        fun privateAddress(address: InetAddress): Boolean =
            address.isLoopbackAddress || address.isLinkLocalAddress || address.isSiteLocalAddress ||
                (address is Inet6Address && (address.address[0].toInt() and 0xfe) == 0xfc)
    }
}
