/*
 * Why a change to the suggested tasks was refused or could not be stored.
 */
package com.pelberio.mika.settings

enum class RecommendedTaskError { BlankTitle, BlankPrompt, TooLong, TooMany, SaveFailed, Unreadable }
