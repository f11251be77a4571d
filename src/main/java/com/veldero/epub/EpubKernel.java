/*
 * Unpacks an EPUB zip into a per-book folder under the cache directory, then opens that folder by
 * parsing container.xml to find the OPF package, the OPF for metadata, manifest and spine, and the
 * NCX for a nested table of contents. Calls must follow an order: initDirs builds the shared XML
 * parser and sets dirsReady, which unpack and open require, and open sets opened, which every
 * parse step and loadReadRecord require. Spine positions are kept as decimal string keys, and
 * hrefToId with idrefToIndex turns a table-of-contents anchor back into a spine position.
 * Pagination records are saved to and loaded from an XML file inside the extracted folder.
 */
package com.veldero.epub;

import com.veldero.exception.DecodeException;
import com.veldero.exception.NetworkException;
import com.veldero.exception.ReaderException;
import com.veldero.exception.StorageException;
import com.veldero.reader.model.TocEntry;
import com.veldero.reader.util.FileUtils;
import com.veldero.reader.util.XmlBuilder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class EpubKernel {

	private String epubPath;
	private String extractDir;
	private String contentDir;
	/**
	 * Holds at most one path, because parseContainer stops at the first package rootfile it finds.
	 */
	private ArrayList opfPaths;
	private HashMap metadata;
	private HashMap manifest;
	private HashMap hrefToId;
	/**
	 * Keys are spine positions as decimal strings ("0", "1", ...), and values are manifest ids.
	 */
	private HashMap spineIdrefs;
	/**
	 * Reverse of spineIdrefs; if an idref appears twice in the spine, its later position wins.
	 */
	private HashMap idrefToIndex;
	private int totalPages;
	/**
	 * Keyed by each record's chapter index as an Integer.
	 */
	private HashMap pageRecords;
	private String tocId;
	private TocEntry[] toc;
	private DocumentBuilderFactory factory;
	private DocumentBuilder documentBuilder;
	/**
	 * Together with recordId, this names the record file, e.g. scale 1.0f and id 1 give
	 * "read.rec_1_1.0".
	 */
	private float scale = 1.0f;
	private String rootFrom = "";
	private int recordId = 1;
	private boolean dirsReady = false;
	private boolean opened = false;
	private String workDir = "."; // 工作目录
	private String tempDir = ".";// 文件缓存目录


	// 获取目录树
	private TocEntry parseNavPoint(int index, Node n) {

		// Builds one TocEntry from a navPoint element and recurses into nested navPoints,
		// returning null for a non-element node; tag names are lower-cased so navPoint and
		// navLabel match in any case.
		TocEntry tocEntry = null;
		if (n != null && n.getNodeType() == Node.ELEMENT_NODE) {
			Element p = (Element) n;

			final ArrayList children = new ArrayList();

			String docTitle = "";
			String docAnchor = "";
			NodeList docChildNodes = p.getChildNodes();
			for (int i = 0; i < docChildNodes.getLength(); i++) {
				Node t = docChildNodes.item(i);
				if (t.getNodeType() == Node.ELEMENT_NODE) {
					Element f = (Element) t;
					String tagName = t.getNodeName().toLowerCase();

					if (tagName.equals("navlabel")) {
						// Requires each navLabel to hold a text element whose first child is the
						// title text.
						docTitle = f.getElementsByTagName("text").item(0)
								.getFirstChild().getNodeValue();
					} else if (tagName.equals("content")) {
						docAnchor = f.getAttribute("src");
					} else if (tagName.equals("navpoint")) {

						// Nested navPoints get depth plus one, so a child of a top-level entry
						// ends up at level 2.
						TocEntry childEntry = parseNavPoint(index + 1, f);
						children.add(childEntry);
					}
				}
			}
			tocEntry = new TocEntry();
			tocEntry.setTitle(docTitle);
			tocEntry.setAnchor(docAnchor);
			// index is the nesting depth: top-level entries get 1 and their children 2.
			tocEntry.setLevel((index + 1));
			// Leaf entries keep no children array at all rather than an empty one.
			if (children.size() > 0) {
				tocEntry.setChildren(
						(TocEntry[]) children.toArray(new TocEntry[0]));
			}

		}

		return tocEntry;
	}

	private void checkDirsReady() throws NetworkException {

		// Without initDirs there is no parser and no work or cache directory.
		if (!this.dirsReady)
			throw new NetworkException("EPUBKernel no init workDir and tempDir");

	}

	private void checkOpened() throws StorageException {

		// Every parse step depends on extractDir, which open sets before it marks the book opened.
		if (!this.opened)
			throw new StorageException(
					"EPUBKernel No open:epub file :" + this.extractDir);

	}

	// 解析META-INF/container.xml 文件
	private void parseContainer()
			throws StorageException, IOException, SAXException {

		this.checkOpened();

		// Paths are built with "/", which java.io.File also accepts on Windows.
		String filePath = this.extractDir + "/META-INF/container.xml";
		File contentFile = new File(filePath);
		FileInputStream contentInput = new FileInputStream(contentFile);
		Document document = this.documentBuilder.parse(contentInput);

		Element elementRootFiles = (Element) document.getElementsByTagName("rootfiles").item(0);
		NodeList nodeList = elementRootFiles.getChildNodes();

		// When rootfiles has no child nodes, opfPaths stays null and parseOpf then reads nothing.
		if (nodeList.getLength() > 0) {
			this.opfPaths = new ArrayList();
			for (int i = 0; i < nodeList.getLength(); i++) {

				String full_path = XmlBuilder.getAttributeAt(document, "rootfile", "full-path", i);
				String media_type = XmlBuilder.getAttributeAt(document, "rootfile", "media-type", i);
				String from = XmlBuilder.getAttributeAt(document, "rootfile", "from", i);
				// Set on each pass before the media-type test, so it holds the "from" value of the
				// last rootfile read.
				this.rootFrom = from;
				if (media_type.equals("application/oebps-package+xml")) {
					this.opfPaths.add(full_path);
					// 默认取第一个 content.opf文件
					break;
				}
			}
		}

	}

	// 解析 content.opf 文件
	private void parseOpf() throws StorageException, IOException, SAXException {

		this.checkOpened();

		// Only the first OPF path is used.
		if (this.opfPaths != null && this.opfPaths.size() > 0) {
			String filePath = this.extractDir + "/" + (String) this.opfPaths.get(0);
			File contentFile = new File(filePath);
			// Rejects an OPF path that resolves outside the extracted folder, such as one
			// containing "..".
			this.checkInsideExtractDir(contentFile);
			// content.opf所在目录
			this.contentDir = contentFile.getParentFile().toString();
			FileInputStream contentInput = new FileInputStream(contentFile);
			Document document = this.documentBuilder.parse(contentInput);
			this.metadata = new HashMap();
			// 采集元数据
			// 书名
			this.metadata.put("title", XmlBuilder.getTextAt(document, "dc:title", 0));
			// 创建人
			this.metadata.put("creator", XmlBuilder.getTextAt(document, "dc:creator", 0));
			// 封面: the manifest id of the cover image, from <meta name="cover" content="..."/>
			NodeList metas = document.getElementsByTagName("meta");
			// If several meta elements are named "cover", the last one wins.
			for (int i = 0; i < metas.getLength(); i++) {
				if ("cover".equals(((Element) metas.item(i)).getAttribute("name")))
					this.metadata.put("cover", ((Element) metas.item(i)).getAttribute("content"));
			}

			// 列表内容
			Element elementManifest = (Element) document.getElementsByTagName("manifest").item(0);
			NodeList nodeList = elementManifest.getChildNodes();
			if (nodeList.getLength() > 0) {
				this.manifest = new HashMap();
				this.hrefToId = new HashMap();
				// Only element children become ManifestItems; a repeated id replaces the earlier
				// item.
				for (int i = 0; i < nodeList.getLength(); i++) {
					Node node = nodeList.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element elementItem = (Element) node;
						ManifestItem item = new ManifestItem(this);
						item.id = elementItem.getAttribute("id");
						item.href = elementItem.getAttribute("href");
						item.mediaType = elementItem.getAttribute("media-type");
						this.manifest.put(item.id, item);
						// The href is lower-cased so getPageIndexByHref can match anchors
						// regardless of case.
						this.hrefToId.put(item.href.toLowerCase(), item.id);
					}
				}
			}
			// 目录ID
			Element elementSpine = (Element) document.getElementsByTagName("spine").item(0);
			this.tocId = elementSpine.getAttribute("toc");
			// itemrefs are taken from the whole document in order, and position i becomes the
			// string key "i".
			NodeList nodeListItemrefs = document.getElementsByTagName("itemref");
			if (nodeListItemrefs.getLength() > 0) {
				this.spineIdrefs = new HashMap();
				this.idrefToIndex = new HashMap<>();
				for (int i = 0; i < nodeListItemrefs.getLength(); i++) {
					String idref = XmlBuilder.getAttributeAt(document, "itemref", "idref", i);
					this.spineIdrefs.put(String.valueOf(i), idref);
					this.idrefToIndex.put(idref, String.valueOf(i));
				}
			}

		}
	}

	//目录解析
	private void parseToc() throws StorageException, IOException, SAXException {

		this.checkOpened();

		if (this.manifest != null) {
			// 采集目录
			//获取目录的相对路径
			// A spine without a toc attribute, or with an id not in the manifest, leaves the book
			// without a table of contents.
			ManifestItem ncxItem = (ManifestItem) this.manifest.get(this.tocId);
			if (ncxItem != null && ncxItem.href != null) {
				//目录文件路径
				String ncxFile = this.extractDir + "/" + (String) this.opfPaths.get(0);
				File file = new File(ncxFile);
				ncxFile = file.getParentFile().toString() + "/" + ncxItem.href;
				File tocFile = new File(ncxFile);
				// As with the OPF, a table-of-contents path that escapes the extracted folder is
				// rejected.
				this.checkInsideExtractDir(tocFile);
				FileInputStream tocInput = new FileInputStream(tocFile);
				Document doc = this.documentBuilder.parse(tocInput);
				Element navMap = (Element) doc.getElementsByTagName("navMap").item(0);
				ArrayList tocEntries = new ArrayList();

				NodeList navMapChildNodes = navMap.getChildNodes();
				if (navMapChildNodes.getLength() > 0) {
					for (int j = 0; j < navMapChildNodes.getLength(); j++) {
						Node n = navMapChildNodes.item(j);
						String tagName = n.getNodeName().toLowerCase();
						// Only direct navPoint children of navMap are top-level entries; depth 0
						// makes them level 1.
						if (n.getNodeType() == Node.ELEMENT_NODE && tagName.equals("navpoint")) {
							TocEntry t = this.parseNavPoint(0, n);
							tocEntries.add(t);
						}
					}

					// toc stays null when navMap has no child nodes.
					this.toc = (TocEntry[]) tocEntries.toArray(new TocEntry[0]);
				}
			}

		}
	}

	// 取页面文件地址
	public final String getPageUrl(int index) {

		// Takes a spine position and converts it to the string key used by spineIdrefs; requires a
		// successful open.
		String idref = (String) this.spineIdrefs.get(String.valueOf(index));
		ManifestItem item = (ManifestItem) this.manifest.get(idref);
		return "file:///" + this.contentDir + "/" + item.href;
	}

	public final String getPageIndexByHref(String anchor) {
		// Takes the lower-cased OPF path and cuts it back to its folder with the trailing slash,
		// e.g. "oebps/".
		String rootDir = ((String) this.opfPaths.get(0)).toLowerCase();
		int lastIndex = rootDir.lastIndexOf("/");
		if (lastIndex != -1) {
			rootDir = rootDir.substring(0, lastIndex + 1);
		}
		// With OPF "OEBPS/content.opf", the anchor "OEBPS/Text/ch1.html#p3" becomes
		// "text/ch1.html". Both this key and the hrefToId keys are lower-cased.
		String href = anchor.toLowerCase().replace(rootDir, "");
		int it = href.indexOf("#");
		if (it != -1) {
			href = href.substring(0, it);
		}

		// Returns null when the href is not in the manifest or its manifest item is not in the
		// spine.
		String idref = (String) this.hrefToId.get(href);

		return (String) this.idrefToIndex.get(idref);
	}

	public final HashMap getManifest() {
		return this.manifest;
	}

	// 加载阅读记录
	public final void loadReadRecord(float scale, int readId) throws StorageException, IOException, SAXException {

		// Both values are stored before the opened check, and saveReadRecord reuses them, so a
		// save writes to the file last chosen here.
		this.scale = scale;
		this.recordId = readId;

		this.checkOpened();

		String filePath = this.extractDir + "/" + "read.rec_" + this.recordId + "_" + this.scale;
		File recordXml = new File(filePath);
		// A missing file clears earlier records but leaves totalPages unchanged.
		if (!recordXml.exists()) {
			if (this.pageRecords != null) {
				this.pageRecords.clear();
			}
			return;
		}

		FileInputStream recordInput = new FileInputStream(recordXml);
		Document document = this.documentBuilder.parse(recordInput);
		this.totalPages = Integer.parseInt(XmlBuilder.getTextAt(document, "total_page", 0));
		// The i-th index, content_width, page_count, start_page and end_page elements are paired
		// with the i-th spinewebview, so each spinewebview must contain all five.
		int count = document.getElementsByTagName("spinewebview").getLength();

		if (count > 0) {
			this.pageRecords = new HashMap();
			for (int i = 0; i < count; i++) {
				PageRecord record = new PageRecord();
				record.index = Integer.parseInt(XmlBuilder.getTextAt(document, "index", i));
				record.contentWidth = Integer.parseInt(XmlBuilder.getTextAt(document, "content_width", i));
				record.pageCount = Integer.parseInt(XmlBuilder.getTextAt(document, "page_count", i));
				record.startPage = Integer.parseInt(XmlBuilder.getTextAt(document, "start_page", i));
				record.endPage = Integer.parseInt(XmlBuilder.getTextAt(document, "end_page", i));
				// A repeated chapter index replaces the earlier record.
				this.pageRecords.put(record.index, record);
			}

		}
	}

	// 保存阅读记录
	public final void saveReadRecord(int totalPages, HashMap pageRecords) throws IOException {

		// Keeps the caller's map itself; the totalPages argument is written to the file but not
		// stored in this.totalPages.
		this.pageRecords = pageRecords;

		XmlBuilder xmlBuilder = new XmlBuilder();
		xmlBuilder.addElementValue("total_page", totalPages);
		Set items = this.pageRecords.entrySet();
		Iterator pageRecordsIterator = items.iterator();
		while (pageRecordsIterator.hasNext()) {
			// An entry that fails, such as one whose value is not a PageRecord, is left out of the
			// file.
			try {
				Map.Entry item = (Map.Entry) pageRecordsIterator.next();
				PageRecord record = (PageRecord) item.getValue();
				Element spineWebViewElement = xmlBuilder.addElement("spinewebview");
				xmlBuilder.appendElementValue(spineWebViewElement, "index", record.index);
				xmlBuilder.appendElementValue(spineWebViewElement, "page_count", record.pageCount);
				xmlBuilder.appendElementValue(spineWebViewElement, "content_width", record.contentWidth);
				xmlBuilder.appendElementValue(spineWebViewElement, "start_page", record.startPage);
				xmlBuilder.appendElementValue(spineWebViewElement, "end_page", record.endPage);
			} catch (Exception e) {
			}
		}

		String content = xmlBuilder.toString();
		// Uses the same name scheme as loadReadRecord, so a later load with the same scale and id
		// reads this file back.
		String filePath = this.extractDir + "/" + "read.rec_" + this.recordId + "_" + this.scale;
		FileWriter fileWriter = new FileWriter(filePath);
		BufferedWriter writer = new BufferedWriter(fileWriter);
		writer.write(content);
		writer.flush();
		writer.close();
	}

	// 初始化 工作及缓存路径
	public final boolean initDirs(String workDir, String tempDirName) throws ParserConfigurationException {

		//工作目录
		this.workDir = workDir;
		//缓存目录
		this.tempDir = tempDirName;
		//工作目录
		File workDirFile = new File(this.workDir);
		// Creates missing directories.
		if (!workDirFile.exists()) {
			workDirFile.mkdirs();
		}
		//创建缓存目录
		File tempDirFile = new File(this.tempDir);
		if (!tempDirFile.exists()) {
			tempDirFile.mkdirs();
		}

		// One parser is built here and reused by every parse step.
		this.factory = DocumentBuilderFactory.newInstance();
		disableExternalEntities(this.factory);
		this.documentBuilder = factory.newDocumentBuilder();
		// Set only after the parser exists, so unpack and open keep failing if parser creation
		// threw.
		this.dirsReady = true;

		return true;

	}

	// 确认文件位于解包目录之内
	private void checkInsideExtractDir(File file) throws IOException {
		// Canonical paths resolve ".." and links; appending the separator keeps a sibling such as
		// "/cache/book2" from matching base "/cache/book".
		String base = new File(this.extractDir).getCanonicalPath();
		String target = file.getCanonicalPath();
		if (!target.startsWith(base + File.separator)) {
			throw new IOException("EPUBKernel : entry outside of epub dir :" + file.getPath());
		}
	}

	// 禁止解析器加载外部实体及外部DTD
	private static void disableExternalEntities(DocumentBuilderFactory factory) {
		// Turns off external general entities, external parameter entities and external DTD
		// loading.
		String[] features = {
				"http://xml.org/sax/features/external-general-entities",
				"http://xml.org/sax/features/external-parameter-entities",
				"http://apache.org/xml/features/nonvalidating/load-external-dtd" };
		for (String feature : features) {
			try {
				// A parser that does not support a feature throws here, and the loop moves on to
				// the next one.
				factory.setFeature(feature, false);
			} catch (ParserConfigurationException e) {
				// 解析器不支持该特性时忽略
			}
		}
	}

	//解包
	public final void unpack(String fileName, String userDir)
			throws DecodeException, NetworkException {

		this.checkDirsReady();

		//如果是 相对路径，计算 绝对路径
		if (fileName.indexOf("/") == -1 && fileName.indexOf("\\") == -1) {
			this.epubPath = this.workDir + "/" + fileName;
		} else {
			this.epubPath = fileName;
		}

		//提取文件名
		String destDirName = new File(this.epubPath).getName();

		//指定目录不为空，将文件解压到 指定缓存目录下
		if (userDir == null || userDir.equals("")) {
			// The folder is named after the file without its last extension, e.g. "novel.epub"
			// gives tempDir/novel; the file name must contain a dot.
			this.extractDir = this.tempDir + "/" + destDirName.substring(0, destDirName.lastIndexOf("."));
		} else {
			this.extractDir = this.tempDir + "/" + userDir;
		}

		File extractDirFile = new File(this.extractDir);

		// A non-empty existing folder is reused without extracting again.
		if (extractDirFile.exists() && extractDirFile.listFiles().length > 0) {
			return;
		}
		extractDirFile.mkdirs();
		FileUtils.unzip(this.extractDir, new File(this.epubPath));

		// An empty folder after unzipping is reported as a decode failure.
		if (extractDirFile.listFiles().length == 0) {
			throw new DecodeException("EPUBKernel : Can't unpack epub file :" + this.epubPath + "!");
		}

	}

	//打开文件
	public final void open(String fileName, String userDir)
			throws ReaderException, NetworkException, StorageException, IOException, SAXException {

		// Nothing in this class resets opened, so later calls are no-ops even with another file
		// name.
		if (this.opened) {
			return;
		}
		this.checkDirsReady();
		//绝对路径
		if (fileName.indexOf("/") == -1 && fileName.indexOf("\\") == -1) {
			this.epubPath = this.workDir + "/" + fileName;
		} else {
			this.epubPath = fileName;
		}

		String destDirName = new File(this.epubPath).getName();

		if (userDir == null || userDir.equals("")) {
			this.extractDir = this.tempDir + "/" + destDirName.substring(0, destDirName.lastIndexOf("."));
		} else {
			this.extractDir = this.tempDir + "/" + userDir;
		}

		File extractDirFile = new File(this.extractDir);
		// Only checks that the folder exists; it does not check that it holds an unpacked book.
		if (!extractDirFile.exists()) {
			throw new ReaderException("can't found epub file dir:" + this.extractDir);
		}
		// Set before parsing because each parse step calls checkOpened; if a parse step throws,
		// opened stays true.
		this.opened = true;
		// 解析 META-INF/container.xml
		this.parseContainer();

		// 解析 content.opf
		this.parseOpf();

		// 解析目录
		this.parseToc();

	}

	/**
	 * Null when no NCX was found or its navMap was empty.
	 */
	public final TocEntry[] getToc() {
		return toc;
	}

	public final HashMap getSpineIdrefs() {
		return this.spineIdrefs;
	}

	public final String getContentDir() {
		return this.contentDir;
	}

	/**
	 * Null until a record file has been loaded or saveReadRecord has been called.
	 */
	public final HashMap getPageRecords() {
		return this.pageRecords;
	}

	public final int getTotalPages() {
		return this.totalPages;
	}

	public final String getBookPath() {
		return this.epubPath;
	}

	/**
	 * The "from" attribute taken from container.xml during open.
	 */
	public final String getRootFrom() {
		return rootFrom;
	}

}
