/*
 * Swaps the scanner's default screen for a custom layout with a close button, an optional torch
 * toggle and a prompt line, and returns that layout's barcode view for scanning.
 */
package com.pelberio.mika.companion

import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.journeyapps.barcodescanner.CaptureActivity
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pelberio.mika.R

/**
 * [CaptureActivity] that hosts [R.layout.activity_companion_qr_scan].
 * The prompt line is passed via the [PROMPT_MESSAGE] extra.
 */
class CompanionQrScanActivity : CaptureActivity() {

    /**
     * Starts false and flips on each torch tap, so taps alternate on and off.
     */
    private var torchOn = false

    override fun initializeContent(): DecoratedBarcodeView {
        setContentView(R.layout.activity_companion_qr_scan)
        val view = findViewById<DecoratedBarcodeView>(R.id.zxing_barcode_scanner)!!
        findViewById<View>(R.id.companion_scan_close)!!.setOnClickListener { finish() }
        // Nullable lookup, so a layout without the torch button gets no toggle.
        findViewById<ImageButton?>(R.id.companion_scan_torch)?.setOnClickListener {
            torchOn = !torchOn
            if (torchOn) view.setTorchOn() else view.setTorchOff()
        }
        // A missing, empty or whitespace-only extra falls back to the default prompt.
        val hint = intent.getStringExtra(PROMPT_MESSAGE).orEmpty().trim()
        findViewById<TextView>(R.id.companion_scan_hint)!!.text =
            hint.ifEmpty { getString(R.string.companion_bind_scan_prompt) }
        return view
    }

    companion object {
        private const val PROMPT_MESSAGE = "PROMPT_MESSAGE"
    }
}
