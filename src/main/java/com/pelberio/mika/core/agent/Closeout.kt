/*
 * Why the loop ran a closeout turn asking the model for its final answer: the step limit was
 * reached, the progress measure reported completion, or collection calls stopped finding new data.
 */
package com.pelberio.mika.core.agent

enum class Closeout { StepLimit, Completed, NoNewData }
