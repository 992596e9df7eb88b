/*
 * Where one outbound delivery stands: waiting in the outbox, delivered, failed, or sent without
 * knowing whether it arrived.
 */
package com.pelberio.mika.core.run

/** 投递状态。 */
enum class DeliveryState { Pending, Delivered, Failed, Uncertain }
