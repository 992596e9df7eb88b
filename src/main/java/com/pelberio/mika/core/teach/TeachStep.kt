/*
 * One recorded step of a demonstration, its kind, and the one-line description used in the
 * review list and in skill drafts. The line marks each part by its source: observed, corrected by
 * the user, or explained by the user.
 */
package com.pelberio.mika.core.teach

import kotlinx.serialization.Serializable

/** The kind of user action a step records. */
@Serializable
enum class TeachKind { Click, LongClick, Text, Window, Scroll }

/**
 * A recorded step. [target] names the element acted on; typed text is never kept.
 * [insufficient] marks a step with neither target nor window, [sensitiveOmitted] one whose details
 * were dropped as secret, and [needsClarification] one the user should explain.
 */
@Serializable
data class TeachStep(
    val id: Int,
    val kind: TeachKind,
    val packageName: String? = null,
    val window: String? = null,
    val target: String? = null,
    val correction: String? = null,
    val explanation: String? = null,
    val insufficient: Boolean = false,
    val sensitiveOmitted: Boolean = false,
    val needsClarification: Boolean = false,
)

/** The step as one line, for example "[观察到] 在 com.a 的 设置 点了「蓝牙」". */
fun TeachStep.teachLine(): String {
    val where = listOfNotNull(packageName, window).joinToString(" 的 ")
    val what = target?.let { "「${plain(it)}」" } ?: "某处"
    val observed = when (kind) {
        TeachKind.Window -> "打开了 ${where.ifEmpty { "某个界面" }}"
        TeachKind.Click -> "在 ${where.ifEmpty { "当前界面" }} 点了$what"
        TeachKind.LongClick -> "在 ${where.ifEmpty { "当前界面" }} 长按了$what"
        TeachKind.Text -> "在 ${where.ifEmpty { "当前界面" }} 的$what 输入了文字（内容没有保存）"
        TeachKind.Scroll -> "在 ${where.ifEmpty { "当前界面" }} 滑动了$what"
    }
    return buildString {
        append(if (correction != null) "[你改成的] ${plain(correction)}" else "[观察到] ${plain(observed)}")
        explanation?.let { append(" [你说明的] ").append(plain(it)) }
    }
}
