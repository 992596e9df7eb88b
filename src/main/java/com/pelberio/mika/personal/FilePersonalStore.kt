/*
 * Keeps the personal-mode state in one JSON file and publishes it as a StateFlow. The constructor
 * reads the file once, or falls back to an empty state or a one-message recovery state. After
 * that, update is the only writer: it applies a change to the current value, writes the result
 * atomically, and only then publishes it.
 */
package com.pelberio.mika.personal

import android.util.AtomicFile
import com.pelberio.mika.core.personal.PersonalMessage
import com.pelberio.mika.core.personal.PersonalState
import com.pelberio.mika.core.personal.PersonalStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID

/**
 * 私人模式的持久存储 —— 全部内容落在这一份 JSON 文件里。atomic 写保证崩溃不留写一半的 JSON；
 * 解析失败一律走"备份原文件 + 给出一条兜底消息"：不能因为历史消息格式解不出来而丢用户的消息。
 */
class FilePersonalStore(file: File) : PersonalStore {

    private val atomic = AtomicFile(file)
    /**
     * ignoreUnknownKeys lets stored JSON with extra fields still decode, and encodeDefaults writes
     * every field, including ones left at their default.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val _state: MutableStateFlow<PersonalState>

    override val state: StateFlow<PersonalState>

    init {
        // A leftover .bak counts as existing data because AtomicFile.openRead restores the backup
        // over the main file when one is present.
        val initial = if (file.exists() || File(file.path + ".bak").exists()) {
            runCatching { json.decodeFromString<PersonalState>(atomic.openRead().bufferedReader().use { it.readText() }) }
                .getOrElse {
                    // 解析挂了也不能丢盘：把这个解析不了的文件备份到一边，然后用一条兜底消息从一张空盘继续。
                    val broken = File("${file.path}.unreadable-${System.currentTimeMillis()}")
                    // The copy name carries a millisecond timestamp, so repeated failures each
                    // keep their own copy instead of colliding under overwrite = false.
                    file.copyTo(broken, overwrite = false)
                    PersonalState(
                        messages = listOf(
                            PersonalMessage(
                                id = UUID.randomUUID().toString(),
                                role = "assistant",
                                text = "历史记录暂时无法读取，原文件已保留备份。可以继续聊；请保留备份以便恢复。",
                                at = System.currentTimeMillis(),
                                error = true,
                            ),
                        ),
                    )
                }
        } else {
            PersonalState()
        }
        _state = MutableStateFlow(initial)
        state = _state.asStateFlow()
    }

    /**
     * Synchronized keeps each read-change-write-publish sequence whole, so two concurrent updates
     * cannot both start from the same old value.
     */
    @Synchronized
    override fun update(change: (PersonalState) -> PersonalState) {
        val next = change(_state.value)
        if (next == _state.value) return   // 没变化就不落盘
        val out = atomic.startWrite()
        try {
            out.write(json.encodeToString(next).toByteArray())
            atomic.finishWrite(out)
        } catch (e: Exception) {
            atomic.failWrite(out)
            throw e
        }
        _state.value = next
    }
}
