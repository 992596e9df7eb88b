/*
 * Alibaba Cloud Bailian (DashScope) regions and their realtime recognition WebSocket endpoints; a
 * workspace id selects the workspace's own host in that region.
 */
package com.pelberio.mika.voice

enum class BailianRegion(private val host: String) {
    Beijing("dashscope.aliyuncs.com"),
    Singapore("dashscope-intl.aliyuncs.com");

    /** The inference socket; an empty [workspace] uses the region's shared host. */
    fun endpoint(workspace: String = ""): String =
        "wss://" + (if (workspace.isEmpty()) host else "$workspace.$host") + "/api-ws/v1/inference"
}
