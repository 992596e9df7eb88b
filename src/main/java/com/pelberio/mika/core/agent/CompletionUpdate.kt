package com.pelberio.mika.core.agent

/** The fields one update changes; every field is optional. [allCriteriaMet] is the model's own tick. */
data class CompletionUpdate(
    val criteria: List<String>? = null,
    val metric: MetricUpdate? = null,
    val allCriteriaMet: Boolean? = null,
)
