package com.pelberio.mika.core.agent

/** One change to the live measure of how far along the job is; every field is optional. */
data class MetricUpdate(
    val name: String? = null,
    val done: Int? = null,
    val total: Int? = null,
    val boundary: String? = null,
)
