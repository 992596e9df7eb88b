/*
 * The pure reducer behind a teach session. reduce turns one observation into a new step (or
 * merges it into the last one when it repeats it), ignoring events from Mika itself and anything
 * outside Recording; after MAX_STEPS steps the session is only marked truncated. remove and
 * annotate edit steps during review, and redactStored strips secrets from a session read back
 * from disk. Every function returns the same instance when nothing changes.
 */
package com.pelberio.mika.core.teach

import com.pelberio.mika.core.memory.SensitiveFilter

object TeachTrace {
    const val MAX_STEPS = 30
    private const val MAX_NOTE = 200

    fun reduce(session: TeachSession, event: TeachObservation, ownPackage: String): TeachSession {
        if (session.phase != TeachPhase.Recording) return session
        if (event.pkg == null || event.pkg == ownPackage) return session
        val last = session.steps.lastOrNull()
        val window = if (event.kind == TeachKind.Window) event.activity ?: event.cls
        else last?.takeIf { it.packageName == event.pkg }?.window
        // Typed text is never kept; other kinds may name their target by its text.
        val label = when {
            event.isPassword -> null
            event.kind == TeachKind.Text -> event.contentDesc ?: shortId(event.resId)
            else -> event.contentDesc ?: event.text ?: shortId(event.resId)
        }?.let(::plain)?.takeIf { it.isNotEmpty() }
        val secret = event.isPassword || listOfNotNull(label, window).any { SensitiveFilter.hit(it) != null }
        val target = label.takeUnless { secret }
        val shownWindow = window?.takeUnless { SensitiveFilter.hit(it) != null }
        val insufficient = target == null && shownWindow == null
        val step = TeachStep(
            id = (last?.id ?: 0) + 1,
            kind = event.kind,
            packageName = event.pkg,
            window = shownWindow,
            target = target,
            insufficient = insufficient,
            sensitiveOmitted = secret,
            needsClarification = insufficient || secret,
        )
        // Repeats (typing into the same field, scrolling the same list, the same window again)
        // collapse into the step already recorded.
        if (last != null && last.kind == step.kind && last.packageName == step.packageName &&
            last.window == step.window && last.target == step.target &&
            step.kind != TeachKind.Click && step.kind != TeachKind.LongClick
        ) return session
        if (session.steps.size >= MAX_STEPS) {
            return if (session.truncated) session else session.copy(truncated = true)
        }
        return session.copy(steps = session.steps + step, updatedAt = event.time)
    }

    fun remove(session: TeachSession, stepId: Int): TeachSession =
        if (session.step(stepId) == null) session
        else session.copy(steps = session.steps.filterNot { it.id == stepId })

    /** Sets the user's correction and explanation of a step; blank text clears the field. */
    fun annotate(session: TeachSession, stepId: Int, correction: String?, explanation: String?): TeachEdit {
        if (session.step(stepId) == null) return TeachEdit.Missing
        val fix = correction?.let(::plain)?.take(MAX_NOTE)?.takeIf { it.isNotEmpty() }
        val why = explanation?.let(::plain)?.take(MAX_NOTE)?.takeIf { it.isNotEmpty() }
        if (listOfNotNull(fix, why).any { SensitiveFilter.hit(it) != null }) return TeachEdit.Secret
        return TeachEdit.Ok(session.copy(steps = session.steps.map {
            if (it.id == stepId) it.copy(correction = fix, explanation = why) else it
        }))
    }

    /** [session] with any stored text that now reads as a secret removed. */
    fun redactStored(session: TeachSession): TeachSession {
        fun clean(s: String?) = s?.takeIf { SensitiveFilter.hit(it) == null }
        val steps = session.steps.map { s ->
            val r = s.copy(
                window = clean(s.window),
                target = clean(s.target),
                correction = clean(s.correction),
                explanation = clean(s.explanation),
            )
            if (r == s) s else r.copy(
                sensitiveOmitted = true,
                insufficient = r.target == null && r.window == null,
                needsClarification = true,
            )
        }
        return if (steps == session.steps) session else session.copy(steps = steps)
    }

    /** "com.a:id/send_button" gives "send_button". */
    private fun shortId(resId: String?): String? = resId?.substringAfterLast('/')
}
