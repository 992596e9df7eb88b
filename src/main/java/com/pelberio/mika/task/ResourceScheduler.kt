/*
 * The resources runs share app-wide: the budget of open web tabs and the queue of takeovers
 * waiting for the user.
 */
package com.pelberio.mika.task

import com.pelberio.mika.cap.web.TabBudget
import com.pelberio.mika.takeover.TakeoverQueue

/** 共享资源调度。 */
class ResourceScheduler {
    val tabBudget: TabBudget = TabBudget()
    val takeoverQueue: TakeoverQueue = TakeoverQueue()
}
