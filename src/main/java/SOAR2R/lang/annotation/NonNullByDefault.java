package SOAR2R.lang.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a type whose members are non-null unless annotated otherwise.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface NonNullByDefault
{
  /**
   * @return whether the non-null default applies
   */
  boolean value() default true;
}
