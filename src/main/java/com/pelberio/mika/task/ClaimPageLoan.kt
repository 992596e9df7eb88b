package com.pelberio.mika.task

import com.pelberio.mika.browser.PageLoans
import com.pelberio.mika.browser.UserBrowser
import com.pelberio.mika.cap.web.WebTab

/** This conversation's page loan from the existing user browser, or null if there is none. */
internal fun claimPageLoan(taskRun: TaskRun): PageLoans.Loan<WebTab>? =
    UserBrowser.existing()?.claim(taskRun.conversationId, taskRun.key)
