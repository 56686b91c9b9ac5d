/* Stand-in for the ATG platform's atg.nucleus.annotation.Service: marks a class as a Nucleus service. */
package atg.nucleus.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
  /** The properties the service needs set (not checked by the stand-in). */
  String[] requiredProperties() default {};
}
