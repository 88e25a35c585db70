package app.versioning;

import java.util.Iterator;
import java.util.Set;

import m8.d_2;
import m8.e_2;
import m8.r_2;

public class LibraryVersionInfo implements VersionInfo {

	private final String libraryInfo;
	private final InfoRegistry heartbeatInfo;

	/**
	 * The library string is built once here, while the registry is read on every getVersionInfo
	 * call, so registrations made later still appear.
	 */
	LibraryVersionInfo(Set<LibraryInfo> libraries, InfoRegistry heartbeatInfo) {
		this.libraryInfo = formatLibraries(libraries);
		this.heartbeatInfo = heartbeatInfo;
	}

	/**
	 * Creates a component that builds a VersionInfo from all LibraryInfo objects
	 * registered in the component container.
	 */
	public static d_2<VersionInfo> component() {
		return d_2.c(VersionInfo.class)
				.b(r_2.l(LibraryInfo.class))
				.f(container -> {
					return create(container);
				})
				.d();
	}

	private static VersionInfo create(e_2 container) {
		return new LibraryVersionInfo(container.c(LibraryInfo.class), InfoRegistry.getInstance());
	}

	private static String formatLibraries(Set<LibraryInfo> libraries) {
		StringBuilder sb = new StringBuilder();
		Iterator<LibraryInfo> it = libraries.iterator();
		// Output is "name/version" entries joined by single spaces with no trailing space. For
		// example, libraries a 1.0 and b 2.0 give "a/1.0 b/2.0". An empty set gives "".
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
		// Skipping the empty case avoids a trailing space after the fixed library list.
		if (heartbeatInfo.getRegisteredVersions().isEmpty()) {
			return this.libraryInfo;
		} else {
			return libraryInfo + " " + formatLibraries(heartbeatInfo.getRegisteredVersions());
		}
	}
}
