/*
 * Receives takeover actions as intents, forwards them together with the request key and the RUN
 * extra, and closes straight away without showing anything.
 */
package com.pelberio.mika.takeover

import android.app.Activity
import android.os.Bundle
import com.pelberio.mika.mcp.RemoteAgentHandover
import com.pelberio.mika.task.TaskService

/**
 * Handles the takeover actions: hands the decision to `TaskService` (or to the
 * remote agent handover), then finishes at once.
 */
class TakeoverActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra falls back to -1, and any negative key becomes null.
        val requestKey = intent?.getIntExtra("com.pelberio.mika.task.WAIT_KEY", -1)?.takeIf { it >= 0 }
        val side = intent?.getStringExtra("com.pelberio.mika.task.RUN")

        // Checked before the action switch, so remote agent intents never reach TaskService.
        if (side == "remote_agent_mcp") {
            RemoteAgentHandover.handleIntent(this, intent?.action, requestKey)
            finish()
            return
        }

        // An unknown or missing action does nothing, and the activity still finishes below.
        when (intent?.action) {
            "com.pelberio.mika.task.TAKE_OVER" -> TaskService.takeOver(this, requestKey, side)
            "com.pelberio.mika.task.HAND_BACK" -> TaskService.handBack(this, requestKey, side)
            "com.pelberio.mika.task.SKIP" -> TaskService.skip(this, requestKey, side)
            "com.pelberio.mika.task.FINISHED_MYSELF" -> TaskService.finishedMyself(this, requestKey, side)
        }
        finish()
    }
}
