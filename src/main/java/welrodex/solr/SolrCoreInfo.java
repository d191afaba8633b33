/*
 * Lists the cores declared in solr.xml under the Solr home and reads each core's core.properties
 * on demand. getSolrCoreInfos parses solr.xml into one instance per core element, holding its name
 * and instanceDir. getProperty then loads core.properties from that instance directory once and
 * caches it. The home comes from the solr.solr.home property, or "solr" relative to the working
 * directory.
 */
package welrodex.solr;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class SolrCoreInfo {
		
	/**
	 * Prints each core's crawldir, or null where it is not set.
	 */
	public static void main(String[] args) throws Exception {
		for (SolrCoreInfo info: getSolrCoreInfos())
			System.out.println(info.getProperty("crawldir"));
	}
	
	public static List<SolrCoreInfo> getSolrCoreInfos() throws ParserConfigurationException, SAXException, IOException {
		List<SolrCoreInfo> list = new LinkedList<SolrCoreInfo>();
		File solrXml = new File(getSolrHome() + File.separator + "solr.xml");
		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities.
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
		Document document = documentBuilder.parse(solrXml);
		Element solr = document.getDocumentElement();
		// getElementsByTagName searches all descendants, so core elements at any depth are
		// counted; each must have name and instanceDir attributes.
		NodeList coreList = solr.getElementsByTagName("core");
		for (int i = 0; i < coreList.getLength(); i++) {
			Node core = coreList.item(i);
			SolrCoreInfo info = new SolrCoreInfo();
			info.name = core.getAttributes().getNamedItem("name").getNodeValue();
			info.instanceDir = core.getAttributes().getNamedItem("instanceDir").getNodeValue();
			list.add(info);
		}
		return list;
	}
	
	public String getProperty(String propertyName) throws IOException {
		// core.properties is read on the first call that succeeds. Later calls use the cached values.
		if (properties == null) {
			// Load core.properties from the core's instance directory.
			File file = new File(getSolrHome() + File.separator + instanceDir + File.separator + "core.properties");
			Properties properties = new Properties();
			InputStream stream = null;
			try {
				stream = new FileInputStream(file);
				properties.load(stream);
			} finally {
				if (stream != null)
					stream.close();
			}
			this.properties = properties;
		}
		return properties.getProperty(propertyName);
	}
			
	/**
	 * Example: "/opt/solr/" on Windows becomes "\opt\solr". The trailing separator is dropped so
	 * paths joined with File.separator do not double it.
	 */
	private static String getSolrHome() {
		String solrHome = System.getProperty("solr.solr.home");
		if (solrHome == null)
			solrHome = "solr";
		solrHome = solrHome.replace("/", File.separator);
		if (solrHome.endsWith(File.separator))
			solrHome = solrHome.substring(0, solrHome.length() - File.separator.length());
		return solrHome;
	}
	
	protected String name;	
	protected String instanceDir;
	/**
	 * Stays null until getProperty loads core.properties, then holds the cached values.
	 */
	private Properties properties;
	
}
