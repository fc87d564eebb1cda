// Replacement of the maker's toolkit, written from its callers: times the annotated method (see aspect.Timestamp and analytics.AnalyticsTimestamp).
package pt.sapo.mobile.android.sapokit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Timestamp {
}
