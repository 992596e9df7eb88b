/*
 * Adapts AppMuter.beforeOpen into a function value taking a package and an optional user.
 */
package com.pelberio.mika.task

/** Forwards to [AppMuter.beforeOpen]. */
internal class AppMuterBeforeOpen(private val muter: AppMuter) : (String, Int?) -> Unit {
  override fun invoke(pkg: String, user: Int?) = muter.beforeOpen(pkg, user)
}
