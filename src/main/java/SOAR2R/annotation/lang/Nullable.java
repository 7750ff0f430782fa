package SOAR2R.annotation.lang;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a field, parameter, method result or type use that may be <code>null</code>.
 */
@Retention(RetentionPolicy.CLASS)
public @interface Nullable
{
}
