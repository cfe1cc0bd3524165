/*
 * Loading the class builds a component registration for RegisteredValue. The shared accept method
 * only throws: a NullPointerException from throw null when the first argument is null, and a
 * ClassCastException otherwise.
 */
package unnamed;

public final class NullRejectingConsumer implements PairConsumer {
    public static final NullRejectingConsumer INSTANCE = new NullRejectingConsumer();

    // Every call ends in an exception.
    @Override
    public final void accept(Object obj, Object obj2) {
        if (obj == null) {
            ConsumerTarget target = (ConsumerTarget) obj2;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        Class<RegisteredValue> cls = RegisteredValue.class;
        ComponentRegistry.build(ComponentRegistry.component(RegisteredValue.class,
                ComponentRegistry.withMode(ComponentRegistry.component(cls, new ValueFactory(1)), 2)));
    }
}
