/*
 * Opens one capability for a run. The assembler keeps a list of providers, checks each id against
 * the capabilities the run spec grants, and opens only the granted ones.
 */
package com.pelberio.mika.core.assembly

import com.pelberio.mika.core.capability.Capability
import com.pelberio.mika.core.run.RunSpec

/** Makes the capability named [id] for one run. */
interface CapabilityProvider {
    val id: String

    fun open(spec: RunSpec): Capability
}
