/*
 * The kinds of irreversible action the gate knows: pay completes a payment, order commits a
 * purchase that spends money, other is any other step that cannot be undone (placing a call).
 * The lowercase names are the wire form.
 */
package com.pelberio.mika.core.risk

@Suppress("EnumEntryName")
enum class IrrevAction { pay, order, other }
