/*
 * Opens a realtime session for a call: a new client connects with a prompt built from the call's
 * settings, direction, task and the owner rules.
 */
package com.pelberio.mika.calls

internal suspend fun openRealtimeSession(
    credentials: VolcRealtimeCredentials,
    work: CallRuntime.Work,
    ownerRules: String
): VolcRealtimeSession {
    val client = VolcRealtimeClient(endpoint = work.config.realtimeEndpoint)
    val config = VolcRealtimeConfig(
        CallPolicy.prompt(work.config.systemPrompt, work.direction, ownerRules, work.task),
        work.config.speaker
    )
    return client.connect(credentials, config)
}
