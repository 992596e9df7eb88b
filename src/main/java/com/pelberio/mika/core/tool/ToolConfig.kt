/*
 * What the tools of one run share at run time besides the capability ports: model and vision
 * settings, the memory, profile and skill stores, the run's spec and conversation, and the hooks
 * for plans, child runs, user screens, self-operation and workspace screenshots. Every field
 * defaults to off or absent. The workspace screenshot hook is passed as takeScreenshot and read
 * as saveScreenshot.
 */
package com.pelberio.mika.core.tool

import com.pelberio.mika.core.child.ChildRunHost
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.memory.MemoryStore
import com.pelberio.mika.core.memory.ProfileStore
import com.pelberio.mika.core.memory.TaskMemoryStore
import com.pelberio.mika.core.memory.UserUtterances
import com.pelberio.mika.core.record.RunRecords
import com.pelberio.mika.core.run.RunSpec
import com.pelberio.mika.core.search.WebSearch
import com.pelberio.mika.core.self.SelfPort
import com.pelberio.mika.core.settings.SelfConfig
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.trigger.ScheduleAdmin
import com.pelberio.mika.core.trigger.Scheduled
import com.pelberio.mika.core.trigger.TriggerDefinition
import com.pelberio.mika.core.userscreen.UserScreenSource
import com.pelberio.mika.core.vision.ImageOps
import com.pelberio.mika.core.vision.VisionService

class ToolConfig(
    val visionEnabled: Boolean = false,
    val skills: GuideCatalog? = null,
    val recordFrames: Boolean = false,
    val vision: VisionService? = null,
    val inlineScreen: Boolean = false,
    val adaptiveVision: Boolean = false,
    val memory: MemoryStore? = null,
    val profile: ProfileStore? = null,
    val utterances: UserUtterances? = null,
    val conversationId: String? = null,
    val imageOps: ImageOps? = null,
    val runSpec: RunSpec? = null,
    val scheduleTrigger: ((TriggerDefinition) -> Scheduled)? = null,
    val scheduleAdmin: ScheduleAdmin? = null,
    val childHost: ChildRunHost? = null,
    val userScreens: UserScreenSource? = null,
    val personalSkills: PersonalSkills? = null,
    val selfConfig: SelfConfig? = null,
    val runRecords: RunRecords? = null,
    val webSearch: WebSearch? = null,
    val self: SelfPort? = null,
    val selfOperate: SelfPort? = null,
    /** Saves a PNG under a workspace path and returns the saved path. */
    takeScreenshot: (suspend (path: String, png: ByteArray) -> String?)? = null,
    val taskMemory: TaskMemoryStore? = null,
) {
    val saveScreenshot: (suspend (path: String, png: ByteArray) -> String?)? = takeScreenshot
}
