package com.pelberio.mika.settings

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.pelberio.mika.R
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.i18n.tr
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The language page: a chosen language is kept, shown on the settings list and used by the UI texts. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val rig by lazy { StartRig(rule) }

    private fun selected(label: String) = rule.onNode(hasText(label) and isSelectable()).assertIsSelected()

    @Test
    fun chosenLanguageIsKeptAndTheTextsFollowIt() {
        rig.pairedBefore()
        val activity = rig.start()
        rig.tap("Settings")
        rig.tap("Language and appearance")
        selected("System default")
        rig.tap("简体中文")
        assertEquals(AppLanguage.SimplifiedChinese, AppLanguage.current(rig.app))
        assertEquals("zh-Hans", AppLanguage.resources(rig.app).configuration.locales[0].toLanguageTag())
        assertEquals(tr(R.string.app_name), AppLanguage.resources(rig.app).getString(R.string.app_name))

        // Android recreates the activity for a new app language; the page comes back with the choice.
        activity.recreate()
        rig.waitForText("简体中文")
        selected("简体中文")
        rig.tap("Back")
        assertTrue(rig.shows("简体中文"))

        rig.tap("Language and appearance")
        rig.tap("System default")
        assertEquals(AppLanguage.System, AppLanguage.current(rig.app))
        assertSame(rig.app.resources, AppLanguage.resources(rig.app))
    }
}
