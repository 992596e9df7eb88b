/*
 * Adapts AppMuter.notOpened into a function value taking a package and an optional user.
 */
package com.pelberio.mika.task

/** Forwards to [AppMuter.notOpened]. */
internal class AppMuterNotOpened(private val muter: AppMuter) : (String, Int?) -> Unit {
  override fun invoke(pkg: String, user: Int?) = muter.notOpened(pkg, user)
}
