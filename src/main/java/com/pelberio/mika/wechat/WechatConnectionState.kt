/*
 * How the WeChat channel stands, as shown in settings.
 */
package com.pelberio.mika.wechat

enum class WechatConnectionState {
    /** No bot account is bound. */
    NeedsBinding,

    /** Bound but switched off. */
    Paused,
    Connecting,

    /** The last poll succeeded. */
    Active,

    /** The last poll failed; it is being retried. */
    Failing,
}
