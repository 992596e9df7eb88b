/*
 * How far a tool reaches beyond reading: Read only looks, Write changes the device or local
 * state, External acts on the outside world (sites, messages, plans).
 */
package com.pelberio.mika.core.tool

enum class Risk { Read, Write, External }
