/*
 * Each of the seven static methods forwards to the same-named method of v1_2 with unchanged
 * arguments and returns its result when there is one. b and d take extra mask and object
 * arguments, which are passed straight through.
 */
package kotlinx.coroutines;

import java.util.concurrent.CancellationException;

import kotlin.coroutines.CoroutineContext;

/**
 * Job helper functions.
 */
public final class u1_2 {

    public static final y_2 a(Job job) {
        return v1_2.a(job);
    }

    public static y_2 b(Job job, int mask, Object object) {
        return v1_2.b(job, mask, object);
    }

    public static final void c(CoroutineContext coroutineContext, CancellationException cancellationException) {
        v1_2.c(coroutineContext, cancellationException);
    }

    public static void d(CoroutineContext coroutineContext, CancellationException cancellationException, int mask, Object object) {
        v1_2.d(coroutineContext, cancellationException, mask, object);
    }

    public static final a1_2 e(Job job, a1_2 handle) {
        return v1_2.e(job, handle);
    }

    public static final void f(Job job) {
        v1_2.f(job);
    }

    public static final void g(CoroutineContext coroutineContext) {
        v1_2.g(coroutineContext);
    }

}
