/*
 * Builds a pending personal skill from one recorded demonstration session. draft either asks a
 * chat model for the skill markdown, using the prompt from request, or falls back to assemble,
 * which writes a fixed front-matter block and five sections straight from the steps. Both paths
 * pass through ensureCaveats, so three fixed caveat lines are present. acceptsModel screens model
 * text, and SkillDrafter.validate checks every candidate. The accepted markdown then gets a fresh
 * demo- name and source/learned_from fields, and is validated once more before it is wrapped in a
 * PersonalSkill.
 */
package com.pelberio.mika.core.teach

import com.pelberio.mika.core.memory.SensitiveFilter
import com.pelberio.mika.core.model.Author
import com.pelberio.mika.core.model.ChatModel
import com.pelberio.mika.core.model.Message
import com.pelberio.mika.core.model.Part
import com.pelberio.mika.core.model.Role
import com.pelberio.mika.core.prompt.Prompts
import com.pelberio.mika.core.skills.PersonalSkill
import com.pelberio.mika.core.skills.PersonalSkills
import com.pelberio.mika.core.skills.SkillDrafter
import com.pelberio.mika.core.skills.SkillStatus
import java.util.concurrent.CancellationException

/**
 * 把一次示范变成待确认的技能草稿。
 */
object TeachDraft {
    /** 喂给模型的请求：目标、逐条步骤和几条约束。 */
    fun request(session: TeachSession): String =
        buildString {
            append("目标:").append(plain(session.goal)).append('\n')
            append("下面每一步都来自同一次人工示范。")
            append("来源只有观察到的、你改成的、你说明的。没有写到的入口不能推断成不存在。\n")
            append("输入的文字没有保存。不要编造坐标、密码、验证码或支付内容。\n")
            // When steps were cut off, the note reports how many were kept, taken from steps.size.
            // For example, 30 kept steps yield "前 30 步".
            if (session.truncated) {
                append("步骤较多，只保留了前 ${session.steps.size} 步。\n")
            }
            session.steps.forEachIndexed { i, step ->
                append("${i + 1}. ").append(step.teachLine()).append('\n')
            }
            // This line is added only when no step has needsClarification set.
            if (session.steps.none { it.needsClarification }) {
                append("没有需要用户另作说明的步骤。").append('\n')
            }
        }

