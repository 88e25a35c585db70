package app.versioning;

import android.content.Context;

import m8.d_2;
import m8.e_2;
import m8.r_2;

public class LibraryComponents {

	/**
	 * Creates a component for a single LibraryInfo using the supplied name and version.
	 */
	public static d_2<?> ofValue(
			String libraryName,
			String libraryVersion) {
		// Name and version are fixed when this method is called, and the component needs no
		// dependencies.
		return d_2.j(LibraryInfo.create(libraryName, libraryVersion), LibraryInfo.class);
	}

	/**
	 * Creates a component for a single LibraryInfo using the supplied resolver and
	 * a single Context dependency.
	 */
	public static d_2<?> ofContext(
			String libraryName,
			ContextValueResolver<Context> resolver) {
		// The version is resolved inside the factory from the container's Context, not from
		// anything the caller passes in.
		return d_2.k(LibraryInfo.class)
				.b(r_2.j(Context.class))
				.f(container -> {
					return createFromContext(libraryName, resolver, container);
				})
				.d();
	}

	/**
	 * The resolver is a raw type here, so the container's Context is cast before it is passed in.
	 */
	private static LibraryInfo createFromContext(String libraryName, ContextValueResolver resolver, e_2 container) {
		return LibraryInfo.create(libraryName, resolver.resolve((Context) container.a(Context.class)));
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
