/*
 * Renders the MCP server dialog's save button. On click, it passes the initial config, the store
 * and the MutableState holder of every edited field to mcpServerDialogSave. It calls onChanged
 * only when that call returns non-null. The public invoke draws the button, and the private invoke
 * runs the save.
 */
package com.pelberio.mika.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.pelberio.mika.settings.McpServerConfig
import com.pelberio.mika.settings.McpServerStore

/** [McpServerDialog] 的保存按钮：保存成功后回调 onChanged。 */
internal class McpServerDialogSaveButton(
    private val initial: McpServerConfig,
    private val store: McpServerStore,
    private val onChanged: () -> Unit,
    private val savedIdDelegate: MutableState<String>,
    private val nameDelegate: MutableState<String>,
    private val transportDelegate: MutableState<String>,
    private val urlDelegate: MutableState<String>,
    private val allowLocalDelegate: MutableState<Boolean>,
    private val trustAnnotationsDelegate: MutableState<Boolean>,
    private val oauthDelegate: MutableState<Boolean>,
    private val commandDelegate: MutableState<String>,
    private val allowlistDelegate: MutableState<String>,
    private val tokenDelegate: MutableState<String>,
    private val errorDelegate: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // The click lambda is remembered with initial, store and onChanged as keys, so it is
        // rebuilt only when one of these changes. The field holders themselves are passed, not
        // their current values.
        val onClick = remember(initial, store, onChanged) {
            {
                // Forwards every class field to the private overload, and the order must match its
                // parameter list.
                invoke(onChanged, store, initial, savedIdDelegate, nameDelegate, transportDelegate, urlDelegate, allowLocalDelegate, trustAnnotationsDelegate, oauthDelegate, commandDelegate, allowlistDelegate, tokenDelegate, errorDelegate)
            }
        }
        // The label is the shared saveButtonLabel composable, not one built here.
        TextButton(
            onClick = onClick,
            content = McpServersScreenLabels.saveButtonLabel
        )
    }

    /**
     * Receives all state as arguments, so the save path uses only what the click lambda hands it.
     */
    private operator fun invoke(
        onChanged: () -> Unit,
        store: McpServerStore,
        initial: McpServerConfig,
        savedIdDelegate: MutableState<String>,
        nameDelegate: MutableState<String>,
        transportDelegate: MutableState<String>,
        urlDelegate: MutableState<String>,
        allowLocalDelegate: MutableState<Boolean>,
        trustAnnotationsDelegate: MutableState<Boolean>,
        oauthDelegate: MutableState<Boolean>,
        commandDelegate: MutableState<String>,
        allowlistDelegate: MutableState<String>,
        tokenDelegate: MutableState<String>,
        errorDelegate: MutableState<String>
    ) {
        // errorDelegate goes along with the edited fields, and a null result counts as an unsaved
        // dialog.
        val saved = mcpServerDialogSave(store, initial, savedIdDelegate, nameDelegate, transportDelegate, urlDelegate, allowLocalDelegate, trustAnnotationsDelegate, oauthDelegate, commandDelegate, allowlistDelegate, tokenDelegate, errorDelegate)
        // onChanged fires only on a non-null result, so callers hear nothing when the save returns
        // null.
        if (saved != null) onChanged()
    }
}
