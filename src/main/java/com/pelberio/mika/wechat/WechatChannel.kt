/*
 * Connects the run loop to one bound WeChat bot account. Outgoing deliveries become text or image
 * API calls, and inbound updates are journaled in the store before they reach the sink registered
 * by start. Every step re-reads the store's account and enabled flag and compares the sink by
 * identity, and it quits as soon as any of them has changed. pollOnce works in a fixed order:
 * first it replays journaled messages, then it fetches from the saved cursor, then it journals and
 * dispatches each new owner message, and only then does it save the cursor. After a failed or
 * aborted poll the batch is fetched again, and hasMessage skips entries that are already
 * journaled.
 */
package com.pelberio.mika.wechat

import android.util.Log
import com.pelberio.mika.core.agent.AttachmentLines
import com.pelberio.mika.core.run.Channel
import com.pelberio.mika.core.run.ChannelInput
import com.pelberio.mika.core.run.ChannelInputSink
import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.run.Delivery
import com.pelberio.mika.core.run.SendOutcome
import com.pelberio.mika.core.wechat.WechatAccount
import com.pelberio.mika.core.wechat.WechatApi
import com.pelberio.mika.core.wechat.WechatApiException
import com.pelberio.mika.core.wechat.WechatUpdates
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Plumbing for the single bound WeChat account. Chat policy lives in one
 * injected sink, and durability resides in [WechatStore].
 */
