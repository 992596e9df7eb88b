/*
 * Builds string keys for library rows and the set arithmetic behind multi-select; each function
 * returns a new set for the caller to swap in. Input keys join conversation id and path. Output
 * keys use the uri when it is not blank, and otherwise combine the source fields with the saved
 * name and size.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.chat.FileSource
import com.pelberio.mika.chat.SharedFile

/**
 * Pure selection / identity arithmetic for the Library, kept separate from the panel so the
 * multi-select rules do not depend on UI state.
 */
object LibrarySelection {

    /** The stable selection identity for an INPUT row, keyed by `conversationId:path`. */
    fun inputKey(conversationId: String, path: String): String = "in:$conversationId:$path"

    /**
     * The stable selection identity for an OUTPUT row: `out:uri:` with the file's uri when it has one,
     * otherwise `out:src:` built from the producing source and the file's saved name and size.
     */
    fun outputKey(file: SharedFile, source: FileSource): String =
        if (file.uri.isNotBlank()) "out:uri:${file.uri}"
        else "out:src:${source.conversationId}:${source.turnIndex}:${source.runId}:${source.steerIndex}:${file.savedAs}:${file.size}"

    /** The selection with [key] flipped (present → removed, absent → added). Pure; the caller replaces its set. */
    fun toggle(selected: Set<String>, key: String): Set<String> =
        if (key in selected) selected - key else selected + key

    /**
     * The "select all" checkbox semantics over [visible]: if every visible id is already selected, the
     * click clears them (returns [selected] minus [visible]); otherwise it selects all of them.
     */
    fun toggleAll(selected: Set<String>, visible: List<String>): Set<String> {
        // Converting to a set collapses duplicate visible ids.
        val ids = visible.toSet()
        // With no visible ids the result is simply selected. For example, selected {a} with
        // visible [a, b] gives {a, b}, and a second click gives an empty set.
        return if (ids.isNotEmpty() && ids.all { it in selected }) selected - ids else selected + ids
    }

    /** Drop selected ids that no longer exist in [valid]. Pure set-intersection. */
    fun prune(selected: Collection<String>, valid: Collection<String>): Set<String> {
        // Builds the set once, so each membership test is a hash lookup.
        val keys = valid.toSet()
        // Keeps only the selected ids that are still valid, and duplicates collapse; for example,
        // selected [a, a, c] with valid [a, b] gives {a}.
        return selected.filterTo(mutableSetOf()) { it in keys }
    }
}
