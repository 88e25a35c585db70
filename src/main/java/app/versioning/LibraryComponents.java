package app.versioning;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryComponents {

	/**
	 * Creates a component for a single LibraryInfo using the supplied name and version.
	 */
	public static Component<?> ofValue(
			String libraryName,
			String libraryVersion) {
		// Name and version are fixed when this method is called, and the component needs no
		// dependencies.
		return Component.intoSet(LibraryInfo.create(libraryName, libraryVersion), LibraryInfo.class);
	}

	/**
	 * Creates a component for a single LibraryInfo using the supplied resolver and
	 * a single Context dependency.
	 */
	public static Component<?> ofContext(
			String libraryName,
			ContextValueResolver<Context> resolver) {
		// The version is resolved inside the factory from the container's Context, not from
		// anything the caller passes in.
		return Component.intoSetBuilder(LibraryInfo.class)
				.add(Dependency.required(Context.class))
				.factory(container -> {
					return createFromContext(libraryName, resolver, container);
				})
				.build();
	}

	/**
	 * The resolver is a raw type here, so the container's Context is cast before it is passed in.
	 */
	private static LibraryInfo createFromContext(String libraryName, ContextValueResolver resolver, ComponentContainer container) {
		return LibraryInfo.create(libraryName, resolver.resolve((Context) container.get(Context.class)));
	}

	/**
	 * Used to resolve a LibraryInfo version String from a Context instance.
	 *
	 * @param <T> the type of the Context.
	 */
	public interface ContextValueResolver<T> {

		/**
		 * Resolves the version String for this LibraryInfo.
		 */
		String resolve(T context);
	}
}
