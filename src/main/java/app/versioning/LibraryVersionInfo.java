/*
 * Builds a version string from every LibraryInfo in the component container and appends whatever
 * the shared InfoRegistry holds. The container's set is formatted once in the constructor, while
 * the registry is read on each getVersionInfo call.
 */
package app.versioning;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class LibraryVersionInfo implements VersionInfo {

	private final String libraryInfo;
	private final InfoRegistry registry;

	LibraryVersionInfo(Set<LibraryInfo> libraries, InfoRegistry registry) {
		this.libraryInfo = formatLibraries(libraries);
		this.registry = registry;
	}

	/**
	 * Creates a component that builds a VersionInfo from all LibraryInfo objects
	 * registered in the component container.
	 */
	public static Component<VersionInfo> component() {
		return Component.builder(VersionInfo.class)
				.add(Dependency.setOf(LibraryInfo.class))
				.factory(container -> {
					return create(container);
				})
				.build();
	}

	private static VersionInfo create(ComponentContainer container) {
		return new LibraryVersionInfo(container.setOf(LibraryInfo.class), InfoRegistry.getInstance());
	}

	/**
	 * Joins entries as name/version with single spaces, so a at 1.0 and b at 2.0 give "a/1.0
	 * b/2.0". An empty set gives an empty string.
	 */
	private static String formatLibraries(Set<LibraryInfo> libraries) {
		StringBuilder sb = new StringBuilder();
		Iterator<LibraryInfo> it = libraries.iterator();
		while (it.hasNext()) {
			LibraryInfo library = it.next();
			sb.append(library.getLibraryName());
			sb.append('/');
			sb.append(library.getVersion());
			if (it.hasNext()) {
				sb.append(' ');
			}
		}
		return sb.toString();
	}

	@Override
	public String getVersionInfo() {
		// With an empty registry the cached string is returned alone; otherwise a space joins it
		// to the registry entries.
		if (registry.getRegisteredVersions().isEmpty()) {
			return this.libraryInfo;
		} else {
			return libraryInfo + " " + formatLibraries(registry.getRegisteredVersions());
		}
	}
}
