package app.providers;

import java.util.List;

import be.c_2;
import oe.a_2;

public final class ListProviderFactory implements c_2<ListHolder> {
    private final a_2<List<? extends Dependency>> source;

    public ListProviderFactory(a_2<List<? extends Dependency>> source) {
        this.source = source;
    }

    @Override
    public ListHolder get() {
        // Each get() reads the source again and wraps the result in a new ListHolder. Nothing is
        // cached.
        return wrapList(source.get());
    }

    public static ListProviderFactory create(a_2<List<? extends Dependency>> source) {
        return new ListProviderFactory(source);
    }

    public static ListHolder wrapList(List<? extends Dependency> source) {
        return new ListHolder(source);
    }
}
