// Replacement of the maker's toolkit, written from its callers: runs the annotated method on the UI thread (see aspect.RunOnUiThread).
package pt.sapo.mobile.android.sapokit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RunOnUiThread {
}
