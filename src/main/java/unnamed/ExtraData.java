package unnamed;

/** Extra state a suspended step keeps across a resume. */
public interface ExtraData {
}
