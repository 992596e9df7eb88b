package com.pelberio.mika.settings

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.StartRig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import com.pelberio.mika.ui.mainThreadComposeRule

/** The language page: a chosen language is kept, shown on the settings list and used by the UI texts. */
@RunWith(RobolectricTestRunner::class)
class LanguageTest {
    @get:Rule val rule = mainThreadComposeRule()
    private val rig by lazy { StartRig(rule) }

    private fun selected(label: String) = rule.onNode(hasText(label) and isSelectable()).assertIsSelected()

    @Test
    fun chosenLanguageIsKeptAndTheTextsFollowIt() {
        rig.pairedBefore()
        val activity = rig.start()
        rig.tap("Settings")
        rig.tap("Language and appearance")
        selected("System default")
        // Android applies the app language to the configuration and recreates the activity; the
        // page comes back with the choice.
        fun choose(label: String, qualifiers: String, shown: String = label) {
            rig.tap(label)
            RuntimeEnvironment.setQualifiers(qualifiers)
            activity.recreate()
            rig.waitForText(shown)
            selected(shown)
        }
        choose("日本語", "+ja")
        assertTrue(rig.shows("言語と表示") && rig.shows("システムのデフォルト"))
        choose("简体中文", "+b+zh+Hans")
        assertEquals(AppLanguage.SimplifiedChinese, AppLanguage.current(rig.app))
        assertEquals("zh-Hans", AppLanguage.resources(rig.app).configuration.locales[0].toLanguageTag())
        assertTrue(rig.shows("语言和外观") && rig.shows("系统默认"))
        rig.tap("返回")
        assertTrue(rig.shows("简体中文"))

        // Arabic is written right to left: the settings rows are mirrored, the value left of the title.
        rig.tap("语言和外观")
        choose("العربية", "+ar-ldrtl")
        rig.tap("رجوع")
        fun left(text: String) = rule.onNode(hasText(text), useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.left
        assertTrue(left("العربية") < left("اللغة والمظهر"))
        rig.tap("اللغة والمظهر")
        choose("لغة النظام الافتراضية", "+en-rUS-ldltr", "System default")
        assertEquals(AppLanguage.System, AppLanguage.current(rig.app))
        assertSame(rig.app.resources, AppLanguage.resources(rig.app))
        assertTrue(rig.shows("Language and appearance") && rig.shows("System default"))
    }
}
