/*
 * How the "ask about this page" assistant shows itself on a page: not at all, or as the input
 * bar under the page.
 */
package com.pelberio.mika.browser

enum class PageAskMode { Hidden, Bar }
