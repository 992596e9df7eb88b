/*
 * Keeps the jobs of the child runs started under a parent run, keyed by the parent's run id, so
 * that stopping the parent stops its children too. A child's job leaves the set when it completes.
 */
package com.pelberio.mika.core.child

import com.pelberio.mika.core.run.RunId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Job

/** The running child runs of each parent run. */
class ChildAgentRunner : ChildRunHost {
    private val running = ConcurrentHashMap<RunId, MutableSet<Job>>()

    /** Records [child] as a child run of [parent] until it completes. */
    fun track(parent: RunId, child: Job) {
        running.getOrPut(parent) { ConcurrentHashMap.newKeySet() }.add(child)
        child.invokeOnCompletion { running[parent]?.remove(child) }
    }

    /** Cancels every child run still running under [parent]. */
    fun cancelAll(parent: RunId) {
        running.remove(parent)?.forEach { it.cancel() }
    }
}
