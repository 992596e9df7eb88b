/*
 * The host through which a run's delegation tools start child runs. A run gets one only when it
 * may delegate; a run without a host offers no delegation. Its operations belong to the
 * delegation tools that use it.
 */
package com.pelberio.mika.core.child

/** Starts and follows the child runs of one parent run. */
interface ChildRunHost
