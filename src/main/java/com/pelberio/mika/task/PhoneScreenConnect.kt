/*
 * Forwards every argument unchanged to connectPhone and returns its ScreenPort, which may be null.
 * The Ref.ObjectRef parameters are mutable holders, so connectPhone can store the shell binding,
 * binder, death recipient, tool dispatcher, access guard and audio mute back into them for the
 * caller, alongside the shellUp flow.
 */
package com.pelberio.mika.task

import android.os.IBinder
import android.util.DisplayMetrics
import com.pelberio.mika.cap.phone.shell.ShellBinding
import com.pelberio.mika.core.cap.phone.OperatingPace
import com.pelberio.mika.core.knowledge.GuideCatalog
import com.pelberio.mika.core.resource.ResourceScope
import com.pelberio.mika.core.tool.ToolDispatcher
import com.pelberio.mika.core.uistate.AppAccessScreenPort
import com.pelberio.mika.core.uistate.ScreenPort
import com.pelberio.mika.settings.AppAccessStore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

suspend fun phoneScreenConnect(
    connection: Ref.ObjectRef<ShellBinding?>,
    run: TaskRun,
    shellDeath: Ref.ObjectRef<IBinder.DeathRecipient?>,
    shellBinder: Ref.ObjectRef<IBinder?>,
    side: CoroutineScope,
    metrics: DisplayMetrics,
    appAccess: AppAccessStore,
    watcher: DeviceStateWatcher,
    shellUp: MutableStateFlow<Boolean>,
    resources: ResourceScope,
    dispatcher: Ref.ObjectRef<ToolDispatcher?>,
    accessGuard: Ref.ObjectRef<AppAccessScreenPort?>,
    mute: Ref.ObjectRef<AudioMute?>,
    pace: OperatingPace,
    catalog: GuideCatalog,
): ScreenPort? {
    // Nothing is caught here, so any exception from connectPhone reaches the caller.
    return run.connectPhone(connection, shellDeath, shellBinder, side, metrics, appAccess, watcher,
        shellUp, resources, dispatcher, accessGuard, mute, pace, catalog)
}
