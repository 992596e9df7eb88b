/*
 * The port through which the agent's self tools act on Mika's own app: reading its status and
 * opening its own pages. A run gets one only when self-operation is allowed; its operations belong
 * to the self tools that use it.
 */
package com.pelberio.mika.core.self

/** Mika's own app as the agent may operate it. */
interface SelfPort
