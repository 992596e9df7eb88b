/*
 * Holds the call feature's settings as one immutable value. It carries the master switches, the
 * incoming allowlist and bypass sets, auto-answer timing, voice and prompt text, and setup flags.
 * The only derived members are a fixed model string and a toString that reports sizes and flags
 * but no numbers or texts, so the config can be logged. Disk reads and writes happen outside this
 * class.
 */
package com.pelberio.mika.calls

/**
 * 电话功能全局配置。
 *
 * 本类只定义数据形状与派生只读属性,不直接读写磁盘。
 */
data class CallConfig(
    /** 总开关,默认关闭。 */
    val enabled: Boolean = false,
    /** 自动接通。 */
    val autoAnswer: Boolean = false,
    /** 全号码通行证,默认关闭。 */
    val allowAllIncoming: Boolean = false,
    /** 来电号码白名单。 */
    val allowedIncomingNumbers: Set<String> = emptySet(),
    /** 单次通话时长上限(秒),默认 2 分钟。 */
    val maxCallSeconds: Int = 120,
    val audioMode: CallAudioMode = CallAudioMode.DIRECT,
    /** 音频通路是否已验证。 */
    val audioVerified: Boolean = false,
    /** 凭证是否已保存。 */
    val credentialsConfigured: Boolean = false,
    /** 接通后播放的开场白。 */
    val greeting: String = "您好，我是 Mika AI 电话助手。请问有什么需要我转告？",
    val systemPrompt: String = "",
    /** 语音合成使用的音色。 */
    val speaker: String = "zh_female_vv_jupiter_bigtts",
    /** 自动接通前的等待秒数。 */
    val autoAnswerDelaySeconds: Int = 3,
    /** 默认外呼 SIM 卡;null = 未指定。 */
    val defaultOutgoingSimId: String? = null,
    val bypassIncomingNumbers: Set<String> = emptySet(),
    /** 自动接通暂停的截止时间(毫秒)。null = 未暂停 */
    val autoAnswerPausedUntilMs: Long? = null,
    /** 后台待命授权。 */
    internal val backgroundStandbyAuthorized: Boolean = false,
    /** 实时语音服务地址。 */
    val realtimeEndpoint: String = VolcRealtimeClient.ENDPOINT,
) {
    /**
     * A getter with a fixed value rather than a constructor field, so it is left out of equals,
     * hashCode and copy.
     */
    val model: String get() = "1.2.6.1"

    /** 只输出元信息,不打印号码、开场白与提示词内容 */
    override fun toString(): String =
        "CallConfig(enabled=$enabled, autoAnswer=$autoAnswer, " +
            "allowAllIncoming=$allowAllIncoming, allowlistSize=${allowedIncomingNumbers.size}, " +
            "maxCallSeconds=$maxCallSeconds, audioMode=$audioMode, " +
            "audioVerified=$audioVerified, credentialsConfigured=$credentialsConfigured)"

    companion object {
        /**
         * The default autoAnswerDelaySeconds of 3 equals this lower bound. The class itself does
         * not enforce either bound.
         */
        const val MIN_AUTO_ANSWER_DELAY_SECONDS = 3
        const val MAX_AUTO_ANSWER_DELAY_SECONDS = 15
    }

}
