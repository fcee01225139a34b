/*
 * Background worker that re-runs registration for a device that already holds a token. It blocks
 * its thread until the registration task releases the latch or five minutes pass. It returns
 * success when there is no push manager, no token, on completion and on timeout. Any thrown error
 * is rethrown unchecked instead of becoming a failure result.
 */
package ir.selrovia.sdk;

import android.content.Context;

import androidx.work.ListenableWorker.Result;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.CoroutineHelper;
import unnamed.PushSdk;
import unnamed.LatchCallback;
import unnamed.PushManager;
import unnamed.RegistrationTask;
import unnamed.RegistrationInfo;
import kotlin.Unit;

public final class IAlertSyncWorker extends Worker {
    public IAlertSyncWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        try {
            PushManager pm = PushSdk.INSTANCE.getPushManager(this.getApplicationContext());
            if (pm == null) {
                return Result.success();
            }
            String token;
            // The device token is read under the manager's lock so that a concurrent update to the
            // registration is not seen half-done.
            synchronized (pm.lock) {
                RegistrationInfo reg = pm.registration;
                token = reg != null ? reg.deviceToken : null;
            }

            if (token == null) {
                return Result.success();
            }
            CountDownLatch latch = new CountDownLatch(1);
            // The callback holds the single-count latch, which the task is expected to count down
            // when it finishes.
            LatchCallback callback = new LatchCallback(latch);
            CoroutineHelper.launch(new RegistrationTask(pm, this, callback, 6)).resumeWith(Unit.INSTANCE);
            // The await result is ignored, so hitting the five-minute timeout still reports
            // success.
            latch.await(5L, TimeUnit.MINUTES);
            return Result.success();
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Rethrows checked exceptions such as InterruptedException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
