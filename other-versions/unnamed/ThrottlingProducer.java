/*
 * Limits how many requests reach the upstream producer at once. produceResults either starts a
 * request right away, counting it in mNumCurrentRequests, or parks the consumer and context in
 * mPendingRequests. Each started request runs upstream through a ThrottledConsumer that holds this
 * producer and the caller's consumer.
 */
package unnamed;

import android.util.Pair;

import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public final class ThrottlingProducer implements RequestProducer {

    public final Executor mExecutor;
    public final UpstreamProducer mInputProducer;
    public final ConcurrentLinkedQueue<Pair<ResultConsumer, ProducerRequestContext>> mPendingRequests;
    /**
     * Read and changed under this object's monitor in produceResults; it counts the requests
     * handed upstream.
     */
    public long mNumCurrentRequests;

    public ThrottlingProducer(Executor executor, UpstreamProducer inputProducer) {
        this.mExecutor = Objects.requireNonNull(executor);
        mInputProducer = inputProducer;
        mPendingRequests = new ConcurrentLinkedQueue<>();
        mNumCurrentRequests = 0;
    }

    @Override
    public final void produceResults(ResultConsumer consumer, ProducerRequestContext producerContext) {
        producerContext.listener.onProducerStart(producerContext, "ThrottlingProducer");
        boolean submitToProducer = false;
        // At most five requests run at once; the rest wait in the queue.
        synchronized (this) {
            if (mNumCurrentRequests >= 5) {
                mPendingRequests.add(Pair.create(consumer, producerContext));
            } else {
                mNumCurrentRequests++;
                submitToProducer = true;
            }
        }
        // The listener call and the upstream start run outside the synchronized block, so no lock
        // is held while upstream works; a sixth call arriving while five run is only queued and
        // gets no finish callback here.
        if (submitToProducer) {
            producerContext.listener.onProducerFinishWithSuccess(producerContext, "ThrottlingProducer", null);
            mInputProducer.startProducing(new ThrottledConsumer(this, consumer), producerContext);
        }
    }
}
