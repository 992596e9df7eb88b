/*
 * Lets a lazy list ask for keys by index alone, using the caller's key rule.
 */
package com.pelberio.mika.ui

/**
 * Lazy list key provider: resolves an index to its row and applies the key function.
 */
class ItemKeyFunction(
    private val key: (Int, LibraryRow) -> Any,
    private val items: List<LibraryRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
