/*
 * Holds the text-entry pieces: SearchField (a pill with a search icon), MikaTextField (a filled
 * box with a placeholder and optional auto focus), MikaSelect (a dropdown over a list of labels),
 * KeyboardDismissArea, which clears focus and hides the keyboard on a tap outside the fields, and
 * keepsKeyboard, which marks an element whose taps must not do that.
 */
package com.pelberio.mika.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaShapes
import com.pelberio.mika.ui.theme.MikaSize
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType

/** A single-line search box with [hint] shown while it is empty. */
@Composable
fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String = "",
    modifier: Modifier = Modifier,
) {
    val c = MikaTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .heightIn(min = 38.dp)
            .background(c.fill, MikaShapes.pill)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        MIcon(MikaIcons.search, null, Modifier.size(MikaSize.smallIcon), c.ink3)
        Box(Modifier.weight(1f)) {
            if (value.isEmpty()) Text(hint, color = c.ink3, style = MikaType.body, maxLines = 1)
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = modifier.fillMaxWidth().keepsKeyboard(),
                singleLine = true,
                textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                cursorBrush = SolidColor(c.accent),
            )
        }
    }
}

/** A filled text box; with [autoFocus] it takes focus when first shown. */
@Composable
fun MikaTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    autoFocus: Boolean = false,
) {
    val c = MikaTheme.colors
    val focus = remember { FocusRequester() }
    Box(
        modifier
            .background(c.fill, MikaShapes.tile)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        if (value.isEmpty()) Text(placeholder, color = c.ink3, style = MikaType.body)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth().focusRequester(focus).keepsKeyboard(),
            textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
            cursorBrush = SolidColor(c.accent),
        )
    }
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
}

/** Shows the label at [selected] and opens a menu of all [options] on tap. */
@Composable
fun MikaSelect(options: List<String>, selected: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val c = MikaTheme.colors
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(c.fill, MikaShapes.tile)
                .clickable { open = true }
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(options.getOrElse(selected) { "" }, Modifier.weight(1f), color = c.ink, style = MikaType.body)
            DirectionalIcon(MikaIcons.chevron, null, Modifier.size(MikaSize.smallIcon), c.ink3)
        }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            options.forEachIndexed { i, label ->
                DropdownMenuItem(text = { Text(label) }, onClick = { open = false; onSelect(i) })
            }
        }
    }
}

/** Clears focus, and so hides the keyboard, when a tap lands outside any field in [content]. */
@Composable
fun KeyboardDismissArea(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val focusManager = LocalFocusManager.current
    val keyboard = LocalSoftwareKeyboardController.current
    Box(
        modifier.pointerInput(Unit) {
            detectTapGestures {
                focusManager.clearFocus()
                keyboard?.hide()
            }
        },
    ) {
        content()
    }
}

/**
 * Marks the release of a tap on this element as used, after the element itself has handled it,
 * so an enclosing [KeyboardDismissArea] does not take the tap as one outside the fields.
 */
fun Modifier.keepsKeyboard(): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        waitForUpOrCancellation()?.consume()
    }
}
