/*
 * Keeps a Solr index in step with a folder tree on disk. For each core whose core.properties sets
 * crawldir, start launches two threads. One pings the core, sweeps out entries whose file is gone
 * or empty, crawls the tree to add new or changed files through the extract handler, and then
 * optimizes. The other watches the tree and indexes or deletes single files as events arrive.
 * Documents are keyed by the lower-cased path and store size and modification time so a crawl can
 * skip unchanged files, and an interrupted crawl records its position in solr.interrupted so the
 * next crawl resumes there.
 */
package welrodex.solr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServer;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.StreamingResponseCallback;
import org.apache.solr.client.solrj.impl.HttpSolrServer;
import org.apache.solr.client.solrj.request.ContentStreamUpdateRequest;
import org.apache.solr.client.solrj.request.SolrPing;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.UpdateResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.util.NamedList;
import org.xml.sax.SAXException;

import welrodex.solr.filewatcher.FileWatchEvent;
import welrodex.solr.filewatcher.FileWatchListener;
import welrodex.solr.filewatcher.FileWatcher;

public class FileSystemSolr {
	
	static {
		// Message keys passed to info, warning and severe are resolved against this base name,
		// which is set once when the class loads.
		Messages.setDefaultBaseName("resources/messages");		
	}
	
	/**
	 * Formats the message for key with args and logs it at INFO on the shared "eventlog" logger;
	 * warning and severe below do the same at their levels.
	 */
	public static void info(String key, Object... args) {
		Logger.getLogger("eventlog").info(Messages.get(key, args));
	}
	
	public static void warning(String key, Object... args) {
		Logger.getLogger("eventlog").warning(Messages.get(key, args));
	}	

	public static void severe(String key, Object... args) {		
		Logger.getLogger("eventlog").severe(Messages.get(key, args));
	}	
	
