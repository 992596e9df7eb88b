/*
 * Why a request through the configured proxy failed: the proxy refused our credentials, or it
 * could not be reached at all.
 */
package com.pelberio.mika.core.net

enum class ProxyFailure { AuthFailed, Unreachable }
