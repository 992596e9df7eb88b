/*
 * Holds the app's icons in MikaIcons. Where a Material core icon has the same name it is used;
 * every other icon is a placeholder drawn as one solid shape (a circle, or a rounded square for
 * page- and list-like icons) until real artwork is added.
 */
package com.pelberio.mika.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object MikaIcons {
    val link: ImageVector by lazy { dot("link") }
    val back: ImageVector by lazy { dot("back") }
    val refresh: ImageVector get() = Icons.Default.Refresh
    val clock: ImageVector by lazy { dot("clock") }
    val phone: ImageVector get() = Icons.Default.Phone
    val close: ImageVector get() = Icons.Default.Close
    val chevron: ImageVector by lazy { dot("chevron") }
    val bell: ImageVector by lazy { dot("bell") }
    val globe: ImageVector by lazy { dot("globe") }
    val check: ImageVector get() = Icons.Default.Check
    val trash: ImageVector by lazy { dot("trash") }
    val spark: ImageVector by lazy { dot("spark") }
    val search: ImageVector get() = Icons.Default.Search
    val plus: ImageVector by lazy { dot("plus") }
    val key: ImageVector by lazy { dot("key") }
    val code: ImageVector by lazy { block("code") }
    val terminal: ImageVector by lazy { block("terminal") }
    val shield: ImageVector by lazy { dot("shield") }
    val screens: ImageVector by lazy { block("screens") }
    val photo: ImageVector by lazy { block("photo") }
    val message: ImageVector by lazy { dot("message") }
    val menu: ImageVector get() = Icons.Default.Menu
    val list: ImageVector by lazy { block("list") }
    val lines: ImageVector by lazy { block("lines") }
    val gear: ImageVector by lazy { dot("gear") }
    val exclaim: ImageVector by lazy { dot("exclaim") }
    val wrench: ImageVector by lazy { dot("wrench") }
    val sun: ImageVector by lazy { dot("sun") }
    val sound: ImageVector by lazy { dot("sound") }
    val share: ImageVector get() = Icons.Default.Share
    val route: ImageVector by lazy { dot("route") }
    val power: ImageVector by lazy { dot("power") }
    val mute: ImageVector by lazy { dot("mute") }
    val more: ImageVector by lazy { dot("more") }
    val listPlus: ImageVector by lazy { block("listPlus") }
    val listChecks: ImageVector by lazy { block("listChecks") }
    val info: ImageVector get() = Icons.Default.Info
    val hand: ImageVector by lazy { dot("hand") }
    val forward: ImageVector by lazy { dot("forward") }
    val eyeOff: ImageVector by lazy { dot("eyeOff") }
    val external: ImageVector by lazy { dot("external") }
    val drag: ImageVector by lazy { dot("drag") }
    val doc: ImageVector by lazy { block("doc") }
    val desktop: ImageVector by lazy { block("desktop") }
    val copy: ImageVector by lazy { block("copy") }
    val comment: ImageVector by lazy { dot("comment") }
    val chats: ImageVector by lazy { dot("chats") }
    val bug: ImageVector by lazy { dot("bug") }
    val book: ImageVector by lazy { block("book") }
    val apps: ImageVector by lazy { block("apps") }
    val alarm: ImageVector by lazy { dot("alarm") }

    // Capitalised names some screens use; each is the same icon as its lower-case twin (the JVM
    // getter is renamed, since it would otherwise clash with the twin's).
    @get:JvmName("getPhoneAlias")
    val Phone: ImageVector get() = phone
    @get:JvmName("getCodeAlias")
    val Code: ImageVector get() = code
    @get:JvmName("getSparkAlias")
    val Spark: ImageVector get() = spark
    @get:JvmName("getMessageAlias")
    val Message: ImageVector get() = message
    @get:JvmName("getLinkAlias")
    val Link: ImageVector get() = link
    @get:JvmName("getInfoAlias")
    val Info: ImageVector get() = info
    @get:JvmName("getBellAlias")
    val Bell: ImageVector get() = bell
    val Stop: ImageVector by lazy { block("Stop") }
    @get:JvmName("getShareAlias")
    val Share: ImageVector get() = share
    @get:JvmName("getRefreshAlias")
    val Refresh: ImageVector get() = refresh
    @get:JvmName("getPhotoAlias")
    val Photo: ImageVector get() = photo
    val Moon: ImageVector by lazy { dot("Moon") }
    @get:JvmName("getListPlusAlias")
    val ListPlus: ImageVector get() = listPlus
    @get:JvmName("getKeyAlias")
    val Key: ImageVector get() = key
    @get:JvmName("getGlobeAlias")
    val Globe: ImageVector get() = globe
    @get:JvmName("getGearAlias")
    val Gear: ImageVector get() = gear
    val Eye: ImageVector by lazy { dot("Eye") }
    @get:JvmName("getDocAlias")
    val Doc: ImageVector get() = doc
    @get:JvmName("getCloseAlias")
    val Close: ImageVector get() = close
    @get:JvmName("getClockAlias")
    val Clock: ImageVector get() = clock
    @get:JvmName("getCheckAlias")
    val Check: ImageVector get() = check
    @get:JvmName("getChatsAlias")
    val Chats: ImageVector get() = chats
}

/** A 24dp icon holding a filled circle of radius 8 in the middle. */
private fun dot(name: String): ImageVector =
    ImageVector.Builder("Mika.$name", 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
        moveTo(12f, 4f)
        arcToRelative(8f, 8f, 0f, true, true, 0f, 16f)
        arcToRelative(8f, 8f, 0f, true, true, 0f, -16f)
        close()
    }.build()

/** A 24dp icon holding a filled 16dp square with 3dp rounded corners. */
private fun block(name: String): ImageVector =
    ImageVector.Builder("Mika.$name", 24.dp, 24.dp, 24f, 24f).path(fill = SolidColor(Color.Black)) {
        moveTo(7f, 4f)
        horizontalLineTo(17f)
        arcToRelative(3f, 3f, 0f, false, true, 3f, 3f)
        verticalLineTo(17f)
        arcToRelative(3f, 3f, 0f, false, true, -3f, 3f)
        horizontalLineTo(7f)
        arcToRelative(3f, 3f, 0f, false, true, -3f, -3f)
        verticalLineTo(7f)
        arcToRelative(3f, 3f, 0f, false, true, 3f, -3f)
        close()
    }.build()
