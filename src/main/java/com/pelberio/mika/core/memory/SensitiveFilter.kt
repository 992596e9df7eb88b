/*
 * Spots secrets that must never be stored: passwords, verification codes, payment card and
 * identity numbers, and private keys. hit names the first category found, or null.
 */
package com.pelberio.mika.core.memory

/**
 * Pattern screen shared by memory, skills and teaching.
 */
object SensitiveFilter {
    private val RULES: List<Pair<String, Regex>> = listOf(
        "password" to Regex("密码|口令|支付密码|\\b(?:password|passwd|passcode|pin code)\\b", RegexOption.IGNORE_CASE),
        "code" to Regex("验证码|校验码|动态码|\\b(?:otp|verification code|2fa code)\\b", RegexOption.IGNORE_CASE),
        "card" to Regex("(?<!\\d)(?:\\d[ -]?){15,18}\\d(?!\\d)|\\b(?:cvv|cvc)\\b|安全码|信用卡号|银行卡号", RegexOption.IGNORE_CASE),
        "id_number" to Regex("(?<!\\d)\\d{17}[\\dXx](?!\\d)|身份证号"),
        "key" to Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----|\\b(?:api[_ -]?key|secret[_ -]?key|access[_ -]?token)\\b|\\bsk-[A-Za-z0-9]{16,}", RegexOption.IGNORE_CASE),
    )

    /** The category of the first secret found in [text], or null when it looks clean. */
    fun hit(text: String): String? = RULES.firstOrNull { (_, re) -> re.containsMatchIn(text) }?.first
}
