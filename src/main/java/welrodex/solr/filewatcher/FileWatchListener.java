/*
 * Callbacks that FileWatcher calls on the thread running start, one method per kind of change, for
 * each listener in turn.
 */
package welrodex.solr.filewatcher;

/**
 * Told of each file or folder that is created, modified or deleted under a watched folder.
 */
public interface FileWatchListener {
	
	public void fileCreated(FileWatchEvent event);
	
	public void fileModified(FileWatchEvent event);
	
	public void fileDeleted(FileWatchEvent event);
	
}
