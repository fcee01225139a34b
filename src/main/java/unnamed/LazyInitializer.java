package unnamed;

import kotlin.jvm.functions.Function0;
import okhttp3.OkHttpClient;

/** Makes a lazily created value; kind 0 is the HTTP client for image downloads. */
public final class LazyInitializer implements Function0<Object> {
    public final int kind;

    public LazyInitializer(int kind) {
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            case 0:
                return new OkHttpClient();
            default:
                throw new IllegalStateException("Unknown initializer kind " + kind);
        }
    }
}
