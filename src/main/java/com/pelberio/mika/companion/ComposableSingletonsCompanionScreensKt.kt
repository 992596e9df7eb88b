/*
 * Lists four entries on the welcome card in a fixed order: scan, cloud, phone and notify. Each
 * entry is an icon plus a title and body string from resources.
 */
package com.pelberio.mika.companion

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelberio.mika.R
import com.pelberio.mika.ui.theme.MikaIcons

// Feature list shown on the companion welcome card; only the first entry is highlighted
@Composable
internal fun ColumnScope.CompanionWelcomeFeatures() {
    // Only this call passes the fourth argument. The other three calls rely on CompanionFeature's
    // default for it.
    CompanionFeature(
        MikaIcons.link,
        stringResource(R.string.companion_welcome_scan),
        stringResource(R.string.companion_welcome_scan_body),
        true
    )
    CompanionFeature(
        MikaIcons.spark,
        stringResource(R.string.companion_welcome_cloud),
        stringResource(R.string.companion_welcome_cloud_body)
    )
    CompanionFeature(
        MikaIcons.phone,
        stringResource(R.string.companion_welcome_phone),
        stringResource(R.string.companion_welcome_phone_body)
    )
    CompanionFeature(
        MikaIcons.bell,
        stringResource(R.string.companion_welcome_notify_title),
        stringResource(R.string.companion_welcome_notify_body)
    )
}
