/* Stand-in for the ATG platform's atg.nucleus.annotation.Service: marks a class as a Nucleus service. */
package atg.nucleus.annotation;

import java.lang.annotation.*;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {}
