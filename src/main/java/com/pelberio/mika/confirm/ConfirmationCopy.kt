/*
 * The words shown for a confirmation request: a title, the detail line naming the app, and the
 * body (detail plus the amount when there is one) used by notifications.
 */
package com.pelberio.mika.confirm

import com.pelberio.mika.R
import com.pelberio.mika.core.gate.ConfirmationRequest
import com.pelberio.mika.i18n.tr

/** 确认请求的文案。 */
object ConfirmationCopy {
    fun title(request: ConfirmationRequest): String = tr(R.string.chat_wait_approval)

    /** "App: detail", or the detail alone when the request names no app. */
    fun detail(request: ConfirmationRequest, appLabel: String): String =
        if (request.app.isBlank()) request.detail else "$appLabel: ${request.detail}"

    fun body(request: ConfirmationRequest, appLabel: String): String =
        listOfNotNull(detail(request, appLabel), request.amount?.let { tr(R.string.payment_amount, it) })
            .joinToString("\n")
}
