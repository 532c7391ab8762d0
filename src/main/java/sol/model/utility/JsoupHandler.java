/*
 * Bridges W3C DOM elements and jsoup's HTML model. Each static helper builds its own handler,
 * whose parsed document's body acts as the root for reading and writing. A DOM subtree can be
 * copied into jsoup to serialize its inner or outer HTML, or a DOM element's children can be
 * rebuilt from parsed HTML. The first img or table in an HTML string can also be pulled out,
 * wrapped in a div. &nbsp; entities are masked before parsing so the parser does not turn them
 * into plain spaces.
 */
package sol.model.utility;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import sol.app.App;

public class JsoupHandler {
	/**
	 * Its body element is the root for every read and write in this class.
	 */
	private Document jsDoc;

	public JsoupHandler(String html) {
		// Each &nbsp; becomes a CDATA-wrapped U+00A0 so jsoup keeps it as a marker; modifyCDATA in
		// LinkStringFinder turns the escaped form back into &nbsp;.
		html = html.replaceAll("\\&nbsp;", "<![CDATA[\u00A0]]>"); // nbsp;をCDATAとしておく。これでjsoupに&nbsp;が空白になるのを回避できる
		// Jsoup.parse puts any fragment, even an empty string, inside html, head and body
		// elements, so root() can find body.
		jsDoc = Jsoup.parse(html);
	}

	/**
	 * The empty document serves only as a factory for new elements and as a body to serialize
	 * into.
	 */
	public JsoupHandler() {
		this("");
	}

	public static String getInnerHtml(Element element) {
		JsoupHandler jsh = new JsoupHandler();
		org.jsoup.nodes.Element jsElement = jsh.dom2jsoup(element);
		// html() gives the markup of the children only, without the element's own tag.
		return jsElement.html();
	}

	public static void setInnerHtml(Element element, String html) {
		JsoupHandler jsh = new JsoupHandler(html);
		jsh.setHtmlToDomElement(element);
	}

	public static String getOuterHtml(Element element) {
		JsoupHandler jsh = new JsoupHandler();
		org.jsoup.nodes.Element jsElement = jsh.dom2jsoup(element);
		// Attaching the element to body and serializing body gives the element's own tag along
		// with its content.
		jsh.root().appendChild(jsElement);
		return jsh.root().html();
	}

	public static String getImageHtml(String html) {
		JsoupHandler jsh = new JsoupHandler(html);
		return jsh.getFirstImageHtml();
	}

	public static String getTableHtml(String html) {
		// Blank input returns early and is never parsed.
		if (html.isBlank())
			return "";
		JsoupHandler jsh = new JsoupHandler(html);
		return jsh.getFirstTableHtml();
	}

	public String getInnerHtml() {
		return root().html();
	}

	private org.jsoup.nodes.Element root() {
		return jsDoc.getElementsByTag("body").first();
	}

	private void setHtmlToDomElement(Element element) {
		try {
			// The old children are removed first, so the parsed HTML replaces the content instead
			// of adding to it.
			removeAllDomChildren(element);
			List<Node> jsNodes = root().childNodes();
			for (Node jsNode : jsNodes) {
				appendChildToDomElement(element, jsNode);
			}
		} catch (Exception e) {
			// When a failure happens after the removal, the element can be left with only part of
			// its new children.
			App.showAlert("Error at JsoupHandler.setHtmlToDomElement \nmessage=" + e.getMessage());
		}
	}

	/**
	 * Copies tag names, attributes and text recursively; jsoup nodes that are neither elements nor
	 * TextNode instances, such as comments, are dropped.
	 */
	private void appendChildToDomElement(Element element, Node jsNode) {
		if (jsNode instanceof org.jsoup.nodes.Element) {
			org.jsoup.nodes.Element jsElement = (org.jsoup.nodes.Element) jsNode;
			org.w3c.dom.Element child = domDoc(element).createElement(jsElement.tagName());
			Attributes attrs = jsElement.attributes();
			for (Attribute attr : attrs) {
				child.setAttribute(attr.getKey(), attr.getValue());
			}
			element.appendChild(child);
			List<Node> jsChildNodes = jsNode.childNodes();
			for (Node jsChildNode : jsChildNodes) {
				appendChildToDomElement(child, jsChildNode);
			}
		} else if (jsNode instanceof TextNode) {
			TextNode jsText = (TextNode) jsNode;
			// jsoup's text() collapses runs of whitespace, unlike getWholeText().
			org.w3c.dom.Node childNode = domDoc(element).createTextNode(jsText.text());
			element.appendChild(childNode);
		}
	}

	/**
	 * Builds a detached jsoup copy of the DOM subtree. Only element children and Text children are
	 * copied; CDATA sections are subtypes of Text, so they come across as plain text, and comments
	 * are dropped.
	 */
	public org.jsoup.nodes.Element dom2jsoup(Element element) {
		org.jsoup.nodes.Element jsElement = jsDoc.createElement(element.getTagName());
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			jsElement.attr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if ((children.item(i) instanceof Element)) {
				org.jsoup.nodes.Node jsChild = dom2jsoup((Element) children.item(i));
				jsElement.appendChild(jsChild);
			} else if (children.item(i) instanceof Text) {
				org.jsoup.nodes.Node jsChild = new TextNode(children.item(i).getNodeValue());
				jsElement.appendChild(jsChild);
			}
		}
		return jsElement;
	}

	private String getFirstImageHtml() {
		Elements imgElms = jsDoc.getElementsByTag("img");
		if (imgElms.isEmpty())
			return "";
		org.jsoup.nodes.Element divElm=jsDoc.createElement("div");
		// appendChild moves the img out of its parsed position into the div, so div.html() returns
		// just that one tag.
		divElm.appendChild(imgElms.get(0));
		String src=imgElms.get(0).attr("src");
		if(! src.startsWith("data:")) {
			// data:でない画像はリンクとみなし、リンクだという指定用クラスを付加する。
			imgElms.get(0).addClass("linked");
		}
		return divElm.html();
	}
	private String getFirstTableHtml() {
		Elements tableElms = jsDoc.getElementsByTag("table");
		if (tableElms.isEmpty())
			return "";
		org.jsoup.nodes.Element divElm = jsDoc.createElement("div");
		// As with images, the table is moved into the wrapper div so that only its own markup is
		// returned.
		divElm.appendChild(tableElms.get(0));
		return divElm.html();
	}

	private static void removeAllDomChildren(Element element) {
		NodeList children = element.getChildNodes(); // 一回listに取る。
		if (children.getLength() > 0) {
			for (int i = children.getLength() - 1; i >= 0; i--) { // うしろから消すことに注意。前から消すと添字がずれて正しく削除されない。
				element.removeChild(children.item(i));
			}
		}
	}

	private static org.w3c.dom.Document domDoc(Element element) {
		return element.getOwnerDocument();
	}

}
