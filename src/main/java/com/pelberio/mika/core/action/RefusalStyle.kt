/*
 * Who reads a refusal and so how it is worded: Model (the agent, full guidance), Script (a
 * script's one-line error) or Code (a remote program, compact codes).
 */
package com.pelberio.mika.core.action

enum class RefusalStyle { Model, Script, Code }
