/*
 * A coroutine scope that, when run, cancels itself with a TimeoutCancellation whose message gives
 * the timeout in milliseconds; nameString appends the same value to the debug name.
 */
package unnamed;

public final class TimeoutRunnable extends ScopedCoroutine implements Runnable {
    public final long timeMillis;

    public TimeoutRunnable(long timeMillis, SuspendContinuation completion) {
        super(completion, completion.getContext());
        this.timeMillis = timeMillis;
    }

    @Override
    public final String nameString() {
        return super.nameString() + "(timeMillis=" + this.timeMillis + ')';
    }

    @Override
    public final void run() {
        DelayResolver.resolveDelay(parentContext);
        // With timeMillis 500, the message reads "Timed out waiting for 500".
        StringBuilder sb = new StringBuilder("Timed out waiting for ");
        sb.append(this.timeMillis);
        cancelWith(new TimeoutCancellation(sb.toString(), this));
    }
}
