/*
 * How far a piece of learned app knowledge has come: a draft to review, on trial, verified by a
 * successful run, or archived.
 */
package com.pelberio.mika.core.knowledge

enum class AppKnowledgeStage { Draft, Trial, Verified, Archived }
