/*
 * Gives every lazy-list row a null content type, after bounds-checking the index.
 */
package com.pelberio.mika.ui

class ContentTypeFunction(private val items: List<LibraryRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
