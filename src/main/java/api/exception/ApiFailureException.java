/*
 * Subtype of ApiException that takes only a required, non-empty message.
 */
package api.exception;

import android.support.annotation.NonNull;

public class ApiFailureException extends ApiException {
    public ApiFailureException(@NonNull String statusMessage) {
        super(statusMessage);
    }
}
