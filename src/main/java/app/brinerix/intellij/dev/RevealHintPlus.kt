/*
 * Two-argument Int function object; the sum wraps on overflow like ordinary Int addition.
 */
package app.brinerix.intellij.dev

/** Sums two ints, as Int::plus does. */
internal object RevealHintPlus : (Int, Int) -> Int {
  override fun invoke(a: Int, b: Int) = a + b
}
