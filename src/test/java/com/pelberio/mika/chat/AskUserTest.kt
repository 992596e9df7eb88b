package com.pelberio.mika.chat

import com.pelberio.mika.ui.ComposerMode
import com.pelberio.mika.ui.ExchangeStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AskUserTest {
    /** ask_user puts the chat in answer mode; the text sent then goes to the run as the answer. */
    @Test
    fun questionIsAnsweredFromTheComposer() = Rig().use { rig ->
        rig.send("""Paint it. ask_user {"question":"Which color?","options":["Blue","Red"]}""")
        val asked = rig.status<ExchangeStatus.NeedsInput>()
        assertEquals("Which color?", asked.prompt)
        assertEquals(listOf("Blue", "Red"), asked.options)
        assertEquals(ComposerMode.Answer, rig.chat.ui.value.composer)
        rig.send("Blue")
        val done = rig.status<ExchangeStatus.Done>()
        assertEquals("Answer: The user answered: Blue", done.answer)
    }
}
