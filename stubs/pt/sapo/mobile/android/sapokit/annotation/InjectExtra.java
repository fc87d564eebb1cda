// Replacement of the maker's toolkit, written from its callers: names the intent extra that
// pt.sapo.android.pay.aspects.ExtraInjector reads into the annotated field.
package pt.sapo.mobile.android.sapokit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectExtra {
	String value();
}
