/*
 * Times every call to a one-argument execute on any HttpClient implementation that returns an
 * HttpResponse, and logs the elapsed milliseconds under the tag Statistics.
 */
package pt.sapo.android.pay.aspects;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

import pt.sapo.mobile.android.sapokit.common.Log;

@Aspect
public class Statistics {

	@Pointcut("call(org.apache.http.HttpResponse+ org.apache.http.client.HttpClient+.execute(*))")
	void httpClientExecute() {

	}

	@Around("httpClientExecute()")
	public org.apache.http.HttpResponse aroundExecute(ProceedingJoinPoint pjp) throws Throwable {
		long time = 0;
		long start = System.currentTimeMillis();
		try {
			return (org.apache.http.HttpResponse) pjp.proceed();
		} finally {
			// Measured in finally, so a call that throws is still timed and logged.
			time = System.currentTimeMillis() - start;
			Log.d("Statistics", "time = " + time + " ms;");
		}
	}

}
