package unnamed;

public final class PickerOptions {
    public final boolean hasArguments;
    public final boolean lifetimeGrant;
    public final boolean readWrite;
    public final boolean autoPersist;

    public PickerOptions(boolean hasArguments, boolean lifetimeGrant, boolean readWrite, boolean autoPersist) {
        this.hasArguments = hasArguments;
        this.lifetimeGrant = lifetimeGrant;
        this.readWrite = readWrite;
        this.autoPersist = autoPersist;
    }
}
