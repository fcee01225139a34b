package unnamed;

/** The scope a suspendable block runs in. */
public interface Scope {
}
