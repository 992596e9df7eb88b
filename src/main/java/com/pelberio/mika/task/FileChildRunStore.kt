/*
 * The lifecycle records of child runs (children-v3.json), kept apart from the top-level runs in
 * the same format.
 */
package com.pelberio.mika.task

import com.pelberio.mika.core.run.RunStore
import java.io.File

/** 子运行记录的文件存储。 */
class FileChildRunStore(file: File) : RunStore by FileRunStateStore(file)
