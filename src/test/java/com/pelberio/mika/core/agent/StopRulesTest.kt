/*
 * Checks how StopRules maps an ending to TaskState.Failed and its FailKind. A tool failure beats a
 * stopping guard verdict; otherwise a guard stop fails with its code in the reason, and no verdict
 * means the run goes on. Step limits, each closeout and model errors each map to their own kind.
 */
package com.pelberio.mika.core.agent

import com.pelberio.mika.core.guard.GuardVerdict
import com.pelberio.mika.core.model.ModelError
import com.pelberio.mika.core.tool.Outcome
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class StopRulesTest {
    /**
     * A non-failing outcome, used where only the guard verdict or the step count should decide.
     */
    private val peek = Outcome.UserPeek("looked", null, "check")

    @Test
    fun toolFailureWinsOverGuardAndGuardStopsOtherwise() {
        val stop = GuardVerdict("no_progress", stop = true)
        assertEquals(FailKind.GaveUp, (StopRules.afterAction(Outcome.Failure("boom"), stop) as TaskState.Failed).kind)
        val guarded = StopRules.afterAction(peek, stop) as TaskState.Failed
        assertEquals(FailKind.Guard, guarded.kind)
        assertTrue(guarded.reason.contains("(no_progress)"))
        // null means the run carries on.
        assertNull(StopRules.afterAction(peek, null))
    }

    @Test
    fun treeBlindOnlyForJsonTrue() {
        // treeBlind adds its extra wording only as a JSON boolean true; the string "true" in the
        // next line does not.
        val blind = StopRules.guard(GuardVerdict("no_progress", true, JsonObject(mapOf("treeBlind" to JsonPrimitive(true)))))
        val text = StopRules.guard(GuardVerdict("no_progress", true, JsonObject(mapOf("treeBlind" to JsonPrimitive("true")))))
        assertTrue(blind.reason.contains("控件树"))
        assertTrue(!text.reason.contains("控件树"))
    }

    @Test
    fun endingsMapToTheirKinds() {
        assertEquals(FailKind.StepLimit, (StopRules.afterFinalTurn(peek, 30) as TaskState.Failed).kind)
        assertEquals(FailKind.StepLimit, StopRules.closeoutFailed(Closeout.StepLimit, 30).kind)
        assertEquals(FailKind.Model, StopRules.closeoutFailed(Closeout.Completed, 30).kind)
        assertEquals(FailKind.Guard, StopRules.closeoutFailed(Closeout.NoNewData, 30).kind)
        assertEquals(FailKind.TokenLimit, StopRules.modelFailed(ModelError.TaskBudgetExceeded(1000)).kind)
        assertEquals(FailKind.Model, StopRules.modelFailed(IllegalStateException("x")).kind)
    }
}
