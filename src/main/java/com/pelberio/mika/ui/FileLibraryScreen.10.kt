/*
 * Builds a compact file-type tile for a file name. fileBadge turns the name's extension into an
 * icon and a short uppercase label, and FileTypeTile stacks the two in a fixed-size rounded box
 * drawn with theme colors.
 */
package com.pelberio.mika.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelberio.mika.ui.theme.MikaIcons
import com.pelberio.mika.ui.theme.MikaTheme

@Composable
private fun FileTypeTile(name: String) {
    val colors = MikaTheme.colors
    val (icon, label) = fileBadge(name)
    // 48x54 tile, radius 11, fill background, 22dp glyph over a 9sp label
    Column(
        modifier = Modifier.size(48.dp, 54.dp).clip(RoundedCornerShape(11.dp)).background(colors.fill),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A null contentDescription makes accessibility services skip the glyph, so the label is
        // the only text the tile exposes.
        Icon(icon, null, Modifier.size(22.dp), tint = colors.ink2)
        Text(
            label,
            Modifier.padding(top = 2.dp),
            color = colors.ink2,
            maxLines = 1,
            style = TextStyle(
                fontSize = 9.sp, fontWeight = FontWeight.Medium, letterSpacing = 0.6.sp, lineHeight = 11.sp
            )
        )
    }
}

// Picks a type badge (icon + uppercase extension label, at most 4 chars) for a file name.
private fun fileBadge(name: String): Pair<ImageVector, String> {
    // The text after the last dot is uppercased and cut to four characters, so "photo.jpeg" gives
    // "JPEG", "notes.properties" gives "PROP", and ".gitignore" gives "GITI".
    val ext = name.substringAfterLast('.', "").uppercase().take(4)
    // Matching uses the already uppercased and truncated extension, so letter case in the file
    // name never changes the icon.
    val icon = when (ext) {
        "JSON", "YAML", "YML", "TOML" -> MikaIcons.Code
        "XML", "HTML", "HTM" -> MikaIcons.Code
        "KT", "KTS", "JAVA", "PY", "JS", "TS", "TSX", "JSX", "GO", "RS", "RB", "C", "CPP", "H", "SH" -> MikaIcons.Code
        "CSS" -> MikaIcons.Code
        "PNG", "JPG", "JPEG", "WEBP", "GIF", "BMP", "HEIC", "AVIF", "SVG" -> MikaIcons.Photo
        else -> MikaIcons.Doc
    }
    // A name with no dot, or one ending in a dot, yields an empty extension, which falls to the
    // Doc icon with the label "FILE".
    return icon to ext.ifBlank { "FILE" }
}
