/*
 * The failures a model call can end in. Provider clients, the HTTP plumbing and the usage meter
 * throw these, and the agent maps each kind to a stop reason; the message is the user-facing text.
 */
package com.pelberio.mika.core.model

import com.pelberio.mika.core.net.ProxyFailure
import java.io.IOException

sealed class ModelError(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The request never got an answer: no connection, timeout, reset. */
    class Network(cause: IOException) : ModelError("网络连接失败：${cause.message ?: cause::class.simpleName}", cause)

    /** The configured proxy failed, either refusing our credentials or not being reachable. */
    class Proxy(val failure: ProxyFailure, cause: IOException? = null) : ModelError(
        when (failure) {
            ProxyFailure.AuthFailed -> "代理拒绝了登录信息，请检查代理设置里的用户名和密码。"
            ProxyFailure.Unreachable -> "连不上代理服务器，请检查代理设置。"
        },
        cause,
    )

    /** The provider rejected the API key or sign-in. */
    class Auth : ModelError("模型服务拒绝了密钥，请在模型设置里检查。")

    /** The provider answered with something that could not be used. */
    class BadResponse(detail: String) : ModelError("模型返回了无法使用的结果：$detail")

    /** This run used up its token budget. */
    class TaskBudgetExceeded(val budget: Long) : ModelError("本次任务的 token 额度（$budget）已用完。")

    /** The provider's daily token budget is used up. */
    class DailyBudgetExceeded(val budget: Long) : ModelError("今天的 token 预算（$budget）已用完。")
}
