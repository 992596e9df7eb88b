package com.pelberio.mika.ui

/** One reading section: a heading and the blocks under it. */
data class ReadingSection(
    /** This section's Heading block, or null if it has none. */
    val title: MdBlock.Heading?,
    /** The blocks of the section. */
    val blocks: List<MdBlock>,
)
