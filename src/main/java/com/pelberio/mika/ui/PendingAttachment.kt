package com.pelberio.mika.ui

/**
 * 输入框待发送的附件。
 *
 * 工作区文件另由 [workspaceConversationId] + [workspacePath] 标记来源，一般文件两者为空。
 */
data class PendingAttachment(
    val uri: String,
    val name: String,
    val size: Long,
    val photo: Boolean = AttachmentMessage.isPhoto(name),
    val workspaceConversationId: String? = null,
    val workspacePath: String? = null,
)
