package unnamed;

/** The failed outcome of a step, standing where its value would. */
public final class ParseFailure {
    public final Throwable exception;

    public ParseFailure(Throwable exception) {
        this.exception = exception;
    }
}
