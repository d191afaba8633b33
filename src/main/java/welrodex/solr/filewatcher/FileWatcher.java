/*
 * Blocks on a WatchService, resolves each event's relative name against the folder whose key
 * fired, and passes the full path to fire, which picks the listener method from the event kind.
 * When a created entry is a folder, register walks it so its whole subtree is watched, and reports
 * the files already inside it as created, since their own events came before the watch existed.
 * Every listener call happens on the thread that called start, reading the plain LinkedList of
 * listeners.
 */
package welrodex.solr.filewatcher;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.List;

/**
 * Watches a folder and every folder under it, including folders made after start, and tells each
 * listener of the files and folders created, modified and deleted there.
 */
public class FileWatcher {
	
	public FileWatcher(Path dir) {
		this.dir = dir;
	}
	
	public void addFileWatchListener(FileWatchListener listener) {
		listeners.add(listener);
	}
	
	/**
	 * Delivers events until the thread is interrupted, then throws InterruptedException.
	 */
	public void start() throws IOException, InterruptedException {
		WatchService service = dir.getFileSystem().newWatchService();
		try {
			// isNew is false here, so files present when start begins are not reported.
			register(service, dir, false);
			while (true) {
				// take blocks until some key has events; an interrupt ends it with
				// InterruptedException, and finally closes the service.
				WatchKey key = service.take();
				for (WatchEvent<?> event: key.pollEvents()) {
					// OVERFLOW carries no name: events were lost, and nothing tells which.
					if (event.context() == null)
						continue;
					// The context is relative to the folder that was registered, so a key for sub
					// with context a.txt gives sub/a.txt.
					Path path = ((Path)key.watchable()).resolve((Path)event.context());
					// Registering comes before fire, so files found in the new folder are reported
					// as created before the folder's own create.
					if (event.kind() == ENTRY_CREATE && Files.isDirectory(path))
						register(service, path, true);
					fire(event.kind(), path);
				}
				// Without reset the key is not signalled again and that folder's later events
				// never arrive.
				key.reset();
			}
		} finally {
			service.close();
		}
	}
	
	/**
	 * Registers the folder and those under it. In a new folder, files made before it was
	 * registered are reported as created.
	 */
	private void register(final WatchService service, Path start, final boolean isNew) throws IOException {
		Files.walkFileTree(start, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path d, BasicFileAttributes attrs) throws IOException {
				// walkFileTree pre-visits the start folder too, so start itself is registered
				// here.
				d.register(service, ENTRY_CREATE, ENTRY_MODIFY, ENTRY_DELETE);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				if (isNew)
					fire(ENTRY_CREATE, file);
				return FileVisitResult.CONTINUE;
			}
			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// A folder that can't be read is left unwatched, and the rest are watched.
				return FileVisitResult.CONTINUE;
			}
		});
	}
	
	/**
	 * Any kind other than create or modify goes to fileDeleted; overflow never arrives, since
	 * start drops events without a name.
	 */
	private void fire(WatchEvent.Kind<?> kind, Path path) {
		FileWatchEvent event = new FileWatchEvent(path);
		for (FileWatchListener listener: listeners) {
			if (kind == ENTRY_CREATE)
				listener.fileCreated(event);
			else if (kind == ENTRY_MODIFY)
				listener.fileModified(event);
			else
				listener.fileDeleted(event);
		}
	}
	
	private Path dir;
	private List<FileWatchListener> listeners = new LinkedList<FileWatchListener>();
	
}
