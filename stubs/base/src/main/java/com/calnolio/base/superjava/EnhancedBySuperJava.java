/* Stand-in for com.calnolio.base (not available): a marker of the SuperJava code generator. */
package com.calnolio.base.superjava;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks code that the SuperJava tool has added members to. It has no effect at run time. */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE, ElementType.CONSTRUCTOR, ElementType.METHOD})
public @interface EnhancedBySuperJava {
}
