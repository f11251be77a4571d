/*
 * Builds an XML DOM with a single "root" element. Callers add child elements, or children holding
 * text, under root or any node, and toString serializes the tree through an identity Transformer.
 * Static helpers read the text or an attribute of the n-th element with a given tag in any
 * Document, giving "" or a default on any failure. compress deflates a byte array.
 */
package com.veldero.reader.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//XML-DOM
public final class XmlBuilder {
	/**
	 * Both document and root are set in the constructor. They stay null if the parser cannot be
	 * configured. toString then returns null, and the add methods throw NullPointerException.
	 */
	protected Document document;
	protected Element root;

	public XmlBuilder() {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = null;
			builder = factory.newDocumentBuilder();
			this.document = builder.newDocument();
			root = document.createElement("root");
			document.appendChild(root);
		} catch (ParserConfigurationException exception) {
			System.out.println("Can not create the Document object!");
			exception.printStackTrace();
		}
	}

	/**
	 * getElementsByTagName searches the whole document in document order, with a 0-based index. A
	 * bad index, an element with no child, or a child with a null value ends in the catch and
	 * gives "".
	 */
	public static String getTextAt(Document doc, String tagName, int index) {
		String sText = "";
		try {
			NodeList list = doc.getElementsByTagName(tagName);
			return list.item(index).getFirstChild().getNodeValue().trim();
		} catch (Exception e) {
		}
		return sText;
	}

	/**
	 * The default applies only when the first element's text is "", "null" or "NULL", per
	 * StringCodec.isNullOrEmpty. A missing element still gives "", not sDefault.
	 */
	public static String getText(Document doc, String tagName, String sDefault) {
		String sText = "";
		try {
			NodeList list = doc.getElementsByTagName(tagName);
			sText = list.item(0).getFirstChild().getNodeValue().trim();
			if (StringCodec.isNullOrEmpty(sText)) {
				return sDefault;
			} else {
				return sText;
			}
		} catch (Exception e) {
			sText = "";
		}
		return sText;
	}

	/**
	 * A missing attribute gives "" from DOM getAttribute. A missing element gives "" through the
	 * catch.
	 */
	public static String getAttributeAt(Document doc, String tagName,
			String attributeName, int index) {
		String sText = "";
		try {
			NodeList list = doc.getElementsByTagName(tagName);
			Element ele = (Element) list.item(index);
			return ele.getAttribute(attributeName);
		} catch (Exception e) {
		}
		return sText;
	}
	/**
	 * Compresses data with a Deflater at the highest level.
	 * 
	 * @param data
	 * @return
	 * @throws IOException
	 */
	public static byte[] compress(byte[] data) throws IOException {
		ByteArrayOutputStream baos = null;
		DeflaterOutputStream dos = null;
		BufferedOutputStream bos = null;
		try {
			baos = new ByteArrayOutputStream();
			// Passing false for nowrap keeps the zlib header and checksum, so a default Inflater
			// can read the output.
			dos = new DeflaterOutputStream(baos, new Deflater(
					Deflater.BEST_COMPRESSION, false));
			bos = new BufferedOutputStream(dos);
			bos.write(data, 0, data.length);
			// Closing bos first pushes its buffered bytes through dos and closes dos, which writes
			// the end of the deflate stream before baos is read.
			bos.close();
			dos.finish();
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new IOException(ex.getMessage());
		} finally {
			if (baos != null) {
				baos.close();
			}
			if (dos != null) {
				dos.close();
			}
			if (bos != null) {
				bos.close();
			}
		}
	}
	public static String getAttribute(Document doc, String tagName,
			String attributeName) {
		String sText = "";
		try {
			NodeList list = doc.getElementsByTagName(tagName);
			Element ele = (Element) list.item(0);
			return ele.getAttribute(attributeName);
		} catch (Exception e) {
		}
		return sText;
	}

	public final Element addElement(String name) {
		return this.appendElement(this.root, name);
	}

	public final Element addElementValue(String name, Object value) {
		return this.appendElementValue(this.root, name, value);
	}

	public final Element appendElement(Node parent, String name) {
		Element node = this.document.createElement(name);
		parent.appendChild(node);
		return node;
	}

	public final Element appendElementValue(Node parent, String name,
			Object value) {
		Element node = this.document.createElement(name);
		parent.appendChild(node);
		// The text comes from String.valueOf, so a null value is stored as the text "null".
		node.appendChild(this.document.createTextNode(String.valueOf(value)));
		return node;
	}

	/**
	 * Serializes the document to an XML string.
	 * 
	 * @return the XML text, or null if there is no document
	 */
	public final String toString() {
		if (this.document == null) {
			return null;
		}

		StringWriter out_stringWriter = new StringWriter();
		Result out_result = new StreamResult(out_stringWriter);

		TransformerFactory transformerFactory = TransformerFactory
				.newInstance();
		Transformer transformer = null;
		try {
			transformer = transformerFactory.newTransformer();
			// If the transform fails, the stack trace is printed and whatever reached the writer,
			// possibly "", is returned.
			transformer.transform(new DOMSource(this.document), out_result);

		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return out_stringWriter.toString();
	}

}
