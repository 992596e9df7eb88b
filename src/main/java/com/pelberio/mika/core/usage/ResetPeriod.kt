/*
 * How often a provider's per-key limit starts over.
 */
package com.pelberio.mika.core.usage

enum class ResetPeriod { Daily, Weekly, Monthly }