class WechatChannel(
    private val store: WechatStore,
    private val api: WechatApi,
    /** Returns the active ask for a thread id, if any. */
    private val activeAsk: (String) -> Delivery.Ask? = { null },
    private val log: (String) -> Unit = { message -> Log.i(TAG, message) },
    private val imageFiles: WechatImageFiles? = null,
    private val imageFailureText: () -> String = {
        "The images could not be received. No task was started. Please resend fewer or smaller images."
    },
    private val reportImageFailure: (suspend (ChannelPeer, Delivery.Notice) -> Unit)? = null
) : Channel {
    override val id: String = ID

    override val confirms: Boolean = false

    override val supportsImages: Boolean = true

    private val pollLock = Mutex()
    // Volatile so that a sink set or cleared on one thread is seen by polls on another; polls
    // compare it by reference to detect a replacement.
    @Volatile private var sink: ChannelInputSink? = null

    override fun isAlive(peer: ChannelPeer): Boolean = store.accepts(peer)

    override fun start(sink: ChannelInputSink): AutoCloseable {
        this.sink = sink
        // Clears the sink only if it is still this registration, so closing an older handle after
        // a newer start leaves the newer sink attached.
        return AutoCloseable { if (this.sink === sink) this.sink = null }
    }

    override fun acknowledge(messageId: String) = store.acknowledge(messageId)

    override suspend fun send(peer: ChannelPeer, delivery: Delivery): SendOutcome {
        // Deliveries for another channel, or for a peer the store no longer accepts, fail before
        // any network call.
        if (peer.channelId != id || !isAlive(peer)) return SendOutcome.Failed
        // Capture the bot identity once so every step of the send uses the same account.
        val account = store.account() ?: return SendOutcome.Failed
        if (delivery is Delivery.Image) return sendImage(account, peer, delivery)
        // Every kind except Image sends as plain text; the Image branch exists only to keep the
        // when exhaustive.
        val text = when (delivery) {
            is Delivery.Ask -> delivery.text
            is Delivery.Result -> delivery.text
            is Delivery.Notice -> delivery.text
            is Delivery.Progress -> delivery.text
            is Delivery.Image -> error("handled above")
        }
        // The API calls block, so they run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val started = System.nanoTime()
            val outcome = try {
                api.sendText(account, peer.peerId, delivery.id, text, store.contextToken(peer.peerId))
                SendOutcome.Delivered
            } catch (e: CancellationException) {
                // Rethrown so that coroutine cancellation propagates instead of being reported as
                // a send outcome.
                throw e
            } catch (_: WechatApiException) {
                // A definite API rejection.
                SendOutcome.Failed
            } catch (_: IOException) {
                // The request may have reached WeChat before the transport failed.
                SendOutcome.Uncertain
            }
            // Integer division truncates; for example, 12,499,999 ns gives 12 ms.
            val durationMs = (System.nanoTime() - started) / 1_000_000
            // Logs, for example, "Result send Delivered in 12 ms"; the message text is not logged.
            log("${delivery::class.simpleName} send $outcome in $durationMs ms")
            outcome
        }
    }

    private suspend fun sendImage(
        account: WechatAccount,
        peer: ChannelPeer,
        delivery: Delivery.Image
    ): SendOutcome = withContext(Dispatchers.IO) {
        // Without image storage there are no bytes to send, so the send fails before any upload.
        val files = imageFiles ?: return@withContext SendOutcome.Failed
        val bytes = try {
            // Read before any network call; unavailable bytes must not spend an upload.
            files.read(delivery)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any read error, such as a missing file, counts as a definite failure because nothing
            // has reached the network.
            return@withContext SendOutcome.Failed
        }
        // Reading may suspend; recheck the binding before upload.
        if (!store.accepts(peer, account)) return@withContext SendOutcome.Failed
        val uploaded = try {
            api.uploadImage(account, peer.peerId, bytes)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Nothing was sent yet, so an upload failure is a definite failure.
            return@withContext SendOutcome.Failed
        }
        // The binding may have changed during upload; do not send with a stale account.
        if (!store.accepts(peer, account)) return@withContext SendOutcome.Failed
        try {
            // The upload result and the current context token are used together in one send call.
            api.sendImage(
                account,
                peer.peerId,
                delivery.id,
                uploaded,
                store.contextToken(peer.peerId)
            )
            SendOutcome.Delivered
        } catch (_: WechatApiException) {
            SendOutcome.Failed
        } catch (_: IOException) {
            SendOutcome.Uncertain
        }
    }

    /**
     * Fetch one batch of updates, validate their bot and context token, then
     * journal them before advancing the cursor. Concurrent polls cannot
     * interleave.
     */
    suspend fun pollOnce(): WechatUpdates? = pollLock.withLock {
        // The sink and account are captured once; later checks compare against these exact values.
        val input = sink ?: return null
        val account = store.account() ?: return null
        if (!store.enabled()) return null
        // Dispatch already journaled messages before fetching new updates.
        store.pending().forEach { pending ->
            if (!current(account, input) || !store.accepts(pending.peer, account)) return null
            dispatchPending(pending, account, input)
        }
        // Fetches everything after the saved cursor; the network call may suspend for a long time.
        val updates = api.updatesCancellable(account, store.cursor())
        // Rechecks after the fetch, because unbinding, disabling or a sink swap may have happened
        // while it was suspended.
        if (store.account() != account || sink !== input || !store.enabled()) return null
        updates.msgs.forEach { message ->
            if (message.fromUserId == account.ownerId) {
                // Messages from anyone other than the account owner, or with no usable content or
                // id, are skipped, but the cursor still moves past them.
                val content = message.userContent()
                val messageId = message.messageId
                if (content != null && messageId != null) {
                    // An unresolvable context token aborts the poll without saving the cursor, so
                    // the batch is fetched again next time.
                    val peer = store.messagePeer(account, message.contextToken) ?: return null
                    // Skip messages that were already journaled.
                    if (!store.hasMessage(messageId)) {
                        if (store.account() != account || sink !== input || !store.enabled()) {
                            return null
                        }
                        // Capture the active input ask before any attachment download.
                        val askId = activeInputAskId(peer.threadId)
                        // A text-only message is never forced to match an ask, even if one is
                        // active.
                        if (content.images.isEmpty()) {
                            store.journal(
                                messageId,
                                peer,
                                content.text,
                                askId,
                                account = account,
                                requireMatchingAsk = false
                            )
                        } else try {
                            // Missing storage is handled like a failed download, so the user gets
                            // the failure text.
                            val files = imageFiles ?: throw IOException("Image storage unavailable")
                            files.receive(
                                peer, messageId, content.text, content.images
                            ) {
                                // The callback receives the final text and returns whether it was
                                // journaled; it refuses when the poll is stale, and it
                                // acknowledges and drops the message if the captured input ask has
                                // changed.
                                when {
                                    !current(account, input) -> false
                                    askId != null &&
                                        // The captured ask is gone; drop the message.
                                        activeInputAskId(peer.threadId) != askId -> {
                                        store.acknowledge(messageId, account)
                                        false
                                    }
                                    else -> store.journal(
                                        messageId,
                                        peer,
                                        it,
                                        askId,
                                        requireMatchingAsk = askId != null,
                                        account = account
                                    )
                                }
                            }
                        } catch (e: CancellationException) {
                            throw e
                        } catch (_: Exception) {
                            // Journal a fixed failure text instead of local paths or diagnostics,
                            // without a reply binding.
                            if (!current(account, input)) return null
                            // The failure entry carries no ask id and sets imageFailure, so
                            // dispatchPending reports it as a notice instead of passing it to the
                            // sink.
                            store.journal(
                                messageId,
                                peer,
                                imageFailureText(),
                                imageFailure = true,
                                account = account
                            )
                        }
                        // Dispatches just this message right away; if the journal refused it, find
                        // returns null and nothing is sent.
                        if (!current(account, input)) return null
                        store.pending().find { it.messageId == messageId }
                            ?.let { dispatchPending(it, account, input) }
                    }
                }
            }
        }
        // An empty cursor keeps the previous one, and a stale poll never saves, so unprocessed
        // updates are fetched again.
        if (updates.cursor.isNotEmpty() && current(account, input)) {
            store.saveCursor(updates.cursor, account)
        }
        updates
    }

    // All three parts must still match what the poll started with.
    private fun current(account: WechatAccount, input: ChannelInputSink): Boolean =
        store.account() == account && sink === input && store.enabled()

    // Only Input asks can take a reply; other kinds give null, so the message is not bound to
    // them.
    private fun activeInputAskId(threadId: String): String? =
        activeAsk(threadId)?.takeIf { it.kind == Delivery.Ask.Kind.Input }?.askId

    private suspend fun dispatchPending(
        pending: PendingWechatMessage,
        account: WechatAccount,
        input: ChannelInputSink
    ) {
        // Entries for a stale account or sink, or for a rejected peer, remain in the journal for a
        // later poll.
        if (!current(account, input) || !store.accepts(pending.peer, account)) return
        if (pending.imageFailure) {
            // Report the failed image receipt, then acknowledge the message.
            val nonce = "wechat:image-failed:${pending.peer.threadId}:${pending.messageId}"
            val notice = Delivery.Notice(nonce, pending.peer.threadId, pending.text)
            (reportImageFailure?.invoke(pending.peer, notice) ?: send(pending.peer, notice))
            if (current(account, input)) store.acknowledge(pending.messageId, account)
            return
        }
        /*
         * Older journal entries have no [PendingWechatMessage.requireMatchingAsk]. An ask reply
         * that carries a legacy WeChat inbox image path is treated as requiring the matching ask.
         */
        val requireAsk = pending.requireMatchingAsk ?: (
            pending.replyToAskId != null &&
                AttachmentLines.parse(pending.text).files.any {
                // matches needs the whole path to fit; for example, "/workspace/inbox/wechat-17
                // (2).jpeg" matches, while a ".bmp" path does not.
                LEGACY_IMAGE_PATH.matches(it.first)
            }
        )
        // The sink gets the journaled text, the ask it replies to, and whether that ask must still
        // be active.
        input.receive(
            ChannelInput.Text(pending.peer, pending.messageId, pending.text, pending.replyToAskId,
                requireAsk)
        )
    }

    companion object {
        /**
         * Matched against ChannelPeer.channelId in send to reject peers of other channels.
         */
        const val ID = "wechat"
        private const val TAG = "MikaWechat"
        private val LEGACY_IMAGE_PATH = Regex(
            "/workspace/inbox/wechat-\\d+(?: \\(\\d+\\))?\\.(?:png|jpe?g|gif|webp)"
        )
    }
}
