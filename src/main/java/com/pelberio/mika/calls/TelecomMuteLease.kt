/*
 * Turns a call-audio stop reason into a Chinese message for the user, or null if the reason is
 * unknown or null. Input is trimmed first. Exact reasons are matched before prefix patterns, and
 * several distinct reasons share one message.
 */
package com.pelberio.mika.calls

internal fun shellAudioStopDiagnostic(reason: String?): String? = when (val code = reason?.trim()) {
    "Android silenced the cellular audio capture." -> "安卓停止向 AI 提供通话声音，已交还系统"
    "Handset microphone was unmuted." -> "设备麦克风静音已解除，AI 已交还通话"
    "Cellular audio mode ended." -> "运营商通话音频模式已结束，电话由系统处理"
    "Uplink playback stopped accepting audio." -> "运营商上行音频播放无进展，电话由系统处理"
    "Cellular audio ended." -> "运营商通话音频模式已结束，电话由系统处理"
    "Call audio owner died." -> "内置助手已释放电话音频，电话由系统处理"
    "Helper released." -> "内置助手已释放电话音频，电话由系统处理"
    "Downlink consumer stopped draining audio." -> "运营商下行音频传输阻塞，电话由系统处理"
    else -> when {
        // Prefix checks cover reasons that end in variable detail, so "Downlink read failed (x)"
        // gets the same message for any x.
        code?.startsWith("Downlink read failed (") == true -> "设备无法读取运营商下行音频，电话由系统处理"
        code?.startsWith("Uplink write failed (") == true -> "设备无法写入运营商上行音频，电话由系统处理"
        code?.startsWith("Uplink flush failed:") == true -> "设备无法清空运营商上行音频，电话由系统处理"
        code?.startsWith(
            "Uplink did not route to the telephony device (",
        ) == true || code?.startsWith("Uplink unexpectedly routed to device type ") == true ->
            "设备上行未路由至运营商通话，电话由系统处理"
        code?.startsWith("Downlink unexpectedly routed to device type ") == true -> "设备下行未路由至运营商通话，电话由系统处理"
        else -> null
    }
}

/**
 * Holds the call microphone muted while the AI speaks on the line. It remembers whether the call
 * was already muted before, so the release unmutes only what this lease muted. Once the mute has
 * been confirmed, an unmute by the user ends the hold.
 */
internal class TelecomMuteLease private constructor(private val baselineMuted: Boolean) {
    enum class Release {
        /** This lease muted the call and asks Telecom to unmute it. */
        REQUEST_UNMUTE,
        /** The call was muted before the lease, or nothing was requested: nothing to undo. */
        KEEP,
        /** The call is no longer the target, so there is nothing left to unmute. */
        ABANDON;

        fun confirmed(sameCall: Boolean, telecomMuted: Boolean?, microphoneMuted: Boolean?): Boolean = when (this) {
            REQUEST_UNMUTE -> !sameCall || telecomMuted == false && microphoneMuted != true
            KEEP, ABANDON -> true
        }
    }

    val needsMuteRequest: Boolean get() = !baselineMuted
    private var muteRequested = false
    private var confirmedOnce = false
    private var releasing = false

    fun markMuteRequested() {
        muteRequested = true
    }

    /** Muted both in Telecom and at the microphone; an unreadable microphone state is accepted. */
    fun isConfirmed(telecomMuted: Boolean?, microphoneMuted: Boolean?): Boolean =
        (telecomMuted == true && microphoneMuted != false).also { if (it) confirmedOnce = true }

    /** True when a Telecom unmute ends the hold this lease had confirmed. */
    fun observeTelecomMute(muted: Boolean): Boolean = !muted && confirmedOnce && !releasing

    fun beginRelease(sameCall: Boolean): Release {
        releasing = true
        return when {
            !muteRequested -> Release.KEEP
            !sameCall -> Release.ABANDON
            else -> Release.REQUEST_UNMUTE
        }
    }

    companion object {
        /** Null while Telecom has not reported the current mute state. */
        fun fromBaseline(telecomMuted: Boolean?, @Suppress("UNUSED_PARAMETER") microphoneMuted: Boolean?): TelecomMuteLease? =
            telecomMuted?.let { TelecomMuteLease(it) }
    }
}
