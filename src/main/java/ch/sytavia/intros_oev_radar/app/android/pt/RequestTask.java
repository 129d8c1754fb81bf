package ch.sytavia.intros_oev_radar.app.android.pt;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One request of a manager: its work runs on the executor, and the answer it computes is handed
 * to the listener on the handler's (main) thread, unless the task was cancelled or its listener
 * invalidated before. Cancel, invalidate and the answer all happen on the main thread.
 */
class RequestTask<L> {
    private L listener;
    /**
     * Set on the main thread once the answer is posted, whether or not a listener took it.
     */
    private boolean finished;

    /**
     * @param work computes, off the main thread, the call that answers the listener
     */
    RequestTask(L listener, Executor executor, Handler mainHandler, Supplier<Consumer<L>> work) {
        this.listener = listener;

        executor.execute(() -> {
            // Runs on the executor thread. The listener is only read later on the main thread, so
            // cancelling during the work still stops the answer.
            Consumer<L> answer = work.get();

            mainHandler.post(() -> {
                finished = true;

                if (this.listener != null)
                    answer.accept(this.listener);
            });
        });
    }

    boolean inProgress() {
        return !finished && listener != null;
    }

    void cancel() {
        listener = null;
    }

    /**
     * This is an identity check: invalidating with any other listener leaves the task answering.
     */
    void invalidate(L listener) {
        if (this.listener == listener)
            this.listener = null;
    }
}
