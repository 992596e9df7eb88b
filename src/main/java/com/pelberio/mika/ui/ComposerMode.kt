/*
 * The composer's modes: what a send does while no turn runs, while one runs, and while the run
 * waits for an answer; and what a message typed during a run becomes.
 */
package com.pelberio.mika.ui

enum class ComposerMode { Idle, Busy, Answer }

/** Steer joins the running turn; Queue waits for it to end. */
enum class FollowUpMode { Steer, Queue }
