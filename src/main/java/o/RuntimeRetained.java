/*
 * A marker annotation with no members, retained at run time so reflection can see it.
 */
package o;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface RuntimeRetained {
}
