/* Stand-in for the absent platform: maps a bean getter to a column (alias) of the bean's table. */
package kd.bos.dataentity.entity;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SimplePropertyAttribute {
    boolean isPrimaryKey() default false;

    String alias() default "";

    int dbType() default 0;
}
