/*
 * The message composer shared by the chat and the personal screen: a text field whose placeholder
 * follows the composer mode, an optional attach button, and one action button that sends, or stops
 * the running turn while nothing is typed. With voice enabled a mic button swaps the field for a
 * press-and-hold talk area driven by HoldToTalk; the recognised text is handed to onVoiceText and
 * a failed recognition leaves a one-line note (tapping it asks for the microphone or opens the
 * speech model setup). voiceDim fades whatever sits behind while a voice press is held.
 */
package com.pelberio.mika.ui

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelberio.mika.R
import com.pelberio.mika.ui.components.cardSurface
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.MikaType
import com.pelberio.mika.voice.HoldToTalk
import com.pelberio.mika.voice.SpeechFailure
import com.pelberio.mika.voice.VoiceSource

/** Fades the content to a third while a voice press is held; instantly under reduced motion. */
@Composable
fun Modifier.voiceDim(holding: Boolean, reduceMotion: Boolean): Modifier {
    // The alpha animates between 1 and 0.35. Under reduced motion the tween lasts 0 ms, so it
    // jumps straight to the target.
    val alpha by animateFloatAsState(
        if (holding) 0.35f else 1f,
        tween(if (reduceMotion) 0 else 200),
        label = "voiceDim",
    )
    return this.alpha(alpha)
}

/**
 * [onStop] runs when the action button is tapped while a turn is busy and nothing is typed.
 * [onAttach] null hides the attach button; [voiceEnabled] false hides the mic.
 */
