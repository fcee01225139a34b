package unnamed;

/** Takes the outcome of the step it waits for: a value, or a ParseFailure. */
public interface Continuation {
    void resumeWith(Object result);
}
