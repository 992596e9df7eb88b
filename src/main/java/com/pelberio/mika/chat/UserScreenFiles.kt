/*
 * Keeps the screens users shared from the capsule under filesDir/user_screens: one directory per
 * conversation holding <id>.json (app, package, time, blocked flag and positioned text lines) and
 * <id>.png (the picture, not kept for a blocked screen). It is also the UserScreenSource the
 * view_user_screen tool reads them back from by id.
 */
package com.pelberio.mika.chat

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.pelberio.mika.core.userscreen.CapturedScreen
import com.pelberio.mika.core.userscreen.UserScreen
import com.pelberio.mika.core.userscreen.UserScreenLine
import com.pelberio.mika.core.userscreen.UserScreenSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Saves go through save on the IO dispatcher, while screen and image look a screen up by its id
 * alone and search every conversation directory under root, so a reader needs no conversation id.
 */
class UserScreenFiles(context: Context) : UserScreenSource {
    private val root = File(context.applicationContext.filesDir, "user_screens")

    /** Saves [shot] for [conversationId] under a new id and returns the saved screen. */
    suspend fun save(conversationId: String, shot: CapturedScreen): UserScreen = withContext(Dispatchers.IO) {
        // The conversation id becomes a directory name, so only ids of 1 to 80 letters, digits,
        // underscores or hyphens are accepted; "../x" or "a/b" is refused with an IOException
        // before anything is created.
        if (!ID.matches(conversationId)) throw IOException("bad conversation id")
        // A fresh random UUID replaces any id the capture carried; its 36 letters, digits and
        // hyphens pass ID, so find can look it up later.
        val screen = shot.screen.copy(id = UUID.randomUUID().toString())
        val dir = File(root, conversationId).apply { mkdirs() }
        // A blocked screen gets no .png at all, so image(id) returns null for it while screen(id)
        // still returns its metadata.
        if (!screen.blocked) {
            // The picture arrives as JPEG bytes and is stored as PNG; decodeByteArray returns null
            // for bytes it cannot decode, which turns into an IOException before either file of
            // this screen is written.
            val bitmap = BitmapFactory.decodeByteArray(shot.jpeg, 0, shot.jpeg.size)
                ?: throw IOException("unreadable screenshot")
            val png = try {
                ByteArrayOutputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); out.toByteArray() }
            } finally {
                // Recycling in finally frees the bitmap's pixels even when compress throws.
                bitmap.recycle()
            }
            File(dir, "${screen.id}.png").writeBytes(png)
        }
        // The JSON is written after the PNG, so a screen whose .json can be found already has its
        // picture on disk unless it is blocked.
        File(dir, "${screen.id}.json").writeText(encode(screen).toString())
        screen
    }

    /**
     * Only a missing file or a rejected id gives null; a file that is not valid JSON or not a JSON
     * object makes parseToJsonElement or jsonObject throw.
     */
    override fun screen(id: String): UserScreen? =
        find(id, "json")?.let { f -> decode(id, Json.parseToJsonElement(f.readText()).jsonObject) }

    override fun image(id: String): ByteArray? = find(id, "png")?.readBytes()

    // Screen ids are unique across conversations, so the first directory holding the id has it.
    private fun find(id: String, ext: String): File? {
        // The same id rule as save keeps a lookup from naming a path outside the conversation
        // directories.
        if (!ID.matches(id)) return null
        // listFiles returns null when root does not exist yet, which orEmpty turns into no match;
        // every conversation directory may be probed, one file check each.
        return root.listFiles().orEmpty().asSequence()
            .map { File(it, "$id.$ext") }
            .firstOrNull { it.isFile }
    }

    private fun encode(s: UserScreen) = buildJsonObject {
        put("app", s.app)
        // packageName is left out when null, and decode reads a missing key back as null.
        s.packageName?.let { put("packageName", it) }
        put("takenAt", s.takenAt)
        put("blocked", s.blocked)
        put("lines", JsonArray(s.lines.map { l ->
            buildJsonObject { put("x", l.x); put("y", l.y); put("text", l.text) }
        }))
    }

    /**
     * Decoding is lenient: a missing or mistyped app becomes "", takenAt 0 and blocked false, and
     * a line without integer x and y or without text is dropped, so {"x":3,"y":"a","text":"Hi"} is
     * skipped rather than failing the whole screen.
     */
    private fun decode(id: String, o: JsonObject): UserScreen = UserScreen(
        id = id,
        app = o.str("app").orEmpty(),
        packageName = o.str("packageName"),
        takenAt = (o["takenAt"] as? JsonPrimitive)?.longOrNull ?: 0L,
        blocked = (o["blocked"] as? JsonPrimitive)?.booleanOrNull ?: false,
        lines = (o["lines"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>().mapNotNull { l ->
            UserScreenLine(
                (l["x"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null,
                (l["y"] as? JsonPrimitive)?.intOrNull ?: return@mapNotNull null,
                l.str("text") ?: return@mapNotNull null,
            )
        },
    )

    /**
     * Yields null for a missing key, a non-primitive value or a JSON null.
     */
    private fun JsonObject.str(key: String) = (this[key] as? JsonPrimitive)?.contentOrNull

    private companion object {
        val ID = Regex("[A-Za-z0-9_-]{1,80}")
    }
}
