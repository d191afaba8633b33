/*
 * Holds the one path that FileWatcher hands to every listener for a single change.
 */
package welrodex.solr.filewatcher;

import java.nio.file.Path;

public class FileWatchEvent {
	
	public FileWatchEvent(Path path) {
		this.path = path;
	}
	
	/**
	 * The file or folder that changed.
	 */
	public Path getPath() {
		return path;
	}
	
	private Path path;
	
}
