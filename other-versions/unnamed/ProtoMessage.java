/*
 * A protobuf-lite style message with a bit field, three longs and a string, whose dispatch method
 * answers the base class's requests by operation number. The static initializer creates and
 * registers the shared default instance before dispatch can return it.
 */
package unnamed;

public final class ProtoMessage extends LiteMessageBase implements LiteMessageContract {
    private static final ProtoMessage DEFAULT_INSTANCE;
    private int bitField;
    private long firstLong;
    private long secondLong;
    private long thirdLong;
    private String stringValue = "";

    public ProtoMessage() {
    }

    static {
        ProtoMessage defaultInstance = new ProtoMessage();
        DEFAULT_INSTANCE = defaultInstance;
        LiteMessageBase.registerDefaultInstance(ProtoMessage.class, defaultInstance);
    }

    @Override
    public final Object dispatch(int i, LiteMessageBase message) {
        // Operation numbers start at 1, so subtracting one maps 1 to 6 onto cases 0 to 5; for
        // example, 6 returns DEFAULT_INSTANCE, and any number outside the range yields null.
        switch (i - 1) {
            case 0:
                return (byte) 1;
            case 1:
                return null;
            case 2:
                return new RawMessageSchema(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", ""});
            case 3:
                return new ProtoMessage();
            case 4:
                return new LiteMessageBuilder(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
        return null;
    }
}
