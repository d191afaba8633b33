/*
 * Runs a FileWatcher on its own thread over a temporary folder and turns listener calls into
 * strings on a blocking queue. It checks create, modify and delete in a folder that existed before
 * start, then a create in a folder made later, and finally that an interrupt ends start with
 * InterruptedException.
 */
package welrodex.solr.filewatcher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileWatcherTest {
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private BlockingQueue<String> events = new LinkedBlockingQueue<String>();
	
	@Test
	public void deliversTheTreesEventsUntilInterrupted() throws Exception {
		File sub = folder.newFolder("sub");
		final FileWatcher watcher = new FileWatcher(folder.getRoot().toPath());
		watcher.addFileWatchListener(new FileWatchListener() {
			public void fileCreated(FileWatchEvent event) {
				events.add("created " + event.getPath());
			}
			public void fileModified(FileWatchEvent event) {
				events.add("modified " + event.getPath());
			}
			public void fileDeleted(FileWatchEvent event) {
				events.add("deleted " + event.getPath());
			}
		});
		// A one-element array lets the thread hand back whatever start threw.
		final Throwable[] ended = new Throwable[1];
		Thread thread = new Thread() {
			public void run() {
				try {
					watcher.start();
				} catch (Throwable t) {
					ended[0] = t;
				}
			}
		};
		thread.start();
		// Gives start time to register the tree; changes made before that would go unseen.
		Thread.sleep(500);
		File file = new File(sub, "a.txt");
		Files.write(file.toPath(), "one".getBytes());
		expect("created " + file);
		// The first write may also produce modify events; clearing them means the next modified
		// matched comes from the second write.
		events.clear();
		Files.write(file.toPath(), "two".getBytes());
		expect("modified " + file);
		file.delete();
		expect("deleted " + file);
		// later is made after start, so b.txt is reported either by the new folder's watch or by
		// register's walk.
		File later = new File(folder.newFolder("later"), "b.txt");
		Files.write(later.toPath(), "three".getBytes());
		expect("created " + later);
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
		assertTrue(ended[0] instanceof InterruptedException);
	}
	
	private void expect(String event) throws InterruptedException {
		String e;
		do {
			e = events.poll(10, TimeUnit.SECONDS);
			// Waits up to 10 s for each event and skips others; a timeout fails with the expected
			// text as its message.
			assertNotNull(event, e);
		} while (!e.equals(event));
	}
	
}
