/*
 * Returns whatever Random the holder's get gives for the calling thread.
 */
package unnamed;

import java.util.Random;

public final class RandomProvider extends PlatformRandomBase {
    public final RandomThreadLocal randomHolder = new RandomThreadLocal(5);

    @Override
    public final Random getRandom() {
        return (Random) this.randomHolder.get();
    }
}
