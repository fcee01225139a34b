/*
 * Adds a fixed arity to BaseContinuation and passes the completion on to its constructor;
 * subclasses implement create to start each run.
 */
package unnamed;

/** A suspendable block taking arity arguments; create makes a fresh run of it. */
public abstract class SuspendLambda extends BaseContinuation {
    public final int arity;

    protected SuspendLambda(int arity, Continuation completion) {
        super(completion);
        this.arity = arity;
    }

    public abstract Continuation create(Continuation completion, Object value);
}