	/**
	 * Logs the full stack trace of t, causes included, as a single INFO record so the trace is not
	 * split across log entries.
	 */
	public static void info(Throwable t) {
		StringWriter s = null;
		PrintWriter w = null;
		try {
			s = new StringWriter();
			w = new PrintWriter(s);
			t.printStackTrace(w);
			w.flush();
			Logger.getLogger("eventlog").info(s.toString());
		} finally {
			try {
				w.close();
			} catch (Exception e) {}
			try {
				s.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Same as info(Throwable), but at WARNING level.
	 */
	public static void warning(Throwable t) {
		StringWriter s = null;
		PrintWriter w = null;
		try {
			s = new StringWriter();
			w = new PrintWriter(s);
			t.printStackTrace(w);
			w.flush();
			Logger.getLogger("eventlog").warning(s.toString());
		} finally {
			try {
				w.close();
			} catch (Exception e) {}
			try {
				s.close();
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Same as info(Throwable), but at SEVERE level.
	 */
	public static void severe(Throwable t) {
		StringWriter s = null;
		PrintWriter w = null;
		try {
			s = new StringWriter();
			w = new PrintWriter(s);
			t.printStackTrace(w);
			w.flush();
			Logger.getLogger("eventlog").severe(s.toString());
		} finally {
			try {
				w.close();
			} catch (Exception e) {}
			try {
				s.close();
			} catch (Exception e) {}
		}
	}
	
	public FileSystemSolr(String baseUrl) {
		this.baseUrl = baseUrl;
		server = new HttpSolrServer(baseUrl);
	}
	
	public String getBaseUrl() {
		return baseUrl;
	}
	
	/**
	 * Returns true only when the core answers with status OK, ignoring case; any failure, such as
	 * no connection or a missing status, yields false instead of an exception.
	 */
	public boolean ping() {
		try {
			SolrRequest ping = new SolrPing();    
			NamedList<Object> list = server.request(ping);
			String status = list.get("status").toString();
			if (!status.equalsIgnoreCase("OK"))  		
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public List<File> getFiles() throws SolrServerException {
		return getFiles(null);
	}
	
	/**
	 * Returns one File per matching document, built from its stored url field; a null query
	 * matches every document, and each result must carry a url value.
	 */
	public List<File> getFiles(String q) throws SolrServerException {
		List<File> files = new LinkedList<File>();		
		if (q == null)
			q = "*:*";
		SolrQuery query = new SolrQuery(q);	
		query.setFields("url");
		// Integer.MAX_VALUE asks for every matching file in one response instead of paging.
		query.setRows(Integer.MAX_VALUE);
		QueryResponse response = server.query(query);
		for (SolrDocument doc : response.getResults()) {
			String url = doc.get("url").toString();
			File file = new File(url);
			files.add(file);
		}
		return files;
	}
	
	/**
	 * Streams every indexed document instead of loading them all, and deletes each one whose file
	 * is missing or empty, committing after each delete; returns how many were removed. A failed
	 * delete is logged and the stream goes on. Other failures are logged, and the count so far is
	 * returned.
	 */
	public int sweep() throws SolrServerException, IOException, InterruptedException {
		info("INFO_SWEEP_STARTED");		
		final AtomicInteger count = new AtomicInteger(0);		
		SolrQuery query = new SolrQuery("*:*");		
		query.setFields("id", "url");
		query.setRows(Integer.MAX_VALUE);	
		try {
			server.queryAndStreamResponse(query, new StreamingResponseCallback() {			
				public void streamDocListInfo(long numFound, long start, Float maxScore) {}			
				public void streamSolrDocument(SolrDocument doc) {
					// An interrupt is wrapped in a RuntimeException to escape the callback; the
					// outer handler finds it through isInterrupted and rethrows it as
					// InterruptedException.
					if (Thread.interrupted())
						throw new RuntimeException(new InterruptedException());				
					String id = doc.get("id").toString();					
					// The id is lower-cased; url keeps the path's case.
					File file = new File(doc.get("url").toString());	
					// File.length gives 0 for a missing file as well, and empty files are never
					// indexed, so both cases drop the entry.
					if (!file.exists() || file.length() == 0) {
						try {
							server.deleteById(id);
							server.commit();
							count.incrementAndGet();
						} catch (Throwable t) {
							warning("ERROR_DELETE_INDEX_BY_ID", id);
						}
					}
				}
			});
		} catch (Throwable t) {			
			if (isInterrupted(t)) {
				info("INFO_SWEEP_INTERRUPTED");
				throw new InterruptedException("sweep");
			} else {
				severe(t);
			}
		} finally {
			info("INFO_SWEEP_COMPLETED", count.intValue());
		}
		return count.intValue();
	}
	
	public int crawl(final File dir) throws IOException, InterruptedException {
		return crawl(dir.toPath());
	}
	
	/**
	 * Walks the tree and reindexes each non-empty file that has no document under its id, or whose
	 * size or modification time differs from the stored size_l and last_modified_l; returns the
	 * number of files sent. If solr.interrupted holds an id, files are skipped until that id is
	 * reached, and work resumes from that file. On interrupt, the id of the file being visited is
	 * saved for the next run.
	 */
	public int crawl(final Path dir) throws IOException, InterruptedException {	
		final AtomicInteger count = new AtomicInteger(0);
		// One-element arrays let the anonymous visitor write values that the enclosing method
		// reads after the walk.
		final String[] interruptedId = new String[1];
		final String[] previousInterruptedId = new String[1];
		previousInterruptedId[0] = loadInterruptedId();	
		if (previousInterruptedId[0] != null)
			info("INFO_CRAWL_RESUMED");
		else
			info("INFO_CRAWL_STARTED");
		try {
			Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {	
				@Override
				public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
					try {
						File f = file.toFile();			
						String id = f.getAbsolutePath().toLowerCase();			
						if (Thread.interrupted()) {
							// While this run is still skipping toward an earlier saved id, that id
							// is kept, so a second interrupt does not move the resume point past
							// files never reached.
							interruptedId[0] = (previousInterruptedId[0] != null) ? previousInterruptedId[0]: id;								
							throw new RuntimeException(new InterruptedException());
						}
						// Reaching the saved id clears it, so this file and every later one are
						// processed.
						if (previousInterruptedId[0] != null && previousInterruptedId[0].equals(id)) {
							// interrupted file.
							previousInterruptedId[0] = null;
						}
						if (previousInterruptedId[0] != null)
							return FileVisitResult.CONTINUE;
						long size = f.length();
						long lastModified = f.lastModified();
						// Empty files are left out, matching addFileIndex, which refuses them.
						if (size == 0)
							return FileVisitResult.CONTINUE;
						// The id is escaped because paths contain characters such as ':' and '\'
						// that the query parser treats as syntax.
						SolrQuery query = new SolrQuery("id:" + ClientUtils.escapeQueryChars(id));
						query.setFields("size_l", "last_modified_l");
						query.setRows(1);
						QueryResponse response = server.query(query);
						boolean isRequiresUpdateIndex = false;
						if (response.getResults().getNumFound() == 0) {
							// Not indexed before.
							isRequiresUpdateIndex = true;
						}
						for (SolrDocument doc: response.getResults()) {
							long solrSize = getLong(doc, "size_l");
							long solrLastModified = getLong(doc, "last_modified_l");
							// Example: a file now 1200 bytes long, stored with size_l 1000, is
							// re-sent even if its modification time is unchanged; a stored value
							// that getLong cannot read becomes 0 and also differs.
							if (size != solrSize || lastModified != solrLastModified) {												
								// File changed.
								isRequiresUpdateIndex = true;
							}
						}
						if (isRequiresUpdateIndex) {
							try {
								addFileIndex(f);
								count.incrementAndGet();
							} catch (Throwable t) {
								warning("ERROR_UPDATE_INDEX", f.getAbsolutePath());					
							}
						}
					} catch (SolrServerException e) {
						// visitFile may only throw IOException, so this checked exception is
						// wrapped; it ends the walk and is logged by the outer handler.
						throw new RuntimeException(e);
					}				
					return FileVisitResult.CONTINUE;			
				}			
				@Override
				public FileVisitResult visitFileFailed(Path file, IOException exc) {
					// An unreadable file or folder is logged and skipped, and the walk continues.
					warning("ERROR_UPDATE_INDEX", file.toFile().getAbsolutePath());
					return FileVisitResult.CONTINUE;
				}
			});
		} catch (Throwable t) {			
			// Unwraps the RuntimeException thrown by the visitor to tell an interrupt apart from
			// other failures.
			if (isInterrupted(t)) {			
				info("INFO_CRAWL_INTERRUPTED");
				saveInterruptedId(interruptedId[0]);
				throw new InterruptedException("crawl");
			} else {
				severe(t);
			}
		} finally {
			info("INFO_CRAWL_COMPLETED", count.intValue());		
		}
		// Reached after a full walk or a logged failure; clearing the saved id stops the next
		// crawl from skipping files.
		saveInterruptedId(null);
		// The saved file is not in this tree, or is gone, so every file was skipped: crawl again.
		if (previousInterruptedId[0] != null)
			return crawl(dir);
		return count.intValue();
	}
	
	/**
	 * Asks the core to merge its index segments. On a failure that is not an interrupt, it logs
	 * the error and returns null.
	 */
	public UpdateResponse optimize() throws SolrServerException, IOException, InterruptedException {
		UpdateResponse response = null;
		info("INFO_OPTIMIZE_STARTED");
		try {
			response = server.optimize();
		} catch (Throwable t) {			
			if (isInterrupted(t)) {			
				info("INFO_OPTIMIZE_INTERRUPTED");
				throw new InterruptedException("optimize");
			} else {
				severe(t);
			}
		}
		info("INFO_OPTIMIZE_COMPLETED");
		return response;
	}
	
	/**
	 * Sends the file to the /update/extract handler with literal fields: id (lower-cased canonical
	 * path), url (canonical path with its case kept), and the size_l and last_modified_l values
	 * that crawl compares later. Returns false with no request for null, a folder, or an empty or
	 * missing file.
	 */
	public boolean addFileIndex(File file) throws IOException, SolrServerException {
		if (file == null || file.isDirectory())
			return false;
		if (file.length() == 0)
			return false;
		String contentType = getContentType(file);		
		// The canonical form resolves '..' and symbolic links before the path becomes the id and
		// url.
		String url = file.getCanonicalFile().getAbsolutePath();
		String id = url.toLowerCase();		
		ContentStreamUpdateRequest request = new ContentStreamUpdateRequest("/update/extract");				
		request.addFile(file, contentType);
		request.setParam("literal.id", id);
		request.setParam("literal.url", url);
		request.setParam("literal.size_l", "" + file.length());
		request.setParam("literal.last_modified_l", "" + file.lastModified());
		// Commits with the request itself, without waiting for a flush or a new searcher.
		request.setAction(ContentStreamUpdateRequest.ACTION.COMMIT, false, false);
		server.request(request);			
		return true;
	}
	
	/**
	 * Deletes the document stored under the lower-cased canonical path and commits at once.
	 * isDirectory is false for a path that no longer exists, so deleted files pass the check.
	 */
	public boolean removeFileIndex(File file) throws IOException, SolrServerException {
		if (file == null || file.isDirectory())
			return false;
		String url = file.getCanonicalFile().getAbsolutePath();		
		// Documents are indexed under the lower-cased path.
		server.deleteById(url.toLowerCase());	
		server.commit();
		return true;
	}
	
	/**
	 * Writes id as UTF-8 to solr.interrupted in the working directory, replacing earlier content;
	 * null deletes the file so the next crawl starts from the top.
	 */
	public void saveInterruptedId(String id) throws IOException {
		File file = new File("solr.interrupted");
		if (id != null) {
			Writer writer = null;
			try {
				writer = new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8"));
				writer.write(id);
			} finally {
				if (writer != null)
					writer.close();
			}
		} else {
			if (file.exists())
				file.delete();
		}
	}
	
	/**
	 * Returns the first line of solr.interrupted, or null when the file is absent or empty.
	 */
	public String loadInterruptedId() throws IOException {
		File file = new File("solr.interrupted");
		if (file.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.forName("UTF-8")));
				return reader.readLine();
			} finally {
				if (reader != null)
					reader.close();
			}
		}
		return null;
	}
	
	/**
	 * probeContentType returns null when it cannot tell the type; the generic binary type is then
	 * sent so the request still names one.
	 */
	public static String getContentType(File file) throws IOException {
		String contentType = Files.probeContentType(file.toPath());
		if (contentType == null)
			contentType = "application/octet-stream";		
		return contentType;
	}
	
	/**
	 * Reads a field stored either as a Number or as text. A missing field, any other type, or text
	 * that cannot be parsed gives 0; for example, "1200" gives 1200 and "12a" gives 0.
	 */
	public static long getLong(SolrDocument doc, String field) {
		Object o = doc.get(field);
		try {			
			if (o instanceof Number) {
				return ((Number)o).longValue();
			} else if (o instanceof String) {
				return Long.valueOf((String)o);				
			} else {
				return 0l;	
			}
		} catch (Exception e) {
			return 0l;
		}		
	}
	
	/**
	 * Walks the cause chain, so an InterruptedException wrapped by a callback is still found.
	 */
	public static boolean isInterrupted(Throwable t) {
		while (t != null) {
			if (t instanceof InterruptedException)
				return true;
			t = t.getCause();
		}
		return false;
	}
	
	/**
	 * Starts every core's threads. When the program is stopped, interrupts them and waits for them
	 * to end, so that an interrupted crawl saves where it stopped.
	 */
	public static void main(String[] args) throws Exception {
		// The hook interrupts every thread and then joins each one, so an interrupted crawl can
		// save its position before the JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				interrupt();
				for (Thread thread: threads) {
					try {
						thread.join();
					} catch (InterruptedException e) {}
				}
			}
		}));
		start();
	}
	
	public static void start() throws ParserConfigurationException, SAXException, IOException {
		// Cores with no crawldir, or a blank one, are skipped; forward slashes become the platform
		// separator, and a path that is not an existing folder is logged.
		for (SolrCoreInfo info: SolrCoreInfo.getSolrCoreInfos()) {
			String crawldir = info.getProperty("crawldir");			
			if (crawldir == null || crawldir.trim().length() == 0)
				continue;			
			File dir = new File(crawldir.replace("/", File.separator));	
			if (dir.exists() && dir.isDirectory()) {
				info("INFO_CRAWLDIR_ENABLED", info.name, dir.getCanonicalFile().getAbsolutePath());
				String baseUrl = "http://" + getHost() + ":" + getPort() + "/" + getHostContext() + "/" + info.name;
				start(baseUrl, dir);
			} else {
				warning("ERROR_CRAWLDIR", info.name, crawldir);
			}
		}
	}
	
	/**
	 * Every thread started by start(baseUrl, crawldir), two per enabled core, so that interrupt
	 * and the shutdown hook can reach them.
	 */
	private static List<Thread> threads = new LinkedList<Thread>();
		
	/**
	 * Starts the crawl thread and the watcher thread for one core; both share one FileSystemSolr
	 * instance.
	 */
	private static void start(final String baseUrl, final File crawldir) {
		final FileSystemSolr fss = new FileSystemSolr(baseUrl);
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					// Tries up to 31 pings spaced 100 ms apart, about 3 seconds in all, and gives
					// up with an exception after the last one fails.
					for (int i = 0; i <= 30; i++) {
						if (fss.ping())
							break;
						if (i == 30)
							throw new RuntimeException("Can't connect: " + baseUrl);
						Thread.sleep(100);
					}
					// Sweep runs first to drop entries for vanished files, then crawl adds or
					// updates files, then optimize merges segments. An interrupt ends the thread
					// without logging.
					try {
						fss.sweep(); 	
						fss.crawl(crawldir);	
						fss.optimize();				
					} catch (SolrServerException e) {
						throw new RuntimeException(e);
					} catch (IOException e) {
						throw new RuntimeException(e);
					}	
				} catch (Throwable t) {
					if (!isInterrupted(t))
						severe(t);
				}
			}			
		});
		threads.add(thread);
		thread.start();
		// Reindexes created or modified files and removes deleted ones as watch events arrive;
		// events for folders are ignored, and each failure is logged without stopping the watcher.
		thread = new Thread(new Runnable() {
			public void run() {
				try {
					FileWatcher watcher = new FileWatcher(crawldir.toPath());
					watcher.addFileWatchListener(new FileWatchListener() {
						public void fileCreated(FileWatchEvent event) {
							File file = event.getPath().toFile();
							if (file.isDirectory())
								return;
							try {
								fss.addFileIndex(file);
							} catch (Throwable t) {
								severe(t);
							}
						}
						public void fileModified(FileWatchEvent event) {
							File file = event.getPath().toFile();
							if (file.isDirectory())
								return;
							try {
								fss.addFileIndex(file);
							} catch (Throwable t) {
								severe(t);
							}
						}
						public void fileDeleted(FileWatchEvent event) {
							File file = event.getPath().toFile();
							if (file.isDirectory())
								return;
							try {
								fss.removeFileIndex(file);
							} catch (Throwable t) {
								severe(t);
							}
						}
					});						
					watcher.start();
				} catch (Throwable t) {
					if (!isInterrupted(t))
						severe(t);
				}
			}			
		});		
		threads.add(thread);
		thread.start();
	}
	
	/**
	 * Interrupts every registered thread; exceptions from a single thread are ignored so the rest
	 * are still reached.
	 */
	public static void interrupt() {
		for (Thread thread: threads) {
			try {
				thread.interrupt();
			} catch (Exception e) {}
		}
	}
	
	private static String getHost() {
		return "localhost";
	}	
	
	/**
	 * Uses the jetty.port system property, falling back to 8983 when it is unset or not a number.
	 */
	private static int getPort() {
		String port = System.getProperty("jetty.port");
		if (port != null) {
			try {
				return Integer.parseInt(port);
			} catch (Exception e) {
				return 8983;
			}
		} else {
			return 8983;
		}
	}	
	
	private static String getHostContext() {
		return "solr";
	}	
	
	private SolrServer server;
	private String baseUrl;
	
}
