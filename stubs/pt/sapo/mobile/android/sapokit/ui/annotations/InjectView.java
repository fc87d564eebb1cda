// Replacement of the maker's toolkit, written from its callers: the id of the view that
// ui.aspects.InjectViewAspect binds to the annotated field after setContentView.
package pt.sapo.mobile.android.sapokit.ui.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectView {
	int value();
}
