/*
 * The state of the on-device Linux sandbox: not set up yet, being installed, ready (with or without
 * network access), broken, or not supported on this device at all.
 */
package com.pelberio.mika.core.cap.sandbox

/** Where the sandbox stands. */
sealed interface SandboxStatus {
    /** Nothing installed yet; preparing starts on first use. */
    data object NotInstalled : SandboxStatus

    data object Installing : SandboxStatus

    /** Commands can run; [network] tells whether they may reach the network. */
    data class Ready(val network: Boolean) : SandboxStatus

    /** The installed environment needs attention. */
    data class Broken(val reason: String) : SandboxStatus

    /** This device cannot host the sandbox. */
    data class Unsupported(val reason: String) : SandboxStatus
}
