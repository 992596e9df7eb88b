/*
 * Keeps the WeChat channel's durable state under the wechat directory: state.json holds the bound
 * account (encrypted with the key cipher), the enabled switch, the update cursor and the owner's
 * latest context token; journal.json holds owner messages that were received but not yet
 * acknowledged, plus the ids of recently acknowledged ones so a refetched batch is not taken
 * twice. Calls that name an account act only while that account is still the bound one.
 */
package com.pelberio.mika.wechat

import com.pelberio.mika.core.run.ChannelPeer
import com.pelberio.mika.core.wechat.WechatAccount
import com.pelberio.mika.settings.JsonFiles
import com.pelberio.mika.settings.KeyCipher
import java.io.File
import java.util.Base64
import kotlinx.serialization.Serializable

class WechatStore(dir: File, private val cipher: KeyCipher) {
    @Serializable
    private data class StoredAccount(val botId: String, val token: String, val ownerId: String)

    @Serializable
    private data class State(
        val accountEncrypted: String? = null,
        val enabled: Boolean = true,
        val cursor: String = "",
        val contextToken: String? = null,
        val apiBase: String = com.pelberio.mika.core.wechat.WechatApi.DEFAULT_BASE_URL,
    )

    @Serializable
    private data class Entry(
        val messageId: String,
        val peerId: String,
        val threadId: String,
        val text: String,
        val replyToAskId: String? = null,
        val requireMatchingAsk: Boolean? = null,
        val imageFailure: Boolean = false,
    )

    @Serializable
    private data class Journal(val pending: List<Entry> = emptyList(), val done: List<String> = emptyList())

    private val stateFile = File(dir, "state.json")
    private val journalFile = File(dir, "journal.json")
    private var state = JsonFiles.read(stateFile, State.serializer()) ?: State()
    private var journal = JsonFiles.read(journalFile, Journal.serializer()) ?: Journal()
    private var account: WechatAccount? = decode(state.accountEncrypted)

    @Synchronized fun account(): WechatAccount? = account

    @Synchronized fun enabled(): Boolean = state.enabled

    @Synchronized fun cursor(): String = state.cursor

    /** The bot API's base URL. */
    @Synchronized fun apiBase(): String = state.apiBase

    @Synchronized fun setApiBase(url: String) = saveState(state.copy(apiBase = url))

    /** Binds [account]; the cursor, context token and journal of an earlier account are dropped. */
    @Synchronized
    fun bind(account: WechatAccount) {
        val json = JsonFiles.json.encodeToString(StoredAccount.serializer(),
            StoredAccount(account.botId, account.token, account.ownerId))
        saveState(State(accountEncrypted = Base64.getEncoder().encodeToString(cipher.encrypt(json.toByteArray())), apiBase = state.apiBase))
        saveJournal(Journal())
        this.account = account
    }

    @Synchronized
    fun unbind() {
        saveState(State(enabled = state.enabled, apiBase = state.apiBase))
        saveJournal(Journal())
        account = null
    }

    @Synchronized fun setEnabled(on: Boolean) = saveState(state.copy(enabled = on))

    /** The owner's thread of the bound account. */
    @Synchronized
    fun accepts(peer: ChannelPeer, account: WechatAccount? = account()): Boolean {
        val current = this.account ?: return false
        return account == current && peer.channelId == WechatChannel.ID &&
            peer.peerId == current.ownerId && peer.threadId == threadOf(current)
    }

    /** The latest context token of the owner's chat; replies need it. */
    @Synchronized
    fun contextToken(peerId: String): String? = state.contextToken.takeIf { account?.ownerId == peerId }

    /** Remembers the owner's [contextToken] and gives the owner's peer; null without a token. */
    @Synchronized
    fun messagePeer(account: WechatAccount, contextToken: String?): ChannelPeer? {
        if (contextToken.isNullOrBlank() || account != this.account) return null
        if (state.contextToken != contextToken) saveState(state.copy(contextToken = contextToken))
        return ChannelPeer(WechatChannel.ID, account.ownerId, threadOf(account))
    }

    @Synchronized
    fun saveCursor(cursor: String, account: WechatAccount) {
        if (account == this.account) saveState(state.copy(cursor = cursor))
    }

    @Synchronized
    fun hasMessage(messageId: String): Boolean =
        messageId in journal.done || journal.pending.any { it.messageId == messageId }

    /** Journals a message for dispatch; false when the account changed or it is known already. */
    @Synchronized
    fun journal(
        messageId: String,
        peer: ChannelPeer,
        text: String,
        replyToAskId: String? = null,
        requireMatchingAsk: Boolean? = null,
        imageFailure: Boolean = false,
        account: WechatAccount,
    ): Boolean {
        if (account != this.account || hasMessage(messageId)) return false
        saveJournal(journal.copy(pending = journal.pending +
            Entry(messageId, peer.peerId, peer.threadId, text, replyToAskId, requireMatchingAsk, imageFailure)))
        return true
    }

    @Synchronized
    fun pending(): List<PendingWechatMessage> = journal.pending.map {
        PendingWechatMessage(it.messageId, ChannelPeer(WechatChannel.ID, it.peerId, it.threadId), it.text,
            it.replyToAskId, it.requireMatchingAsk, it.imageFailure)
    }

    /** Marks a message handled; with [account], only while that account is bound. */
    @Synchronized
    fun acknowledge(messageId: String, account: WechatAccount? = null) {
        if (account != null && account != this.account) return
        saveJournal(Journal(
            pending = journal.pending.filter { it.messageId != messageId },
            done = (journal.done.filter { it != messageId } + messageId).takeLast(DONE_KEPT),
        ))
    }

    private fun saveState(next: State) {
        JsonFiles.write(stateFile, State.serializer(), next)
        state = next
    }

    private fun saveJournal(next: Journal) {
        JsonFiles.write(journalFile, Journal.serializer(), next)
        journal = next
    }

    private fun decode(encrypted: String?): WechatAccount? = encrypted?.let {
        runCatching {
            val json = cipher.decrypt(Base64.getDecoder().decode(it)).toString(Charsets.UTF_8)
            JsonFiles.json.decodeFromString(StoredAccount.serializer(), json)
        }.getOrNull()?.let { WechatAccount(it.botId, it.token, it.ownerId) }
    }

    private companion object {
        const val DONE_KEPT = 500
        fun threadOf(account: WechatAccount) = "wechat:${account.botId}"
    }
}
