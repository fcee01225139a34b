package unnamed;

/** What a suspended step waits on. */
public interface ContinuationSource {
}
