/*
 * Drives the floating card: whether it is expanded, which conversation it follows, its idle chat,
 * and screen captures taken with the card hidden. captureScreen needs the accessibility service
 * and both overlay windows set. It closes the input, gets share permission for each source app,
 * captures while the card is hidden, then checks the sources again before returning. The capturing
 * flag is shared by previewScreen and captureForCard so taps during a capture are dropped. startIn
 * hands text to TaskService and moves the card to that conversation.
 */
package com.pelberio.mika.capsule

import android.content.Context
import com.pelberio.mika.MikaApp
import com.pelberio.mika.cap.phone.a11y.MainScreenCapture
import com.pelberio.mika.cap.phone.a11y.OverlayWindow
import com.pelberio.mika.cap.phone.a11y.ScreenAccessibility
import com.pelberio.mika.cap.phone.a11y.requestScreenShare
import com.pelberio.mika.confirm.ConfirmationNotifier
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.task.TaskService
import com.pelberio.mika.ui.ScreenCopy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/** the card's brain: its expanded state, the idle chat and screen captures */
class CapsuleController(
  private val context: Context,
  private val scope: CoroutineScope,
) {
  /**
   * the window hidden around a capture; captureScreen returns null while it is unset
   */
  private var window: OverlayWindow? = null
  /** guards one capture at a time; a tap while capturing is ignored */
  private var capturing = false

  var expanded: Boolean = false
    private set

  /** the conversation the card follows */
  private var follow: String? = null

  /** the idle card's conversation, loaded before the card opens */
  var idle: CardView.Chat? = null

  /** the ime's top edge, or null when it is hidden */
  var imeTop: Int? = null

  /** the accessibility service the card is shown on; captures skip without it */
  private var windowOn: ScreenAccessibility? = null
  /**
   * passed to captureFrom; captureScreen returns null while it is unset
   */
  private var cardWindow: OverlayWindow? = null

  internal fun previewScreen() {
    // no view means nothing to preview, and a running capture wins over a preview
    val v = view ?: return
    if (capturing) return
    scope.launch { showPreview(v, this@CapsuleController) }
  }

  /** capture the screen and attach it to the input sheet if the card is still expanded. fire-and-forget: a failed capture puts nothing up */
  internal fun captureForCard() {
    if (capturing) return
    scope.launch {
      val shot = captureScreen() ?: return@launch
      // the thumbnail is built off the main thread
      val thumb = withContext(Dispatchers.Default) { makeThumb(shot) }
      // expanded is checked after the suspend points because the card may have collapsed
      // meanwhile; the new pending screen replaces any earlier one
      if (expanded) inputUi = inputUi.copy(pending = PendingScreen(shot, thumb))
    }
  }

  /**
   * capture the foreground screen with the card hidden, asking to share any
   * source app that isn't allowed yet. null when there is no overlay, a source
   * can't be shared, or the sources changed during the capture.
   */
  internal suspend fun captureScreen(): CapturedScreen? {
    // hides the card around a capture so it is not read as ours
    suspend fun <T> OverlayWindow.hidden(block: suspend () -> T): T =
      if (height > 0) hiddenWhile(block) else block()

    // these early returns come before capturing is set, so they leave the flag untouched
    val overlay = windowOn ?: return null
    val window = window ?: return null
    val cardWindow = cardWindow ?: return null
    // set before the try so the finally clears it on every return and on exceptions
    capturing = true
    try {
      // close the input and give the ime up to 700ms to go down first
      if (inputUi.open) {
        closeInput()
        // polls every 30ms; after 700ms the capture goes ahead even if the ime is still up
        withTimeoutOrNull(700) { while (imeTop != null) delay(30) }
      }

      val appAccess = (context.applicationContext as MikaApp).appAccess
      val sources = MainScreenCapture.sourcePackages(overlay) ?: return null
      // our own package among the sources would put the card in the shot, so the capture is
      // refused
      if (sources.contains(context.packageName)) return null
      if (!appAccess.current().available) return null

      // each source not yet shareable is asked for, and one refusal ends the capture; with sources
      // a and b where only a is allowed, refusing b returns null
      for (source in sources) {
        if (appAccess.current().canShare(source)) continue
        val ok = requestScreenShare(overlay, appAccess, source, appLabel(source))
        if (!ok) return null
      }
      val capture = window.hidden { captureFrom(cardWindow, overlay, sources, appAccess) }
        ?: return null
      val shot = capture.first
      val read = capture.second

      // the shot is thrown away if the sources changed or lost permission during the capture; only
      // an Ok shot holds a bitmap to recycle
      if (MainScreenCapture.sourcePackages(overlay) != sources ||
        sources.any { !appAccess.current().canShare(it) }
      ) {
        (shot as? ScreenAccessibility.MainShot.Ok)?.bitmap?.recycle()
        return null
      }
      // flash and wake run only after a capture passes the recheck
      flash++
      wake()

      val area = overlay.overlays().area()
      val built =
        MainScreenCapture.build(overlay, shot, read, area.insetTop, area.insetBottom) {
          ConfirmationNotifier.appLabel(context, it)
        }
      // a source may have changed or lost its share permission during the build
      if (sources.any { !appAccess.current().canShare(it) } ||
        MainScreenCapture.sourcePackages(overlay) != sources
      ) {
        return null
      }
      // any result other than Captured, or one without a shot, gives null
      val res = built as? MainScreenCapture.Result.Captured ?: return null
      val shotImg = res.shot ?: return null
      return CapturedScreen(shotImg.jpeg, shotImg.screen, sources)
    } finally {
      capturing = false
    }
  }

  /** start a task in a conversation and have the card follow it. the idle card
   *  moves to that conversation, keeping its title if it was already there and
   *  otherwise titled from the text. */
  private fun startIn(conversationId: String, text: String) {
    TaskService.start(context, text, conversationId)
    follow = conversationId
    // only an idle card that already exists is moved; a null idle stays null
    idle = idle?.let {
      CardView.Chat(
        conversationId,
        title = if (it.target == conversationId) it.title else ScreenCopy.plain(text),
      )
    }
  }

  /** makes way for teaching: collapses the card if it is expanded */
  fun yieldToTeaching() {
    if (expanded) collapse()
  }

  private fun openIdle() {
    scope.launch {
      // the idle chat is loaded before open so the card shows it when it appears
      idle = loadIdle()
      open()
      refresh()
    }
  }
}
