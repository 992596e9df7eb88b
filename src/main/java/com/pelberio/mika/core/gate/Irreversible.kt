/*
 * A step recognised as irreversible: which kind of action it is and the text on the target that
 * matched (a button label such as "Pay now").
 */
package com.pelberio.mika.core.gate

import com.pelberio.mika.core.risk.IrrevAction

data class Irreversible(val action: IrrevAction, val matched: String)
