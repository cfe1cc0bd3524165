/*
 * Wraps a Status in a StatusException, choosing the resolvable subclass when the status's c field
 * is non-null.
 */
package unnamed;

import com.google.android.gms.common.api.Status;

public abstract class StatusResultFactory {

    public static StatusException fromStatus(final Status status) {
        return status.c != null ? new ResolvableStatusException(status) : new StatusException(status);
    }
}
