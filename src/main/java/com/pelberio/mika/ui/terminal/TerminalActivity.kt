/*
 * Hosts the terminal screen for one conversation: it reads the conversation id and optional title
 * from the launching intent and closes at once if the id is missing. Otherwise it renders
 * TerminalRoute inside the app theme. The base context is wrapped by AppLanguage before any
 * resources load.
 */
package com.pelberio.mika.ui.terminal

import android.content.Context
import android.os.Bundle
import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.LaunchedEffect
import com.pelberio.mika.MikaApp
import com.pelberio.mika.i18n.AppLanguage
import com.pelberio.mika.ui.theme.MikaTheme
import com.pelberio.mika.ui.theme.animationsOff
import com.pelberio.mika.ui.theme.appearanceDark

class TerminalActivity : ComponentActivity() {

    companion object {
        const val EXTRA_CONVERSATION = "conversationId"
        const val EXTRA_TITLE = "title"
    }

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(AppLanguage.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        // With no conversation id there is nothing to show, so the activity finishes and returns
        // before setContent runs.
        val conversationId = intent.getStringExtra(EXTRA_CONVERSATION) ?: run {
            finish(); return
        }
        val title = intent.getStringExtra(EXTRA_TITLE)
        val app = applicationContext as MikaApp

        setContent {
            val dark = appearanceDark()
            // Reapplies the appearance every time the computed dark flag changes, so the window
            // stays in step with the composed theme.
            LaunchedEffect(dark) { applyAppearance(this@TerminalActivity, dark) }
            MikaTheme(darkTheme = dark, animationsOff = animationsOff(this@TerminalActivity)) {
                TerminalRoute(app = app, conversationId = conversationId, title = title.orEmpty(), onDone = ::finish)
            }
        }
    }
}

/** Paints the system bars for [dark]: transparent, with icons that stay readable on the theme. */
private fun applyAppearance(activity: ComponentActivity, dark: Boolean) {
    activity.enableEdgeToEdge(
        statusBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
        navigationBarStyle = SystemBarStyle.auto(Color.TRANSPARENT, Color.TRANSPARENT) { dark },
    )
}
