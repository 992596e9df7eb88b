package com.pelberio.mika.teach

import com.pelberio.mika.core.teach.TeachSession

/**
 * What the page renders.
 * [hint] carries ONLY static localized guidance/errors. It must NEVER hold recorded content.
 */
data class TeachUi(
    val session: TeachSession? = null,
    val notice: TeachNotice? = null,
    val hint: String? = null,
)
