/*
 * Tests FileSystemSolr against a running core: crawl and sweep counts, adding and removing one
 * file, resuming an interrupted crawl, the static start loop and reading the cores of a Solr home.
 * Messages from the eventlog logger are captured into a shared list, so tests can assert on the
 * text that was logged. Each test writes under a temporary folder, and clean removes only the
 * index entries under that folder, leaving the core's other documents alone.
 */
package welrodex.solr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.apache.solr.common.SolrDocument;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs against collection1 of the Solr that solr.sh starts, on jetty.port.
 */
public class FileSystemSolrTest {
	
	/**
	 * The port comes from the jetty.port property and defaults to 8983.
	 */
	private static final String SOLR = "http://localhost:" + System.getProperty("jetty.port", "8983") + "/solr/";
	private static final Logger EVENTLOG = Logger.getLogger("eventlog");
	/**
	 * A synchronized list, because start's background work and the test thread both touch it.
	 */
	private static final List<String> log = new Vector<String>();
	
	static {
		// Added once per JVM; it keeps each record's message string in arrival order, and tests
		// read the last entry or search the list.
		EVENTLOG.addHandler(new Handler() {
			public void publish(LogRecord record) {
				log.add(record.getMessage());
			}
			public void flush() {}
			public void close() {}
		});
	}
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private FileSystemSolr solr = new FileSystemSolr(SOLR + "collection1");
	
	@After
	public void clean() throws Exception {
		// Stops what start left running, then drops the home property so the next test begins
		// without one.
		FileSystemSolr.interrupt();
		System.clearProperty("solr.solr.home");
		// getFiles yields canonical files, so they are compared with the canonical root; a
		// non-canonical root would match nothing and leave entries behind.
		for (File file: solr.getFiles())
			if (file.getPath().startsWith(folder.getRoot().getCanonicalPath()))
				solr.removeFileIndex(file);
		// Clears the resume point so a leftover id can't make the next test's crawl skip files.
		solr.saveInterruptedId(null);
	}
	
	@Test
	public void logsTheBundlesText() {
		FileSystemSolr.info("INFO_CRAWL_COMPLETED", 2);
		// INFO_CRAWL_COMPLETED with 2 fills {0} of the bundle's pattern, and the result must be
		// the newest log entry.
		assertEquals("Crawl completed: 2 indexed.", log.get(log.size() - 1));
	}
	
	@Test
	public void pings() {
		assertTrue(solr.ping());
		// A core the server lacks makes ping return false rather than throw.
		assertFalse(new FileSystemSolr(SOLR + "nosuchcore").ping());
	}
	
	@Test
	public void crawlsGetsAndSweeps() throws Exception {
		File a = write("a.txt", "alpha gamma");
		File b = write("Sub/B.txt", "beta");
		File empty = write("empty.txt", "");
		// a.txt and Sub/B.txt are indexed, and empty.txt is not, so the count is 2.
		assertEquals(2, solr.crawl(folder.getRoot()));
		assertEquals(0, solr.sweep());
		assertTrue(solr.getFiles().containsAll(Arrays.asList(url(a), url(b))));
		assertFalse(solr.getFiles().contains(url(empty)));
		assertEquals(Arrays.asList(url(a)), solr.getFiles("content:gamma"));
		// Unchanged files are not indexed again, so a second crawl counts 0.
		assertEquals(0, solr.crawl(folder.getRoot()));
		write("Sub/B.txt", "beta changed");
		// Only the rewritten B.txt is indexed again, giving 1.
		assertEquals(1, solr.crawl(folder.getRoot()));
		b.delete();
		write("a.txt", "");
		// Sweep drops both the deleted B.txt and a.txt, which is now empty: 2.
		assertEquals(2, solr.sweep());
		assertFalse(solr.getFiles().contains(url(a)));
		assertFalse(solr.getFiles().contains(url(b)));
	}
	
	@Test
	public void resumesAnInterruptedCrawl() throws Exception {
		write("a.txt", "alpha");
		write("b.txt", "beta");
		// With the interrupt flag set, crawl throws InterruptedException and saves the file it
		// stopped at as the resume point.
		Thread.currentThread().interrupt();
		try {
			solr.crawl(folder.getRoot());
			fail();
		} catch (InterruptedException e) {}
		File first = new File(solr.loadInterruptedId());
		// Whichever file the crawl stopped at, the other one becomes the saved point.
		File second = new File(first.getParent(), first.getName().equals("a.txt") ? "b.txt" : "a.txt");
		solr.saveInterruptedId(second.getPath());
		// Interrupted before the resume point: the point stays.
		Thread.currentThread().interrupt();
		try {
			solr.crawl(folder.getRoot());
			fail();
		} catch (InterruptedException e) {}
		assertEquals(second.getPath(), solr.loadInterruptedId());
		log.clear();
		// Resuming at second skips first, so one file is indexed and the saved point is cleared.
		assertEquals(1, solr.crawl(folder.getRoot()));
		assertTrue(log.contains("Crawl resumed where it was interrupted."));
		assertTrue(solr.getFiles().contains(url(second)));
		assertFalse(solr.getFiles().contains(url(first)));
		assertNull(solr.loadInterruptedId());
		// A saved file that is gone, or in another core's folder, skips nothing.
		solr.saveInterruptedId(new File(folder.getRoot(), "gone.txt").getPath());
		// gone.txt is not found, so nothing is skipped; first, skipped before, is now indexed, and
		// unchanged second is not, giving 1.
		assertEquals(1, solr.crawl(folder.getRoot()));
	}
	
