/*
 * The app settings the agent may list and change on the user's behalf while it works. A run gets
 * one only when the user allowed self-configuration during work; its operations belong to the
 * settings tools that use it.
 */
package com.pelberio.mika.core.settings

/** The settings the agent may read and change. */
interface SelfConfig
