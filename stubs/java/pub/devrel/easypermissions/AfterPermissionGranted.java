/*
 * Stand-in for the easypermissions library (pub.devrel:easypermissions), whose support-library
 * versions are not served here. Marks the method to run again once the permissions asked for
 * with this request code are all granted.
 */
package pub.devrel.easypermissions;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AfterPermissionGranted {
    int value();
}