    /**
     * 本机按步骤组装技能 markdown：前置字段加五个小节。
     *
     * 来源按行标注：观察到的、你说明的。
     */
    fun assemble(
        session: TeachSession,
        name: String,
    ): String {
        // Null package names are dropped and duplicates removed, keeping first-seen order.
        val packages = session.steps.mapNotNull { it.packageName }.distinct()
        // Only the first 8 distinct packages go into the apps list, each in double quotes. For
        // example, a and b give "a", "b", which becomes apps: ["a", "b"].
        val apps = packages.take(8).joinToString(", ") { "\"$it\"" }
        val explained = session.steps.mapNotNull { it.explanation }

        val body =
            buildString {
                append("## 入口").append('\n')
                append("适用：").append(plain(session.goal)).append('\n')
                // The entry hint prefers the first Window-kind step and otherwise falls back to
                // the first step of any kind. It is skipped only when there are no steps.
                val first = session.steps.firstOrNull { it.kind == TeachKind.Window } ?: session.steps.firstOrNull()
                if (first != null) {
                    append("[观察到] 这次从 ").append(first.packageName ?: "").append(' ').append(first.window ?: "")
                        .append(" 一带开始。")
                    append("只把这次真正出现过的界面当前置条件。").append('\n')
                }
                // Each non-null explanation gets its own line, in step order.
                explained.forEach { append("[你说明的] ").append(it).append('\n') }
                append("来源只分三种：观察到的、你说明的、以及标明为推测的。")
                append("这份额由本机按步骤整理，没有另作推测。").append('\n')

                append("## 步骤").append('\n')
                if (session.steps.isEmpty()) append("（没有留下可看的步骤）").append('\n')
                session.steps.forEachIndexed { i, step ->
                    append("${i + 1}. ").append(step.teachLine()).append('\n')
                }
                append("这些是入口线索和操作策略，不是坐标宏。").append('\n')
                append("这次示范没走到的入口，不能据此认为那个入口不存在。").append('\n')

                append("## 容易出错的地方").append('\n')
                // Steps flagged insufficient are only counted here, not listed.
                val thin = session.steps.filter { it.insufficient }
                if (thin.isEmpty()) {
                    append("这次留下的步骤都有界面名字或窗口。").append('\n')
                } else {
                    append("有 ").append(thin.size).append(" 步信息不足，不能改写成点击某个坐标。").append('\n')
                }
                if (session.truncated) append("后面的操作没有逐条留下。").append('\n')
                append("这次示范没走到的入口，不能据此认为那个入口不存在。").append('\n')

                append("## 怎样算办成(核实证据)").append('\n')
                // The end state comes from the last step, and the block is omitted when the step
                // list is empty.
                session.steps.lastOrNull()?.let { last ->
                    append("[观察到] 示范结束时停在 ").append(last.packageName ?: "")
                        .append(' ').append(last.window ?: "").append("。")
                        .append('\n')
                }
                append("Mika 还没有试跑成功。").append('\n')

                append("## 什么时候停下交给用户").append('\n')
                append("当前界面看不出上面写的入口或前置条件时，停止套用这份技能，改用平常的查看和询问。")
                    .append('\n')
                append("涉及付款、发送或下单时停下来交给用户。").append('\n')
            }

        val head =
            buildString {
                append("---").append('\n')
                append("name: ").append(name).append('\n')
                // A blank goal falls back to fixed text, and the result is cut to 24 characters
                // for display and 80 for description before yaml is applied.
                append("display: ").append(yaml(session.goal.ifBlank { "示范" }.take(24))).append('\n')
                append(
                    "description: ",
                ).append(yaml(session.goal.ifBlank { "从一次人工示范记下的入口和做法" }.take(80)))
                    .append('\n')
                append(
                    "apps: [",
                ).append(
                    apps,
                ).append("]",
                ).append('\n')
                append("aliases: []").append('\n')
                append("source: demonstrated").append('\n')
                append("learned_from: teach:").append(session.id).append('\n')
                append("---").append('\n')
            }
        // Body is trimmed before it is joined. Head already ends with a newline, so the body
        // starts on the line after the closing ---.
        return ensureCaveats(head + body.trim())
    }

    /** 缺哪条提醒就补一行，不重写已有的步骤。 */
    fun ensureCaveats(md: String): String {
        var s = md
        // Each caveat is detected by its exact text. Calling ensureCaveats twice therefore adds
        // nothing the second time.
        if (!s.contains("这次示范没走到的入口，不能据此认为那个入口不存在。")) {
            s = insertBefore(s, "怎样算办成", "这次示范没走到的入口，不能据此认为那个入口不存在。")
        }
        if (!s.contains("Mika 还没有试跑成功。")) {
            s = insertBefore(s, "什么时候停下交给用户", "Mika 还没有试跑成功。")
        }
        if (!s.contains("当前界面看不出上面写的入口或前置条件时，停止套用这份技能，改用平常的查看和询问。")) {
            // The stop caveat has no heading to anchor on, so it is appended after trailing
            // whitespace is removed.
            s = s.trimEnd() + "\n当前界面看不出上面写的入口或前置条件时，停止套用这份技能，改用平常的查看和询问。"
        }
        return s
    }

    /**
     * 模型正文验收：要标出观察到的来源；提到试跑成功时须写明还没有试跑成功；不能命中敏感词。
     */
    fun acceptsModel(md: String): Boolean {
        // The second test covers the first, so any occurrence of 观察到, bracketed or not, passes.
        if ("[观察到]" !in md && "观察到" !in md) return false
        // Mentioning 试跑成功 is allowed only when the exact not-yet-run sentence is also present.
        // ensureCaveats adds that sentence before this check runs.
        if ("试跑成功" in md && "Mika 还没有试跑成功。" !in md) return false
        return SensitiveFilter.hit(md) == null
    }

