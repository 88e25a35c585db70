/*
 * Each of the five static methods forwards to the same-named method of j_2, passing every argument
 * unchanged and returning its result. No method adds logic of its own, so behaviour follows j_2
 * alone.
 */
package kotlinx.coroutines;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Coroutine builder functions for {@link CoroutineScope}.
 */
public final class i_2 {

    /**
     * Typed form returning a Deferred whose type follows the block's result T.
     */
    public static final <T> Deferred<T> a(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart start,
            Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> functionN) {
        return j_2.a(coroutineScope, coroutineContext, start, functionN);
    }

    /**
     * Raw-typed counterpart of a; the extra mask and object arguments go through without
     * inspection.
     */
    public static Deferred b(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart start, Function2 functionN, int mask, Object object) {
        return j_2.b(coroutineScope, coroutineContext, start, functionN, mask, object);
    }

    /**
     * Typed form returning a Job for a block that produces Unit.
     */
    public static final Job c(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart start,
            Function2<? super CoroutineScope, ? super Continuation<? super Unit>, ? extends Object> functionN) {
        return j_2.c(coroutineScope, coroutineContext, start, functionN);
    }

    /**
     * Raw-typed counterpart of c, forwarding mask and object unchanged.
     */
    public static Job d(CoroutineScope coroutineScope, CoroutineContext coroutineContext, CoroutineStart start, Function2 functionN, int mask, Object object) {
        return j_2.d(coroutineScope, coroutineContext, start, functionN, mask, object);
    }

    /**
     * Takes the caller's Continuation last and returns j_2.e's result as Object.
     */
    public static final <T> Object e(CoroutineContext coroutineContext,
            Function2<? super CoroutineScope, ? super Continuation<? super T>, ? extends Object> functionN,
            Continuation<? super T> continuation) {
        return j_2.e(coroutineContext, functionN, continuation);
    }

}
