/*
 * Defines an exception whose detail message must not be empty; each public constructor checks it
 * with Preconditions.checkNotEmpty before passing it on.
 */
package api.exception;

import android.support.annotation.NonNull;

import com.google.android.gms.common.internal.Preconditions;

public class ApiException extends Exception {
    /**
     * Protected and deprecated; leaves the message null, skipping the non-empty check.
     */
    @Deprecated protected ApiException() { }

    public ApiException(@NonNull String statusMessage) {
        super(Preconditions.checkNotEmpty(statusMessage, "Detail message must not be empty"));
    }

    public ApiException(@NonNull String statusMessage, Throwable cause) {
        super(Preconditions.checkNotEmpty(statusMessage, "Detail message must not be empty"), cause);
    }
}
