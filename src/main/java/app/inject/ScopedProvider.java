package app.inject;

/**
 * A {@link provider.DataSource} implementation which wraps a delegate and memoizes return values of its
 * {@link provider.DataSource#get} method.
 */
public final class ScopedProvider<T> implements provider.DataSource<T> {
    /**
     * A private sentinel distinct from any factory result, so a factory that returns null is
     * cached as well and not called again.
     */
    private static final Object UNINITIALIZED = new Object();

    private volatile Object cachedInstance = UNINITIALIZED;
    private volatile provider.DataSource<T> factory;

    private ScopedProvider(provider.DataSource<T> factory) {
        this.factory = factory;
    }

    public static <P extends provider.DataSource<T>, T> provider.DataSource<T> create(P factory) {
        NotificationHelper.checkNotNull(factory);

        // Passing an existing ScopedProvider returns it unchanged, so double wrapping still yields
        // a single memoized instance.
        if (factory instanceof ScopedProvider) {
            // Already scoped, no need to wrap it again
            return factory;
        }
        return new ScopedProvider<T>(factory);
    }

    /**
     * Values are compared by reference, not equals(). A nested call may store a value first, and
     * the outer call must then produce the same object.
     */
    public static Object checkRecursion(Object oldInstance, Object newInstance) {
        boolean isReentrant = oldInstance != UNINITIALIZED;
        if (isReentrant && oldInstance != newInstance) {
            throw new IllegalStateException(
                    "Scoped provider was invoked recursively returning "
                            + "different results: "
                            + oldInstance
                            + " & "
                            + newInstance
                            + ". This is likely due to a circular dependency.");
        }
        return newInstance;
    }

    @Override
    @SuppressWarnings("unchecked") // cachedInstance must only contain T objects
    public T get() {
        Object localInstance = cachedInstance;
        // Double-checked locking on the volatile field
        if (localInstance == UNINITIALIZED) {
            synchronized (this) {
                localInstance = cachedInstance;
                if (localInstance == UNINITIALIZED) {
                    localInstance = factory.get();
                    // Reads cachedInstance again, not localInstance, because synchronized is
                    // reentrant and a recursive get() on this thread may have set it during
                    // factory.get().
                    cachedInstance = checkRecursion(cachedInstance, localInstance);
                    // If factory.get() throws, this line is never reached, so the factory is kept
                    // and the next get() tries again.
                    factory = null; // allow unscoped bindings to be reclaimed by GC
                }
            }
        }
        return (T) localInstance;
    }
}
