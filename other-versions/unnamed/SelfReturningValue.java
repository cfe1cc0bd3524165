/*
 * A value that returns itself as its own provider, reports enabled and never suspended, each as a
 * constant.
 */
package unnamed;

public final class SelfReturningValue extends ValueBase implements SelfProvider {
    @Override
    public final SelfReturningValue getSelf() {
        return this;
    }

    @Override
    public final boolean isEnabled() {
        return true;
    }

    @Override
    public final boolean isSuspended() {
        return false;
    }
}
