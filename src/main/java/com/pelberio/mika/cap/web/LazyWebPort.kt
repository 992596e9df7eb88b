/*
 * The web port of a run. It opens the run's WebStack only when a web tool first needs a page, so
 * runs that never touch the web hold no tab. Snapshots mark the page's visible interactive
 * elements with refs (@e1, @e2, ...) through JavaScript; captures draw the WebView into a PNG.
 * Hover and drag are real mouse-hover and touch events on the WebView, key combinations real key
 * events, and dialogs are answered on the tab that holds them. Taps, typing and choosing an option
 * run JavaScript on the element: a click, or a new value with input and change events. Points
 * given as refs are looked up on the page again, so they hit the element where it is now.
 */
package com.pelberio.mika.cap.web

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.webkit.WebView
import com.pelberio.mika.core.cap.web.WebPoint
import com.pelberio.mika.core.cap.web.WebPort
import com.pelberio.mika.core.uistate.ActionResult
import com.pelberio.mika.core.uistate.KeyCombo
import com.pelberio.mika.core.uistate.KeyModifier
import com.pelberio.mika.core.uistate.ScreenPeek
import com.pelberio.mika.core.uistate.UiElement
import com.pelberio.mika.core.uistate.UiSnapshot
import java.io.ByteArrayOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** 按需打开的网页端口。 */
class LazyWebPort(private val openStack: suspend () -> WebStack) : WebPort {
    /**
     * The stack is opened on first need and then kept for every later call of this port.
     */
    @Volatile private var stack: WebStack? = null
    /**
     * Why the last screenshot gave no image; peek reports it and a successful capture clears it.
     */
    @Volatile private var captureError: String? = null

    /**
     * Every call asks the stack for its tab, which may be null; callers turn null into no_tab, no
     * image or an empty snapshot.
     */
    private suspend fun tab(): WebTab? = (stack ?: openStack().also { stack = it }).open()

    /**
     * Unlike tab(), this never opens a stack, so a port no tool has used reports no host.
     */
    override fun host(): String? = stack?.tab?.host

    override fun peek(): ScreenPeek = ScreenPeek(captureError)

    override suspend fun snapshot(): UiSnapshot {
        // Without a tab the snapshot is empty: no host, a 0 by 0 size and no elements.
        val t = tab() ?: return UiSnapshot(null, 0, 0, emptyList())
        val raw = eval(t.webView, SNAPSHOT_JS)
        // A null result is read as "[]"; one malformed entry drops the whole list to empty rather
        // than failing the snapshot.
        val elements = runCatching {
            Json.parseToJsonElement(raw ?: "[]").jsonArray.map {
                val o = it.jsonObject
                UiElement(o.getValue("ref").jsonPrimitive.content, o.getValue("name").jsonPrimitive.content)
            }
        }.getOrDefault(emptyList())
        // WebView must be touched on the main thread, so even its size is read there.
        val (w, h) = withContext(Dispatchers.Main) { t.webView.width to t.webView.height }
        return UiSnapshot(t.host, w, h, elements)
    }

    override suspend fun screenshotPng(): ByteArray? {
        val t = tab() ?: return null.also { captureError = "no_tab" }
        val bmp = withContext(Dispatchers.Main) {
            val v = t.webView
            // A view not laid out yet has zero width or height and cannot back a bitmap.
            if (v.width <= 0 || v.height <= 0) null
            else Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        } ?: return null.also { captureError = "page_not_laid_out" }
        captureError = null
        return ByteArrayOutputStream().use { out ->
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
            // The bitmap is recycled as soon as the PNG bytes are written, since nothing else
            // holds it.
            bmp.recycle()
            out.toByteArray()
        }
    }

    /** A focused password field must not be read or captured. */
    override suspend fun isProtected(): Boolean {
        // Only an already open tab is checked; with no page there is nothing to protect, and no
        // stack is opened just to ask.
        val t = stack?.tab ?: return false
        // evaluateJavascript hands back JSON, so a true result arrives as the text true and
        // anything else counts as not protected.
        return eval(t.webView, "(document.activeElement&&document.activeElement.type==='password')") == "true"
    }

