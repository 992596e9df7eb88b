/*
 * Who created a plan: the user in the plan editor, the model through schedule_task, or an
 * external program.
 */
package com.pelberio.mika.core.trigger

import kotlinx.serialization.Serializable

@Serializable
enum class TriggerSource {
    User,
    Model,
    External,
}
