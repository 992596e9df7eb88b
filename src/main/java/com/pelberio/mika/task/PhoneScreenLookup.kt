/*
 * Shifts phoneScreenLookupBody onto the IO dispatcher, returning its string-pair list unchanged.
 */
package com.pelberio.mika.task

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun phoneScreenLookup(run: TaskRun): List<Pair<String, String>> =
    withContext(Dispatchers.IO) { phoneScreenLookupBody(run) }
