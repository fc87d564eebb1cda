/*
 * Declares an aspect that orders two other aspects and keeps its single instance in a static field
 * set when the class initializes.
 */
package pt.sapo.android.pay.aspects;

import org.aspectj.internal.lang.annotation.ajcDeclarePrecedence;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class AspectPrecedence {

  public static AspectPrecedence ajc$perSingletonInstance = null;
  private static Throwable ajc$initFailureCause;

  static {
    try {
      // A failure while creating the instance is stored instead of thrown. This leaves the field
      // null, and aspectOf then reports the stored failure as the cause.
      ajc$postClinit();
    } catch (Throwable e) {
      ajc$initFailureCause = e;
    }
  }

  private static void ajc$postClinit() {
    ajc$perSingletonInstance = new AspectPrecedence();
  }

  public static AspectPrecedence aspectOf() {
    if (ajc$perSingletonInstance == null) {
      throw new NoAspectBoundException("pt_sapo_android_pay_aspects_AspectPrecedence", ajc$initFailureCause);
    }
    return ajc$perSingletonInstance;
  }

  /**
   * Lets callers test for the instance without triggering the exception that aspectOf throws.
   */
  public static boolean hasAspect() {
    return ajc$perSingletonInstance != null;
  }

  // Background advice runs before IndeterminateProgress advice
  @ajcDeclarePrecedence("(pt.sapo.mobile.android.sapokit.aspect.Background, pt.sapo.android.pay.aspects.IndeterminateProgress)")
  void ajc$declare_precedence_1() {}

}
