/*
 * The idle scrolling a run gets when its caller names none: a fresh IdleScroll over the shared
 * random source, one per call, for web pages and for apps alike.
 */
package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.uistate.IdleScroll
import kotlin.random.Random

/** Idle scrolling on web pages. */
fun webIdleScrollDefault(): IdleScroll = IdleScroll(Random)

/** Idle scrolling in apps. */
fun appIdleScrollDefault(): IdleScroll = IdleScroll(Random)
