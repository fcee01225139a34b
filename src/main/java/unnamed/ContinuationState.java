package unnamed;

public final class ContinuationState extends sl {
    public final ContinuationOwner owner;
    public Object result;
    public int stateFlags;
    public ContinuationOwner callbackSlot;
    public ContinuationSource sourceSlot;
    public ExtraData extraSlot;

    public ContinuationState(ContinuationOwner owner, ql completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object l(Object result) {
        this.result = result;
        this.stateFlags |= Integer.MIN_VALUE;
        // Stores the resumed value, sets the top bit of stateFlags, then re-enters
        // owner.invokeSuspend.
        return this.owner.invokeSuspend(null, this);
    }
}