    override suspend fun hover(at: WebPoint): ActionResult {
        val t = tab() ?: return ActionResult.Failed("no_tab")
        val (x, y) = pointOf(t, at) ?: return ActionResult.Failed("element_not_found")
        withContext(Dispatchers.Main) {
            val now = SystemClock.uptimeMillis()
            // A hover move with no button pressed; marking it SOURCE_MOUSE makes it a pointer
            // event rather than a touch.
            val e = MotionEvent.obtain(now, now, MotionEvent.ACTION_HOVER_MOVE, x, y, 0)
            e.source = InputDevice.SOURCE_MOUSE
            t.webView.dispatchGenericMotionEvent(e)
            e.recycle()
        }
        return ActionResult.Done()
    }

    override suspend fun tapAt(x: Int, y: Int): ActionResult {
        val t = tab() ?: return ActionResult.Failed("no_tab")
        // Down and up share one down time, which ties them into a single gesture.
        val down = SystemClock.uptimeMillis()
        touch(t.webView, down, MotionEvent.ACTION_DOWN, x.toFloat(), y.toFloat())
        touch(t.webView, down, MotionEvent.ACTION_UP, x.toFloat(), y.toFloat())
        return ActionResult.Done()
    }

    override suspend fun drag(from: WebPoint, to: WebPoint, steps: Int): ActionResult {
        val t = tab() ?: return ActionResult.Failed("no_tab")
        val (x0, y0) = pointOf(t, from) ?: return ActionResult.Failed("element_not_found")
        val (x1, y1) = pointOf(t, to) ?: return ActionResult.Failed("element_not_found")
        val down = SystemClock.uptimeMillis()
        touch(t.webView, down, MotionEvent.ACTION_DOWN, x0, y0)
        // The path is cut into steps even fractions 16 ms apart: 4 steps from (0,0) to (100,40)
        // move to (25,10), (50,20), (75,30) and (100,40). With steps 0 or less only down and up
        // are sent.
        for (i in 1..steps) {
            delay(16L)
            val f = i.toFloat() / steps
            touch(t.webView, down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * f, y0 + (y1 - y0) * f)
        }
        touch(t.webView, down, MotionEvent.ACTION_UP, x1, y1)
        return ActionResult.Done()
    }

    /**
     * The first option whose trimmed text or value equals the argument is selected, and then input
     * and change are fired.
     */
    override suspend fun choose(ref: String, option: String): ActionResult = onElement(ref, option,
        "if(e.tagName!=='SELECT')return 'not_a_select';" +
            "for(var i=0;i<e.options.length;i++){var p=e.options[i];" +
            "if(p.text.trim()===o||p.value===o){e.selectedIndex=i;$INPUT_EVENTS return 'ok';}}return 'option_not_found';")

    /**
     * The element is scrolled to the center and focused before the click.
     */
    override suspend fun tap(ref: String): ActionResult =
        onElement(ref, "", "e.scrollIntoView({block:'center',inline:'center'});if(e.focus)e.focus();e.click();return 'ok';")

    /**
     * Contenteditable elements get their text replaced; other elements need a value property and
     * must not be a select, and get it through the prototype's value setter when one exists.
     */
    override suspend fun typeText(ref: String?, text: String): ActionResult = onElement(ref, text,
        "if(e.isContentEditable)e.textContent=o;else if(!('value' in e)||e.tagName==='SELECT')return 'not_editable';" +
            "else{e.focus();var d=Object.getOwnPropertyDescriptor(Object.getPrototypeOf(e),'value');if(d&&d.set)d.set.call(e,o);else e.value=o;}" +
            "$INPUT_EVENTS return 'ok';")