    /** 起草。模型回复不合格就回落组装稿，再验。 */
    suspend fun draft(
        session: TeachSession,
        model: ChatModel?,
        knownToolNames: Set<String>,
        scriptToolName: String,
        bundledScripts: Set<String>,
        nameTaken: (String) -> Boolean,
        now: Long,
    ): PersonalSkill? {
        // No skill is produced for an empty session or when teachGoalAccepted rejects the goal.
        if (session.steps.isEmpty() || !teachGoalAccepted(session.goal)) return null
        // Each step short-circuits to null. This happens with no model, or when the reply fails or
        // is blank. The reply then has its fence stripped, loses its updates field and gets the
        // caveats added. It is kept only if acceptsModel and validate both pass.
        val authored =
            model?.let { ask(it, session) }?.let {
                PersonalSkills.withoutField(SkillDrafter.stripFence(it), "updates")
            }?.let { ensureCaveats(it) }
                ?.takeIf { acceptsModel(it) && SkillDrafter.validate(it, knownToolNames, scriptToolName, bundledScripts) == null }
        // The name given to assemble here is replaced later through withName with the fresh name.
        val candidate = authored ?: assemble(session, "placeholder")
        val md =
            if (SkillDrafter.validate(candidate, knownToolNames, scriptToolName, bundledScripts) == null) {
                candidate
            } else if (authored != null) {
                // 模型稿未过检时回落组装稿。
                assemble(session, "placeholder").takeIf {
                    SkillDrafter.validate(it, knownToolNames, scriptToolName, bundledScripts) == null
                } ?: return null
            } else {
                return null
            }
        // The name is based on the session id, so repeated drafts of one session collide and fall
        // through to numbered suffixes.
        val name = freshName(session.id, nameTaken)
        // source and learned_from are set on whichever markdown won, so model text cannot change
        // them.
        val finalMd =
            PersonalSkills.withField(PersonalSkills.withName(md, name), "source", "demonstrated")
                .let { PersonalSkills.withField(it, "learned_from", "teach:${session.id}") }
        // Renaming and field edits can change the text, so the final form is validated again.
        if (SkillDrafter.validate(finalMd, knownToolNames, scriptToolName, bundledScripts) != null) return null
        return PersonalSkill(
            name,
            finalMd,
            SkillStatus.pending,
            "teach:${session.id}",
            null,
            now,
            emptyList(),
            source = "demonstrated",
        )
    }

    /** 一次模型调用。失败或回复为空都返回 `null`，取消照常抛出。 */
    private suspend fun ask(model: ChatModel, session: TeachSession): String? {
        val text =
            try {
                model.complete(
                    Prompts.role("teach_skill"),
                    listOf(Message(Role.User, listOf(Part.Text(request(session))), Author.Mika)),
                    emptyList(),
                ).parts.filterIsInstance<Part.Text>().joinToString("") { it.text }
            } catch (e: Exception) {
                // Coroutine cancellation is rethrown so callers still get cancelled. Any other
                // exception yields null and sends draft to the assembled fallback.
                if (e is CancellationException) throw e
                return null
            }
        // Text parts are concatenated without a separator, and a whitespace-only reply counts as
        // no reply.
        return text.trim().takeIf { it.isNotEmpty() }
    }

    private fun freshName(
        id: String,
        taken: (String) -> Boolean,
    ): String {
        // For example, id "ab12cd34ef" gives base "demo-ab12cd34". If that is taken,
        // demo-ab12cd34-2 through demo-ab12cd34-49 are tried in order.
        val base = "demo-" + id.take(8)
        if (!taken(base)) return base
        for (n in 2..49) {
            val name = "$base-$n"
            if (!taken(name)) return name
        }
        // Once suffixes 2 through 49 are all reported taken, -50 is returned without calling
        // taken.
        return base + "-50"
    }

    /** 插在指定小节标题行之前。缺节时只在末尾补行，不碰正文。 */
    private fun insertBefore(
        md: String,
        headingPrefix: String,
        line: String,
    ): String {
        // CRLF is normalized so that splitting yields clean lines, and the joined result uses LF
        // only.
        val lines = md.replace("\r\n", "\n").split('\n').toMutableList()
        // Leading indentation is ignored, and the heading matches with or without a space after
        // ##. Only the first match is used, and the line is inserted directly above it.
        val at = lines.indexOfFirst { it.trimStart().startsWith("## $headingPrefix") || it.trimStart().startsWith("##$headingPrefix") }
        // With no matching heading, the original text is returned unsplit with the line appended,
        // so its line endings stay as they were.
        if (at < 0) return md.trimEnd() + "\n" + line
        lines.add(at, line)
        return lines.joinToString("\n")
    }
}