@Composable
fun Composer(
    modifier: Modifier,
    value: String,
    onValueChange: (String) -> Unit,
    mode: ComposerMode,
    hasHistory: Boolean,
    onSend: () -> Unit,
    onStop: () -> Unit,
    followUp: FollowUpMode = FollowUpMode.Steer,
    canSend: Boolean = value.isNotBlank(),
    onAttach: (() -> Unit)? = null,
    reduceMotion: Boolean,
    voice: VoiceSource,
    onVoiceText: (String) -> Unit,
    onPickSpeech: () -> Unit,
    onVoiceHolding: (Boolean) -> Unit,
    voiceEnabled: Boolean,
) {
    val c = MikaTheme.colors
    val scope = rememberCoroutineScope()
    // A new VoiceSource (or scope) builds a fresh HoldToTalk. The DisposableEffect below cancels
    // the old one when that happens and when the composer leaves composition.
    val talk = remember(voice, scope) { HoldToTalk(voice, scope) }
    val talkState by talk.state.collectAsState()
    // Plain remember, so the composer returns to text entry whenever it is recreated.
    var voiceMode by remember { mutableStateOf(false) }
    // The note text paired with the failure that caused it. A null failure means nothing matched,
    // and tapping that note only dismisses it.
    var note by remember { mutableStateOf<Pair<String, SpeechFailure?>?>(null) }
    // The press handler lives inside pointerInput(talk), which does not restart when
    // onVoiceHolding changes; reading through this state makes it call the latest callback.
    val holding by rememberUpdatedState(onVoiceHolding)
    // The grant result is ignored: after allowing the microphone the user simply presses again.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    DisposableEffect(talk) { onDispose { talk.cancel() } }
    // A finished press hands its text on, a failed one leaves a note; both return the talk to Idle.
    LaunchedEffect(talkState) {
        // Keyed on talkState, so this runs once per state change. Listening and Converting fall
        // through and only drive the label.
        when (val s = talkState) {
            is HoldToTalk.State.Done -> {
                // Clears any earlier failure note so it does not sit beside freshly recognised
                // text.
                note = null
                // The text is read from s, which was captured before cancel() changes the state,
                // so it is not lost.
                onVoiceText(s.text)
                talk.cancel()
            }
            is HoldToTalk.State.Problem -> {
                // Without a cause the generic no-match text is shown; with one, VoiceCopy.failure
                // words it. The cause is kept so a tap can act on it.
                note = (s.why?.let { VoiceCopy.failure(it) } ?: VoiceCopy.NO_MATCH) to s.why
                talk.cancel()
            }
            else -> Unit
        }
    }
    Column(
        modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        note?.let { (text, why) ->
            Text(
                text,
                Modifier
                    .padding(start = 8.dp, bottom = 4.dp)
                    .clickable {
                        // A tap always dismisses the note. A missing permission asks for
                        // RECORD_AUDIO, an unavailable recogniser opens the speech setup, and any
                        // other cause does nothing more.
                        note = null
                        when (why) {
                            SpeechFailure.NoPermission -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                            is SpeechFailure.Unavailable -> onPickSpeech()
                            else -> Unit
                        }
                    },
                color = c.warn,
                style = MikaType.hint,
            )
        }
        // Bottom alignment keeps the buttons at the foot of the row while the field grows toward
        // its 160 dp limit.
        Row(
            Modifier
                .fillMaxWidth()
                .cardSurface(c, RoundedCornerShape(24.dp))
                .padding(start = 4.dp, end = 4.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // Attach is hidden in voice mode as well as when no onAttach is given.
            if (onAttach != null && !voiceMode) {
                IconButton(onAttach, Modifier.testTag("composer-attach")) {
                    Icon(Icons.Filled.Add, stringResource(R.string.chat_attach_files), tint = c.ink2)
                }
            }
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (voiceMode) {
                    // Press and hold to talk: release sends the audio for recognition, a cancelled
                    // press drops it.
                    val listening = talkState as? HoldToTalk.State.Listening
                    // The partial transcript shows while listening, for example stable "hello"
                    // plus tail " wor" gives "hello wor". An empty transcript and the converting
                    // phase both show an ellipsis.
                    val label = when {
                        listening != null -> (listening.stable + listening.tail).ifEmpty { "…" }
                        talkState is HoldToTalk.State.Converting -> "…"
                        else -> ChatCopy.voicePlaceholder(mode, followUp)
                    }
                    // The accent-soft background marks an active press.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 40.dp)
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (listening != null) c.accentSoft else c.fill)
                            .testTag("composer-hold-to-talk")
                            .pointerInput(talk) {
                                // tryAwaitRelease suspends until the finger lifts. It returns
                                // false when the gesture is cancelled, which drops the audio.
                                // holding(false) runs on both paths before the talk is released or
                                // cancelled.
                                detectTapGestures(onPress = {
                                    note = null
                                    talk.press()
                                    holding(true)
                                    val released = tryAwaitRelease()
                                    holding(false)
                                    if (released) talk.release() else talk.cancel()
                                })
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            label,
                            Modifier.padding(horizontal = 12.dp),
                            color = if (listening != null) c.accent else c.ink2,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            style = MikaType.body,
                        )
                    }
                } else {
                    // The Box stacks its children, so the placeholder sits under the text field
                    // and is composed only while the field is empty.
                    if (value.isEmpty()) {
                        Text(
                            ChatCopy.placeholder(mode, hasHistory, followUp),
                            color = c.ink3,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MikaType.body,
                        )
                    }
                    // The field grows up to 160 dp and scrolls past that. TextDirection.Content
                    // takes the direction from the typed text, so right-to-left input lays out
                    // correctly.
                    BasicTextField(
                        value = value,
                        onValueChange = onValueChange,
                        modifier = Modifier.fillMaxWidth().heightIn(max = 160.dp).testTag("composer-input"),
                        textStyle = MikaType.body.copy(color = c.ink, textDirection = TextDirection.Content),
                        cursorBrush = SolidColor(c.accent),
                    )
                }
            }
            if (voiceEnabled) {
                // Switching modes also clears any note, so a failure note does not carry over into
                // text entry.
                IconButton({ voiceMode = !voiceMode; note = null }, Modifier.testTag("composer-voice")) {
                    // The icon shows the mode you would switch to: the pen while in voice mode,
                    // the sound icon while typing.
                    if (voiceMode) Icon(Icons.Filled.Edit, null, tint = c.ink2)
                    else Icon(MikaIcons.sound, null, Modifier.size(20.dp), tint = c.ink2)
                }
            }
            // With nothing typed while a turn runs, the button stops the turn instead of sending.
            val stop = mode == ComposerMode.Busy && !canSend
            // Cases: Busy with text sends, and followUp decides steer or queue; Busy and empty
            // stops the turn; Idle and empty leaves the button disabled. By default canSend is
            // value.isNotBlank(), so text made only of spaces counts as empty.
            IconButton(
                onClick = { if (stop) onStop() else onSend() },
                modifier = Modifier.testTag(if (stop) "composer-stop" else "composer-send"),
                enabled = stop || canSend,
            ) {
                // The filled accent circle appears only when the button can act; otherwise it
                // takes the neutral fill.
                Box(
                    Modifier
                        .size(36.dp)
                        .background(if (stop || canSend) c.accent else c.fill, CircleShape),
                    contentAlignment = Alignment.Center,
                ) {
                    if (stop) {
                        Icon(MikaIcons.Stop, stringResource(R.string.chat_stop), Modifier.size(14.dp), tint = c.onAccent)
                    } else {
                        // The send arrow dims to ink3 while there is nothing to send.
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            null,
                            Modifier.size(18.dp),
                            tint = if (canSend) c.onAccent else c.ink3,
                        )
                    }
                }
            }
        }
    }
}
