/*
 * The idle scrolling a capability does while it waits on a page or app, the way a person's thumb
 * drifts, drawing its amounts and pauses from [random]; each run gets a fresh instance.
 */
package com.pelberio.mika.core.uistate

import kotlin.random.Random

class IdleScroll(val random: Random)
