/*
 * Untyped entry point of a suspendable block, with its scope and continuation passed as plain
 * Objects.
 */
package unnamed;

/** A suspendable block called with its scope and the continuation that takes its outcome. */
public interface SuspendFunction {
    Object invoke(Object scope, Object continuation);
}
