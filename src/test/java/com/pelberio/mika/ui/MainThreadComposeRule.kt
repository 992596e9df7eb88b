package com.pelberio.mika.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher

/*
 * Compose rules whose compositions run their coroutines on the main thread, as the app's do. Under the rules'
 * default unconfined dispatcher, a collector resumed by a write on an IO worker went on, with the recomposer, on
 * that worker, racing the main thread, and a page at times never showed the update. Here such work waits in the
 * dispatcher's queue, and the main thread runs it whenever the rule waits for idleness or a frame.
 */
@OptIn(ExperimentalTestApi::class)
fun mainThreadComposeRule() = createEmptyComposeRule(QueuedEffects.next())

@OptIn(ExperimentalTestApi::class)
fun <A : ComponentActivity> mainThreadComposeRule(activity: Class<A>) = createAndroidComposeRule(activity, QueuedEffects.next())

/** Run by Robolectric each time the main looper is idled for the rule, so the newest rule's queued effects run too. */
private object QueuedEffects : IdlingResource {
    private var dispatcher: TestDispatcher? = null

    fun next() = StandardTestDispatcher().also { dispatcher = it; IdlingRegistry.getInstance().register(this) }

    override fun getName() = "queued compose effects"
    override fun isIdleNow() = true.also { dispatcher?.scheduler?.runCurrent() }
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit
}
