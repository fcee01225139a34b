/*
 * Keeps the state of a suspended call to owner: invokeSuspend stores the resumed result, marks
 * stateFlags, then calls owner's invokeSuspend again with null and this object.
 */
package unnamed;

public final class ContinuationState extends BaseContinuation {
    public final ContinuationOwner owner;
    public Object result;
    public int stateFlags;
    public ContinuationOwner callbackSlot;
    public ContinuationSource sourceSlot;
    public ExtraData extraSlot;

    public ContinuationState(ContinuationOwner owner, Continuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Sets the top bit of stateFlags before owner runs again with this object.
        this.stateFlags |= Integer.MIN_VALUE;
        return this.owner.invokeSuspend(null, this);
    }
}
