/*
 * Checks that with no helper shell attached, opening the phone's agent side fails at once with
 * PhoneUnavailable and the localized no-helper message instead of waiting. It also checks that the
 * setup flow, fed the live shell status and every device toggle off, stays in its Guide phase on
 * the first step.
 */
package com.pelberio.mika.cap.phone

import androidx.test.core.app.ApplicationProvider
import com.pelberio.mika.MikaApp
import com.pelberio.mika.R
import com.pelberio.mika.cap.phone.a11y.PhoneUnavailable
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupPhase
import com.pelberio.mika.core.shell.SetupStep
import com.pelberio.mika.i18n.tr
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** With no helper device reachable, the phone side reports it instead of hanging, and setup guides. */
@RunWith(RobolectricTestRunner::class)
class PhoneNoDeviceTest {
    private val app = ApplicationProvider.getApplicationContext<MikaApp>()

    @Test
    fun noHelperMeansPhoneUnavailableAndTheGuideStartsAtTheFirstStep() = runTest {
        val phone = app.phone
        // The exception's exact class is compared, so a subclass of PhoneUnavailable would fail
        // the check.
        val e = runCatching { phone.openAgentSide(app.appAccess) }.exceptionOrNull()
        assertEquals(PhoneUnavailable::class.java, e?.javaClass)
        assertEquals(tr(R.string.task_no_phone_helper), e?.message)
        assertNull(phone.hub.shell.value)
        assertNotEquals(BuiltinShellStatus.Running, phone.shellControl.status.value)

        // view works only from the Inputs given here; the shell status comes from the live
        // control, so the guide sees the same not-running shell as the first half.
        val guide = PhoneSetupFlow.view(PhoneSetupFlow.Inputs(
            sdkInt = 35, shell = phone.shellControl.status.value,
            developerOptions = false, usbDebugging = false, wirelessDebugging = false, accessibilityOn = false,
        ))
        assertEquals(SetupPhase.Guide, guide.phase)
        assertEquals(SetupStep.DeveloperOptions, guide.current)
    }
}
