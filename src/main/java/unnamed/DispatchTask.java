package unnamed;

import java.util.Map;

/** Hands a received message to the receiver, on the main thread. */
public final class DispatchTask implements Runnable {
    public final ReceiverRef receiver;
    public final Map<String, String> data;
    public final String messageId;
    public final String type;

    public DispatchTask(ReceiverRef receiver, Map<String, String> data, String messageId, String type) {
        this.receiver = receiver;
        this.data = data;
        this.messageId = messageId;
        this.type = type;
    }

    @Override
    public void run() {
        receiver.onMessage(data, messageId, type);
    }
}
