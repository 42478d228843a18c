package api.exception;

import com.google.android.gms.common.annotation.KeepForSdk;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.StatusExceptionMapper;

@KeepForSdk
public class StatusExceptionFactory implements StatusExceptionMapper {

    @Override
    public Exception getException(Status status) {
        // Status code 8 maps to the base exception, every other code to ApiFailureException.
        if (status.getStatusCode() == 8) {
            // Status code 8 yields the base type; callers catching ApiFailureException will not
            // see it.
            return new ApiException(status.zzg());
        }

        // The message passes the non-empty check, so an empty status message throws here.
        return new ApiFailureException(status.zzg());
    }
}
