package unnamed;

/** Owns a suspendable body that a ContinuationState re-enters on each resume. */
public interface ContinuationOwner {
    Object invokeSuspend(Object input, Continuation continuation);
}
