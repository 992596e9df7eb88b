/*
 * Runs the WeChat channel for the app: builds the channel over the store, the bot API and the
 * workspace image storage, connects it to a channel gateway whose route starts each owner message
 * as a task (or answers the task's open question), and polls in a loop while an account is bound
 * and enabled, backing off after failures. The ask the channel last delivered to a thread is kept
 * so replies can be bound to it; a result clears it. state reports the connection for settings.
 */
package com.pelberio.mika.wechat

import android.content.Context
import android.content.Intent
import android.util.Log
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelGateway
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.ChannelRoute
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.task.TaskService
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class WechatRuntime(
    context: Context,
    val store: WechatStore,
    private val api: WechatApi = WechatApi(store::apiBase),
) {
    private val context = context.applicationContext
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val asks = ConcurrentHashMap<String, Delivery.Ask>()

    private val channel = WechatChannel(
        store, api,
        activeAsk = { asks[it] },
        imageFiles = androidWechatImages(this.context, api),
    )

    /** The channel as runs see it: asks and results it delivers keep [asks] current. */
    private val tracked: Channel = object : Channel by channel {
        override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
            when (delivery) {
                is Delivery.Ask -> asks[delivery.threadId] = delivery
                is Delivery.Result -> asks.remove(delivery.threadId)
                else -> Unit
            }
            return channel.send(peer, delivery)
        }
    }

    private val gateway = ChannelGateway(
        owners = { store.accepts(it) },
        route = object : ChannelRoute {
            override suspend fun stop(runId: String?) = TaskService.cancel(this@WechatRuntime.context, runId)

            // The channel does not take confirmations (confirms is false).
            override suspend fun confirm(threadId: String, askId: String, choice: String) = Unit

            override suspend fun answer(threadId: String, askId: String, text: String): Boolean {
                if (asks[threadId]?.askId != askId) return false
                asks.remove(threadId)
                TaskService.answer(this@WechatRuntime.context, text)
                return true
            }

            override suspend fun cancelAsk(threadId: String) {
                asks.remove(threadId)
            }

            override suspend fun newTask(peer: ChannelPeer, messageId: String, text: String) =
                TaskService.startChannel(this@WechatRuntime.context, peer, messageId, text)
        },
        asks = { asks[it] },
    )

    private val _state = MutableStateFlow(idleState())
    val state: StateFlow<WechatConnectionState> = _state.asStateFlow()
    private var loop: Job? = null

    /** The WeChat channel for [id], null for any other channel id. */
    fun channelFor(id: String): Channel? = tracked.takeIf { id == WechatChannel.ID }

    /** Starts polling when an account is bound and enabled and no loop runs yet. */
    @Synchronized
    fun ensureRunning() {
        if (loop?.isActive == true) return
        if (store.account() == null || !store.enabled()) {
            _state.value = idleState()
            return
        }
        _state.value = WechatConnectionState.Connecting
        runCatching { context.startService(Intent(context, WechatService::class.java)) }
        loop = scope.launch { poll() }
    }

    /** Stops polling and the keep-alive service. */
    @Synchronized
    fun stop() {
        loop?.cancel()
        loop = null
        runCatching { context.stopService(Intent(context, WechatService::class.java)) }
        _state.value = idleState()
    }

    private suspend fun poll() {
        val handle = gateway.start(tracked)
        var failures = 0
        try {
            while (true) {
                val updates = try {
                    channel.pollOnce()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failures++
                    _state.value = WechatConnectionState.Failing
                    Log.w(TAG, "poll failed", e)
                    // 2, 4, 8 … seconds, at most five minutes.
                    delay(minOf(2_000L shl minOf(failures - 1, 8), 300_000L))
                    continue
                }
                if (updates == null) {
                    // Unbound, disabled or replaced while polling.
                    if (store.account() == null || !store.enabled()) break
                    continue
                }
                failures = 0
                _state.value = WechatConnectionState.Active
            }
        } finally {
            handle.close()
            val self = currentCoroutineContext()[Job]
            synchronized(this) {
                if (loop == null || loop === self) {
                    _state.value = idleState()
                    runCatching { context.stopService(Intent(context, WechatService::class.java)) }
                }
            }
        }
    }

    private fun idleState() = when {
        store.account() == null -> WechatConnectionState.NeedsBinding
        !store.enabled() -> WechatConnectionState.Paused
        else -> WechatConnectionState.Connecting
    }

    private companion object {
        const val TAG = "MikaWechat"
    }
}
