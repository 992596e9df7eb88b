/*
 * How the helper may be started through root, as BuiltinShellPlatform.rootStart reports it.
 */
package com.pelberio.mika.core.shell

enum class RootStart {
    /** No root start: the helper starts over wireless debugging or USB only. */
    Off,

    /** The helper is started through su. */
    On,
}
