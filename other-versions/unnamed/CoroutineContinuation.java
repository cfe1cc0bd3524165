/*
 * Stores the progress of a suspended collect call on its owner; when resumed, it records the
 * result and calls collect again with itself so the call can continue.
 */
package unnamed;

public final class CoroutineContinuation extends SuspendContinuation {
    public SavedState state;
    public int label;
    public Object result;
    public final FlowSource owner;

    public CoroutineContinuation(FlowSource owner, SuspendContinuation completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit of label marks a resumed call.
        this.label |= Integer.MIN_VALUE;
        return this.owner.collect(null, this);
    }
}
