/*
 * Decides whether a skill was learned from a demonstration and supplies the caveat texts shown
 * with such skills. A skill counts as demonstrated through its source field or its markdown front
 * matter, and its learned-from key yields the session id that retiresTrace compares.
 */
package com.pelberio.mika.core.teach

import com.pelberio.mika.core.knowledge.FrontMatter
import com.pelberio.mika.core.skills.PersonalSkill

/**
 * Constants and checks for skills learned from a demonstration.
 */
object TeachSkill {

    /** `learned-from` prefix of skills taken from a demonstration session. */
    const val PREFIX = "teach:"

    /** `source` value that marks a demonstrated skill. */
    const val SOURCE = "demonstrated"

    /** Caveat telling how far a demonstrated skill may be trusted. */
    const val USE_NOTE =
        "[Demonstrated, not trial-run. Mika has not successfully replayed this. Apply it only when " +
            "the current screen matches the entrance and preconditions written below. If they do " +
            "not match, stop using this skill and explore or ask. An entrance that was not used in " +
            "the demonstration is not evidence that it does not exist.]"

    /**
     * Chinese caveat saying the skill has not yet been trial-run successfully.
     */
    const val NOT_TRIAL_RUN = "Mika 还没有试跑成功。"

    /** Short form of [USE_NOTE] for index lines. */
    const val INDEX_NOTE = "[demonstrated, not trial-run; stop if the screen does not match] "

    const val NOT_ABSENT =
        "这次示范没走到的入口，不能据此认为那个入口不存在。"

    const val STOP_IF_UNMATCHED =
        "当前界面看不出上面写的入口或前置条件时，停止套用这份技能，改用平常的查看和询问。"

    /**
     * Session ids must be exactly 32 lowercase hex characters, because matches requires the whole
     * string to fit.
     */
    val ID = Regex("[a-f0-9]{32}")

    /** The session id in [learnedFrom], or null when it is not a demonstration key. */
    fun sessionId(learnedFrom: String?): String? =
        learnedFrom?.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.takeIf(ID::matches)

    /**
     * The skill's own source field is checked first, and the markdown front matter is parsed only
     * when that field does not match.
     */
    fun isDemonstrated(skill: PersonalSkill): Boolean {
        if (skill.source == SOURCE) return true
        val fm = FrontMatter.parse(skill.markdown).first
        return fm["source"] == SOURCE
    }

    /** Whether [skill] is a demonstrated skill learned from the session [traceId]. */
    fun retiresTrace(skill: PersonalSkill, traceId: String): Boolean = isDemonstrated(skill) &&
        sessionId(skill.learnedFrom) == traceId
}
