package unnamed;

import kotlin.coroutines.intrinsics.IntrinsicsKt;

/**
 * A suspendable step: resuming it runs invokeSuspend and, unless the step suspended again, hands
 * its outcome (a thrown error as a ParseFailure) on to its completion.
 */
public abstract class BaseContinuation implements Continuation {
    public final Continuation completion;

    protected BaseContinuation(Continuation completion) {
        this.completion = completion;
    }

    public abstract Object invokeSuspend(Object result);

    @Override
    public void resumeWith(Object result) {
        Object outcome;
        try {
            outcome = invokeSuspend(result);
        } catch (Throwable e) {
            outcome = new ParseFailure(e);
        }
        if (outcome != IntrinsicsKt.getCOROUTINE_SUSPENDED() && completion != null) {
            completion.resumeWith(outcome);
        }
    }
}
