/*
 * The diagnostics report a user copies or shares from the About page and the phone setup guide:
 * app build, Android version and device, the problems the status shows, the phone setup state,
 * accessibility and notifications, and which models serve each role. render turns it into plain
 * text; nothing secret (keys, tokens, endpoints) is part of it.
 */
package com.pelberio.mika.about

import com.pelberio.mika.core.model.ModelRole
import com.pelberio.mika.core.shell.BuiltinShellStatus
import com.pelberio.mika.core.shell.PhoneSetupFlow
import com.pelberio.mika.core.shell.SetupView
import com.pelberio.mika.settings.Problem
import com.pelberio.mika.settings.SystemStatus

/**
 * Holds no state: render reads only the Report it is given, so the same report always gives the
 * same text.
 */
object Diagnostics {
    /** One snapshot, as DiagnosticsCollector gathers it. */
    data class Report(
        val versionName: String,
        val versionCode: Int,
        val commit: String,
        val buildType: String,
        val beta: Boolean,
        val androidRelease: String,
        val manufacturer: String,
        val model: String,
        val status: SystemStatus,
        val problems: List<Problem>,
        val setup: PhoneSetupFlow.Inputs,
        val view: SetupView,
        /** What serves each role, e.g. "OpenAi gpt-4o", "same as main", "off" or "none". */
        val models: Map<ModelRole, String>,
    )

    /**
     * Builds "Label: value" lines in a fixed order, in three bracketed sections after the heading
     * block. For example, version "0.1.42", code 42, commit "abc", build type "release" and beta
     * true give "Mika: 0.1.42 (42) abc release beta"; with beta false the line ends at "release".
     */
    fun render(report: Report): String = buildString {
        val r = report
        val s = r.status
        line("Mika", "${r.versionName} (${r.versionCode}) ${r.commit} ${r.buildType}" + if (r.beta) " beta" else "")
        line("Android", "${r.androidRelease} (API ${s.sdkInt})")
        line("Device", "${r.manufacturer} ${r.model}")
        line("User locked", yesNo(s.userLocked))
        /**
         * Problems are joined with ", " in list order; an empty list prints "none" rather than an
         * empty value.
         */
        line("Problems", r.problems.joinToString(", ") { problem(it) }.ifEmpty { "none" })

        /**
         * The leading '\n' follows the '\n' that line already wrote, so each section header is set
         * off by one blank line.
         */
        append("\n[Phone setup]\n")
        line("Shell", shell(s.builtinShell))
        line("Phase", r.view.phase.name)
        line("Current step", r.view.current?.name ?: "none")
        /**
         * Entries follow the marks map's own iteration order; an empty map leaves the value empty
         * ("Steps: ").
         */
        line("Steps", r.view.marks.entries.joinToString(", ") { (step, mark) -> "${step.name}=${mark.name}" })
        /**
         * Failure and Suspect lines appear only when present, so the section's line count varies
         * between reports.
         */
        r.view.failure?.let { line("Failure", "${it.reason.name} (fix ${it.fix.name})") }
        r.view.suspect?.let { line("Suspect", it.step.name) }
        line("Developer options", onOff(s.developerOptions) + if (s.developerOptionsPageMissing) " (page missing)" else "")
        line("USB debugging", onOff(s.usbDebugging))
        line("Wireless debugging", onOff(s.wirelessDebugging) + if (s.wirelessDebuggingMissing) " (missing)" else "")
        line("Restricted settings", yesNo(s.restrictedSettings))
        line("Pairing notification", s.pairingChannel?.name ?: "ok")
        line("Pairing discovery", r.setup.pairingDiscovery.name)
        line("Repairing", yesNo(r.setup.repairing))
        line("Confirmed", r.setup.confirmed.joinToString(", ") { it.name }.ifEmpty { "none" })
        r.setup.revisit?.let { line("Revisit", it.name) }
        /**
         * Integer division truncates: a stalledMs of 1999 prints "1 s", and 999 prints "0 s".
         */
        line("Stalled", "${r.setup.stalledMs / 1000} s")
        line("USB fallback", yesNo(r.view.usbFallback))
        line("Restart", s.restart.name)
        line("Root start", yesNo(s.rootStart))

        append("\n[Accessibility & notifications]\n")
        line("Accessibility", s.accessibility.name)
        line("Notifications", if (s.notificationsAllowed) "allowed" else "off")
        /**
         * A null importance prints "missing"; the " (lowered)" suffix is added independently, so
         * "missing (lowered)" is possible.
         */
        line("Attention channel", importance(s.attentionImportance) + if (s.attentionLowered) " (lowered)" else "")
        line("Result channel", importance(s.resultImportance) + if (s.resultLowered) " (lowered)" else "")
        line("Progress channel", importance(s.progressImportance))

        append("\n[Models]\n")
        /**
         * Iterates the enum rather than the map, so every role gets a line in declaration order,
         * and a role absent from the map reads "none".
         */
        ModelRole.entries.forEach { role -> line(role.name, r.models[role] ?: "none") }
    }

    private fun StringBuilder.line(label: String, value: String) {
        append(label).append(": ").append(value).append('\n')
    }

    private fun yesNo(b: Boolean) = if (b) "yes" else "no"

    private fun onOff(b: Boolean) = if (b) "on" else "off"

    /**
     * A null importance prints "missing"; any other value is printed as its number.
     */
    private fun importance(value: Int?) = value?.toString() ?: "missing"

    /**
     * Each shell status maps to one phrase; only Failed adds its reason's name.
     */
    private fun shell(status: BuiltinShellStatus): String = when (status) {
        BuiltinShellStatus.NotPaired -> "not paired"
        BuiltinShellStatus.Connecting -> "connecting"
        BuiltinShellStatus.Running -> "running"
        is BuiltinShellStatus.Failed -> "failed: ${status.reason.name}"
    }

    /**
     * An exhaustive when used as an expression, so adding a Problem case will not compile until it
     * gets a label here. PhoneHelper reuses the shell phrases, e.g. "phone helper failed:
     * <reason>".
     */
    private fun problem(p: Problem): String = when (p) {
        Problem.NoModel -> "no model"
        Problem.UserLocked -> "user locked"
        is Problem.Accessibility -> "accessibility ${p.state.name}"
        is Problem.PhoneHelper -> "phone helper ${shell(p.status)}"
        Problem.NotificationsOff -> "notifications off"
        Problem.ChannelLowered -> "channel lowered"
        Problem.SystemTooOld -> "system too old"
        Problem.FocusMayLeak -> "focus may leak"
    }
}