	@Test
	public void addsAndRemovesOneFile() throws Exception {
		// A null, a folder and an empty file are all refused with false.
		assertFalse(solr.addFileIndex(null));
		assertFalse(solr.addFileIndex(folder.getRoot()));
		assertFalse(solr.addFileIndex(write("empty.txt", "")));
		File a = write("a.txt", "alpha");
		assertTrue(solr.addFileIndex(a));
		assertTrue(solr.getFiles().contains(url(a)));
		assertTrue(solr.removeFileIndex(a));
		assertFalse(solr.getFiles().contains(url(a)));
		assertNotNull(solr.optimize());
	}
	
	@Test
	public void readsNumbersAndInterrupts() {
		SolrDocument doc = new SolrDocument();
		doc.setField("n", 12L);
		doc.setField("s", "34");
		doc.setField("x", "12x");
		// A Long value or a numeric string is read as a number; an unparseable string or a missing
		// field gives 0.
		assertEquals(12, FileSystemSolr.getLong(doc, "n"));
		assertEquals(34, FileSystemSolr.getLong(doc, "s"));
		assertEquals(0, FileSystemSolr.getLong(doc, "x"));
		assertEquals(0, FileSystemSolr.getLong(doc, "missing"));
		// The InterruptedException is found two causes deep, so the cause chain is followed past
		// the first level.
		assertTrue(FileSystemSolr.isInterrupted(new RuntimeException(new Exception(new InterruptedException()))));
		assertFalse(FileSystemSolr.isInterrupted(new RuntimeException(new Exception())));
	}
	
	@Test
	public void startKeepsEachCoreInStep() throws Exception {
		File a = write("files/a.txt", "alpha");
		home();
		log.clear();
		FileSystemSolr.start();
		// Polls up to 300 times 100 ms, 30 s, for start's first pass to log that its optimize
		// completed.
		for (int i = 0; i < 300 && !log.contains("Optimize completed."); i++)
			Thread.sleep(100);
		// The missing core's crawldir doesn't exist, so start logs that and still serves
		// collection1.
		assertTrue(log.contains("Core missing: crawldir " + new File(folder.getRoot(), "nofolder") + " is not a folder."));
		assertTrue(solr.getFiles().contains(url(a)));
		File b = write("files/b.txt", "beta");
		// b.txt appears after start, so it has to reach the index through the watcher within 10 s.
		await(b, true);
		a.delete();
		await(a, false);
	}
	
	@Test
	public void readsTheCoresOfTheHome() throws Exception {
		home();
		List<SolrCoreInfo> infos = SolrCoreInfo.getSolrCoreInfos();
		// Cores come back in solr.xml order, each with its core.properties readable through
		// getProperty.
		assertEquals("collection1", infos.get(0).name);
		assertEquals(new File(folder.getRoot(), "files").getPath(), infos.get(0).getProperty("crawldir"));
		assertEquals("missing", infos.get(1).name);
	}
	
	/**
	 * A Solr home with collection1, whose crawldir is the folder files, and the core missing, whose
	 * crawldir names no folder.
	 */
	private void home() throws Exception {
		write("home/solr.xml", "<solr><cores><core name=\"collection1\" instanceDir=\"c1\"/>"
				+ "<core name=\"missing\" instanceDir=\"c2\"/></cores></solr>");
		write("home/c1/core.properties", "crawldir=" + new File(folder.getRoot(), "files").getPath());
		write("home/c2/core.properties", "crawldir=" + new File(folder.getRoot(), "nofolder").getPath());
		System.setProperty("solr.solr.home", new File(folder.getRoot(), "home").getPath());
	}
	
	private File write(String name, String text) throws Exception {
		File file = new File(folder.getRoot(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes("UTF-8"));
		return file;
	}
	
	private static File url(File file) throws Exception {
		// Index entries are compared as canonical files, so a temporary root reached through a
		// link still matches.
		return file.getCanonicalFile();
	}
	
	private void await(File file, boolean indexed) throws Exception {
		// Polls up to 100 times 100 ms, then asserts once more so a timeout fails on the state
		// actually found.
		for (int i = 0; i < 100 && solr.getFiles().contains(url(file)) != indexed; i++)
			Thread.sleep(100);
		assertEquals(indexed, solr.getFiles().contains(url(file)));
	}
	
}
