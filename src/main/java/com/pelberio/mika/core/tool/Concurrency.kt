/*
 * Whether a tool's calls may run alongside other calls of the same turn (ParallelSafe) or must
 * run one at a time in order (Serial).
 */
package com.pelberio.mika.core.tool

enum class Concurrency { Serial, ParallelSafe }
