package com.pelberio.mika.core.agent

/**
 * Why a turn failed.
 */
enum class FailKind { GaveUp, Model, Guard, StepLimit, TokenLimit, Environment, Interrupted }
