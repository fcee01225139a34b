/*
 * Runnable that switches on kind to make one ReceiverRef call carrying a string value.
 */
package unnamed;

/** A call on the receiver, run on the main thread; kind 25 hands it a new push token. */
public final class TaskRunnable implements Runnable {
    public final int kind;
    public final ReceiverRef receiver;
    public final String value;

    public TaskRunnable(int kind, ReceiverRef receiver, String value) {
        this.kind = kind;
        this.receiver = receiver;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 25:
                receiver.onNewToken(value);
                break;
            // Every kind but 25 throws, so a wrong kind fails loudly on the thread that runs it
            // instead of being silently dropped.
            default:
                throw new IllegalStateException("Unknown task kind " + kind);
        }
    }
}
