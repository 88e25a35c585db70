/*
 * Dagger factory that produces a ListHolder. Each get call reads the source provider again and
 * wraps the list in a new ListHolder, and wrapList does the same for a list supplied directly.
 */
package app.providers;

import java.util.List;

import dagger.internal.Factory;
import javax.inject.Provider;

public final class ListProviderFactory implements Factory<ListHolder> {
    private final Provider<List<? extends Dependency>> source;

    public ListProviderFactory(Provider<List<? extends Dependency>> source) {
        this.source = source;
    }

    @Override
    public ListHolder get() {
        return wrapList(source.get());
    }

    public static ListProviderFactory create(Provider<List<? extends Dependency>> source) {
        return new ListProviderFactory(source);
    }

    public static ListHolder wrapList(List<? extends Dependency> source) {
        return new ListHolder(source);
    }
}
