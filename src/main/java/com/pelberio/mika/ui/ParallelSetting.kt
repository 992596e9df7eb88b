/*
 * What the during-work page needs for the parallel-task row: the ceiling the user chose and the
 * limit the device actually allows, with the reason when it is lower.
 */
package com.pelberio.mika.ui

import com.pelberio.mika.task.ParallelLimit

data class ParallelSetting(val ceiling: Int, val capability: ParallelLimit)
