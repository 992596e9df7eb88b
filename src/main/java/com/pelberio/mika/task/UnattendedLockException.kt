/*
 * Thrown when an unattended run found the screen locked and could not unlock it; [stage] says
 * how far the unlock got.
 */
package com.pelberio.mika.task

/** 无人值守时解锁失败。 */
class UnattendedLockException(message: String, val stage: String) : Exception(message)
