/*
 * Declares an empty package-private interface that RestrictTo limits to the library group.
 */
package library.annotations;

import android.support.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
interface LibraryGroup {
}
