/*
 * A page's request to show a view (usually a video) fullscreen: the view to show and the callback
 * that tells the page the fullscreen ended.
 */
package com.pelberio.mika.browser

import android.view.View
import android.webkit.WebChromeClient

class FullscreenVideo(val view: View, val exit: WebChromeClient.CustomViewCallback?)
