/*
 * Find in page: whether the find bar is open, the query, how many matches the page has and which
 * of them (counting from 1) is highlighted.
 */
package com.pelberio.mika.browser

data class FindState(
    val active: Boolean = false,
    val query: String = "",
    val matches: Int = 0,
    val index: Int = 0,
)
