/*
 * The approval level of one call: Read and Write run freely, External acts on the outside world,
 * Irreversible cannot be undone and needs the user's approval first.
 */
package com.pelberio.mika.core.action

enum class ActionRisk { Read, Write, External, Irreversible }
