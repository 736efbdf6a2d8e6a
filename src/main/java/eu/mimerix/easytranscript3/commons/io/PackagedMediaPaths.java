package eu.mimerix.easytranscript3.commons.io;

import java.nio.file.Path;

/**
 * Rules for the media file name stored inside a transcript archive. The packaged media is referred to by a bare file
 * name that is resolved against the transcript's temporary working directory, so the name must not be able to point
 * anywhere else.
 */
final class PackagedMediaPaths {

	private PackagedMediaPaths() {
	}

	/**
	 * Whether {@code name} is a single, plain file name (such as {@code media.mp3}): not {@code null}, not absolute,
	 * exactly one path element, not {@code .} or {@code ..}, not blank and free of path separators of any platform.
	 */
	static boolean isSafePackagedName(Path name) {
		// A single name element rules out forms like "a/b".
		if (name == null || name.isAbsolute() || name.getNameCount() != 1 || name.getParent() != null) {
			return false;
		}
		String fileName = name.getFileName().toString();
		// Every platform's separators are checked, because one platform's Path treats another's
		// separator as an ordinary character, e.g. "..\x" is one name on Linux. The colon excludes
		// drive forms such as "C:x".
		return !fileName.isBlank()
				&& !".".equals(fileName)
				&& !"..".equals(fileName)
				&& fileName.indexOf('/') < 0
				&& fileName.indexOf('\\') < 0
				&& fileName.indexOf(':') < 0;
	}
}