    /** Runs [body] with e the element [ref] (the focused one when null) and o [arg]; its 'ok' is Done, else the code it returns. */
    private suspend fun onElement(ref: String?, arg: String, body: String): ActionResult {
        val t = tab() ?: return ActionResult.Failed("no_tab")
        // ref and arg enter the script as JSON string literals; a null ref becomes JS null, so the
        // focused element is used, and a focus resting on body counts as not found.
        val js = "(function(r,o){var e=r?document.querySelector('[data-mika-ref=\"'+r+'\"]'):document.activeElement;" +
            "if(!e||e===document.body)return 'element_not_found';$body})(${JsonPrimitive(ref)},${JsonPrimitive(arg)})"
        // The script's JSON string is unquoted; a null result (the script threw or returned
        // nothing) becomes script_failed, and any other code such as not_a_select becomes the
        // failure reason.
        return when (val r = eval(t.webView, js)?.let(::unquote)) {
            "ok" -> ActionResult.Done()
            null -> ActionResult.Failed("script_failed")
            else -> ActionResult.Failed(r)
        }
    }

    override suspend fun pressCombo(combo: KeyCombo): ActionResult {
        val t = tab() ?: return ActionResult.Failed("no_tab")
        // A key outside androidKey's table is refused before any event is sent.
        val code = androidKey(combo.key.keyCode) ?: return ActionResult.Failed("unsupported_key")
        // Each modifier adds its general and left-side flag: Control plus Shift gives
        // META_CTRL_ON, META_CTRL_LEFT_ON, META_SHIFT_ON and META_SHIFT_LEFT_ON.
        val meta = combo.modifiers.fold(0) { m, k ->
            m or when (k) {
                KeyModifier.Alt -> KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON
                KeyModifier.Control -> KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
                KeyModifier.Meta -> KeyEvent.META_META_ON or KeyEvent.META_META_LEFT_ON
                KeyModifier.Shift -> KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON
            }
        }
        withContext(Dispatchers.Main) {
            val now = SystemClock.uptimeMillis()
            t.webView.dispatchKeyEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0, meta))
            // The up event keeps the down event's time as its down time and takes a fresh event
            // time.
            t.webView.dispatchKeyEvent(KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0, meta))
        }
        return ActionResult.Done()
    }

    override suspend fun answerDialog(accept: Boolean, text: String?): ActionResult {
        // A dialog can only sit on an open tab, so no stack is opened here.
        val t = stack?.tab ?: return ActionResult.Failed("no_dialog")
        val answered = withContext(Dispatchers.Main) { t.answerDialog(accept, text) }
        return if (answered) ActionResult.Done() else ActionResult.Failed("no_dialog")
    }

    /** The view pixel [at] names; a ref is looked up on the page now. */
    private suspend fun pointOf(t: WebTab, at: WebPoint): Pair<Float, Float>? = when (at) {
        is WebPoint.Xy -> at.x.toFloat() to at.y.toFloat()
        is WebPoint.Ref -> {
            // The rect is in CSS pixels and is scaled by devicePixelRatio to view pixels: left
            // 100, width 40 and ratio 2.5 give x (100 + 20) × 2.5 = 300. Scrolling first makes the
            // center match where the element now is.
            val js = "(function(r){var e=document.querySelector('[data-mika-ref=\"'+r+'\"]');if(!e)return null;" +
                "e.scrollIntoView({block:'center',inline:'center'});var b=e.getBoundingClientRect(),d=window.devicePixelRatio;" +
                "return [(b.left+b.width/2)*d,(b.top+b.height/2)*d];})(${JsonPrimitive(at.ref)})"
            // A null or non-array result gives null, which callers report as element_not_found.
            eval(t.webView, js)?.let { r ->
                runCatching { Json.parseToJsonElement(r) as JsonArray }.getOrNull()?.let {
                    it[0].jsonPrimitive.content.toFloat() to it[1].jsonPrimitive.content.toFloat()
                }
            }
        }
    }

    private suspend fun touch(v: WebView, down: Long, action: Int, x: Float, y: Float) = withContext(Dispatchers.Main) {
        // Each event keeps the gesture's down time and takes the current time as its event time.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        e.source = InputDevice.SOURCE_TOUCHSCREEN
        v.dispatchTouchEvent(e)
        e.recycle()
    }

    /** Runs [js] on the page; its JSON result, or null when it gave none. */
    private suspend fun eval(v: WebView, js: String): String? = withContext(Dispatchers.Main) {
        // The isActive check skips resuming a caller that was cancelled while the script ran; a
        // literal null result becomes Kotlin null.
        suspendCancellableCoroutine { cont ->
            v.evaluateJavascript(js) { r -> if (cont.isActive) cont.resume(r?.takeIf { it != "null" }) }
        }
    }

    /**
     * Gives the content of a JSON primitive; arrays, objects and unparsable text give null.
     */
    private fun unquote(json: String): String? =
        runCatching { Json.parseToJsonElement(json).jsonPrimitive.content }.getOrNull()

    private companion object {
        // Both events bubble, so listeners on ancestor elements see the change too.
        const val INPUT_EVENTS = "e.dispatchEvent(new Event('input',{bubbles:true}));e.dispatchEvent(new Event('change',{bubbles:true}));"

        /** Marks the visible interactive elements and lists them as a JSON string. */
        const val SNAPSHOT_JS = "(function(){document.querySelectorAll('[data-mika-ref]').forEach(function(e){e.removeAttribute('data-mika-ref')});" +
            "var out=[],n=0,sel='a[href],button,input,select,textarea,summary,[role=button],[role=link],[role=checkbox]," +
            "[role=tab],[role=menuitem],[onclick],[contenteditable=true]';" +
            "document.querySelectorAll(sel).forEach(function(e){var b=e.getBoundingClientRect();" +
            "if(b.width<1||b.height<1||b.bottom<0||b.right<0||b.top>innerHeight||b.left>innerWidth)return;" +
            "var s=getComputedStyle(e);if(s.visibility==='hidden'||s.display==='none')return;" +
            "var name=(e.getAttribute('aria-label')||(e.type==='password'?'':e.value)||e.innerText||e.placeholder||e.title||e.alt||'')" +
            ".trim().replace(/\\s+/g,' ').slice(0,120);var ref='@e'+(++n);e.setAttribute('data-mika-ref',ref);" +
            "out.push({ref:ref,name:name});});return out;})()"

        /** Android key codes of the CDP (Windows) virtual key codes CdpKeys produces. */
        fun androidKey(vk: Int): Int? = when (vk) {
            in 65..90 -> KeyEvent.KEYCODE_A + (vk - 65)
            in 48..57 -> KeyEvent.KEYCODE_0 + (vk - 48)
            // Letters and digits map by offset: vk 67 gives KEYCODE_A + 2, the C key, and vk 50
            // gives KEYCODE_2. Every other code needs its own entry here; unlisted codes give
            // null.
            13 -> KeyEvent.KEYCODE_ENTER
            9 -> KeyEvent.KEYCODE_TAB
            27 -> KeyEvent.KEYCODE_ESCAPE
            // 8 maps to DEL, Android's backspace, while 46 maps to FORWARD_DEL.
            8 -> KeyEvent.KEYCODE_DEL
            46 -> KeyEvent.KEYCODE_FORWARD_DEL
            32 -> KeyEvent.KEYCODE_SPACE
            38 -> KeyEvent.KEYCODE_DPAD_UP
            40 -> KeyEvent.KEYCODE_DPAD_DOWN
            37 -> KeyEvent.KEYCODE_DPAD_LEFT
            39 -> KeyEvent.KEYCODE_DPAD_RIGHT
            36 -> KeyEvent.KEYCODE_MOVE_HOME
            35 -> KeyEvent.KEYCODE_MOVE_END
            33 -> KeyEvent.KEYCODE_PAGE_UP
            34 -> KeyEvent.KEYCODE_PAGE_DOWN
            else -> null
        }
    }
}
