/*
 * Bundles a context, a camera permission launcher, a scan launcher and a prompt so that
 * requestScan can run later as a callback with no arguments.
 */
package com.pelberio.mika.companion

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions

private class CompanionBindScreenRequestScan(
    private val context: Context,
    private val cameraPermission: ManagedActivityResultLauncher<String, Boolean>,
    private val scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    private val scanPrompt: String,
) : Function0<Unit> {
    override fun invoke() {
        // All four captured values go to requestScan unchanged, in constructor order.
        requestScan(context, cameraPermission, scanLauncher, scanPrompt)
    }
}
