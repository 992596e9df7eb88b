/*
 * Builds the intent that starts TerminalActivity, carrying the conversation id and a title that
 * may be null under the activity's own extra keys.
 */
package com.pelberio.mika.ui.terminal

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Opens the terminal screen for a conversation.
 */
object TerminalLauncher {
    fun open(context: Context, conversationId: String, title: String?) {
        context.startActivity(
            Intent(context, TerminalActivity::class.java)
                .putExtra(TerminalActivity.EXTRA_CONVERSATION, conversationId)
                .putExtra(TerminalActivity.EXTRA_TITLE, title)
                .apply {
                    // A context that is not an Activity needs FLAG_ACTIVITY_NEW_TASK, or
                    // startActivity throws.
                    if (context !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
        )
    }
}
