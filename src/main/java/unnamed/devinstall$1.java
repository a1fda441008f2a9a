package unnamed;

import java.io.File;
import java.io.FilenameFilter;

/**
 * This filter accepts JAR files
 */
class devinstall$1 implements FilenameFilter {
	public boolean accept(File dir, String name) {
		// The match is case-sensitive, so a name ending in ".JAR" is rejected.
		return name.endsWith(".jar");
	}
}
