package com.pelberio.mika.task

import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.shell.IMikaShell

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first

/** Waits until [conn] publishes a shell and returns it. */
internal suspend fun CoroutineScope.connectPhoneShell(conn: ShellBinding): IMikaShell =
  conn.shell.filterNotNull().first()
