/*
 * Hands a drafted skill to the skill store as a pending draft the user still has to approve.
 */
package com.pelberio.mika.core.teach

import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillStatus

object TeachPublish {
    /** Stores [draft] under [draftId], always as pending. */
    fun toPending(skills: PersonalSkills, draftId: String, draft: PersonalSkill) =
        skills.pend(draftId, draft.copy(status = SkillStatus.pending))
}
