/*
 * What the update check has found: the status of a manual check, how many manual rounds have
 * finished, the latest release seen and, when it is newer than this build, the update to offer.
 */
package com.pelberio.mika.about

enum class CheckStatus { Idle, Checking, Done, Failed }

data class UpdateState(
    val status: CheckStatus = CheckStatus.Idle,
    val manualRounds: Int = 0,
    val latest: ReleaseInfo? = null,
    /** The latest release when it is strictly newer than the running version. */
    val update: ReleaseInfo? = null,
) {
    val hasUpdate: Boolean get() = update != null
}
