/*
 * Wraps the solBody div of a block, which sits inside its solTopic, and gives text access, mouse
 * event setup for a, img and table elements, and cleanup of the DOM after editing. Image sources
 * can be taken out of the DOM with escapeImageSrc and put back with resumeImageSrc; the list index
 * travels in a data-img-id value "image-N", which parseImageId reads. getBlock depends on the body
 * sitting two levels below its div.solBlock.
 */
package sol.model;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sol.app.SolController;
import sol.model.utility.HtmlReplacer;
import sol.model.utility.LinkStringFinder;
import sol.utility.TextUtil;

public class SolBody extends ElementEx {

	public SolBody(SolController _ctrl, Node _element) {
		super(_ctrl, _element);
	}
	
	/**
	 * このボディ要素のコピーを生成する。
	 * @return コピーされたボディ要素
	 */
	public SolBody cloneBody() {
		// Deep copy, detached from the document, sharing the same controller.
		Element bodyElm = (Element)element.cloneNode(true);
		return new SolBody(ctrl, bodyElm);
	}
	
	/**
	 * 本文要素内テキストを取得する。
	 * @return 本文要素内テキスト
	 */
	public String getText() {
		return getContentText();
	}
	
	/**
	 * 本文要素内の最初のテキスト・ノード値を取得する。
	 */
	public String getFirstTextNodeValue() {
		// Only direct children are checked, so text inside nested elements is skipped; "" is
		// returned when there is no direct text node.
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.TEXT_NODE) {
				return list.item(i).getTextContent();
			}
		}
		return "";
	}
	
	/**
	 * 段落本文を設定する。
	 * @param text 設定するテキスト
	 */
	public void setText(String text) throws Exception {
		// All content is replaced by one text node, so any markup in text is kept as literal
		// characters.
		removeAllChildNodes();
		Document document = ctrl.solDoc.getDomDocument();
		Node textNode = document.createTextNode(text);
		element.appendChild(textNode);
	}
	
	// マウスイベントを設定する内部要素のタグ名
	private final String[] tagNamesForMouseEvent = new String[] {"a", "img", "table"};
	
	/**
	 * 本文内のa, img, table要素にマウスイベントを設定する。
	 */
	public void setInnerMouseEvents() {
		// For each tag, the data-events attributes are cleared first and the events are then set
		// again.
		for (String tagName : tagNamesForMouseEvent) {
			// 既存の設定記録を除去する
			removeEventSettingRecords(tagName);
			
			// 指定のタグ要素にイベントを設定する
			setEventsByTagName(tagName);
		}
	}

	private void setEventsByTagName(String tagName) {
		switch (tagName) {
		case "a":
			ctrl.mouseEventHandler.setEventsOnATag(element);
			break;
			
		case "img":
			ctrl.mouseEventHandler.setEventsOnImg(element);
			break;
			
		case "table":
			ctrl.mouseEventHandler.setEventsOnTable(element);
			break;
			
		default:
			// Only the three names in tagNamesForMouseEvent are expected here; any other name
			// throws.
			throw new RuntimeException("invalid tag name for setEventsByTagName()");
		}
	}
	
	private void removeEventSettingRecords(String tagName) {
		NodeList elements = element.getElementsByTagName(tagName);
		for (int i = 0; i < elements.getLength(); i++) {
			Element elm = (Element)elements.item(i);
			
			// 既存の設定記録を除去する
			if (elm.getAttribute("data-events") != null) {
				elm.removeAttribute("data-events");
			}
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////
	//               DOMの後処理のためのコード.
	//////////////////////////////////////////////////////////////////////////
	
	/**
	 * 本文要素が<div>要素一つだけを含む場合に、
	 * この不要な<div>要素を取り除く。
	 */
	public void removeSurroundingDiv() {
		// Acts only when the body has exactly one child node, text nodes included, and it is a
		// div: a body of just <div>x</div> becomes x, while whitespace next to the div stops the
		// change.
		NodeList children = element.getChildNodes();
		if (children.getLength() != 1)
			return;
		
		ArrayList<ElementEx> childExs = getChildElementExs();
		if (childExs.size() != 1)
			return;
		
		if (!childExs.get(0).element.getTagName().toLowerCase().equals("div"))
			return;
		
		// DIVタグに子どもがない場合は、DIVを削除する
		NodeList grandChildNodes = childExs.get(0).element.getChildNodes();
		if (grandChildNodes.getLength() == 0) {
			element.removeChild(childExs.get(0).element);
			return;
		}
		
		// DIVタグに子どもがある場合は子ども要素をbodyタグに移してからDIVタグを削除する
		for (int i = 0; i < grandChildNodes.getLength(); i++) {
			Node node = grandChildNodes.item(i).cloneNode(true);
			element.appendChild(node);
		}
		// 子どものコピーが済んだ元のDIVタグを削除する
		element.removeChild(childExs.get(0).element);
	}
	
	/**
	 * <div>
	 *   <br>
	 * </div>　が本文要素テキストの最後にある場合は削除する。
	 */
	public void removeLastDivBr() {
		// The last child element is deleted only if it is a div whose only child element is a br.
		ArrayList<ElementEx> childExs = getChildElementExs();
		if (childExs.size() < 1) {
			return;
		}
		
		ElementEx lastChildEx = childExs.get(childExs.size()-1);
		if (!lastChildEx.element.getTagName().toLowerCase().equals("div")) {
			return;
		}
		
		ArrayList<ElementEx> grandChildExs = lastChildEx.getChildElementExs();
		if (grandChildExs.size() != 1) {
			return;
		}
		
		if (!grandChildExs.get(0).element.getTagName().toLowerCase().equals("br")) {
			return;
		}
		
		// ここまでの３つの条件をクリアすると次の行に到達する。
		lastChildEx.delete();
	}
	
	/**
	 * 本文テキスト（前後の空白を除く）に含まれる改行数を取得する。
	 * @return 本文に含まれる改行数
	 */
	public int getCrCountInBodyText() {
		String text = getText().trim();
		// Splitting the trimmed text on newlines counts breaks: "a\nb\nc" gives 3 parts, so 2;
		// empty text gives one part, so 0.
		return text.split("\n").length - 1;
	}
	
	/**
	 * 親段落要素を取得する。
	 * @return 親段落要素
	 */
	public SolBlock getBlock() {
		// Walks from body to topic to block.
		return getParentEx().getParentEx().toSolBlock();
	}
	

	/**
	 * 本文要素が編集状態かどうかをチェックする。 
	 * ※contenteditable属性が空でなければ編集状態とみなす。
	 * @return 本文要素が編集状態かどうかの判定結果
	 */
	public boolean isEditing() {
		String attrValue = element.getAttribute("contenteditable");
		// Any non-empty value counts as editing, "false" included.
		return (attrValue != null && !attrValue.equals(""));
	}
	
	/**
	 * 本文要素内のaタグを削除する。
	 */
	public void removeATag() {
		// aタグがなければ何もしない
		NodeList atags = element.getElementsByTagName("a");
		// Without a tags there is no round trip through HTML.
		if (atags.getLength() == 0)
			return;
		
		HtmlReplacer htmlRep = new HtmlReplacer(this);
		String html = htmlRep.getHtml();
		String htmlWithoutATags = LinkStringFinder.removeATag(html);
		htmlRep.setHtml(htmlWithoutATags);
	}
	
	/**
	 * 各画像のSRCをエスケープし、SRC属性のValue値を配列に保存し、そのインデックスで対応づける
	 * @param imageSrcs エスケープ処理されたソースの配列。nullの場合は新規に生成する
	 * @return ソースの配列
	 */
	public ArrayList<String> escapeImageSrc(ArrayList<String> imageSrcs) {
		if (imageSrcs == null) {
			imageSrcs = new ArrayList<String>();
		}
		
		NodeList imageElements = element.getElementsByTagName("IMG");
		for (int i = 0; i < imageElements.getLength(); i++) {
			Element imageElement = (Element)imageElements.item(i);
			
			String imageSrc = imageElement.getAttribute("SRC");
			
			// The index continues from the list's current size, so one list shared across several
			// bodies keeps ids unique: with 2 entries the next image gets "image-2".
			int id = imageSrcs.size();
			imageElement.setAttribute("data-img-id", "image-" + id);
			
			// 以降は、data-img-idでソースを対応づける
			imageElement.removeAttribute("SRC");
			
			// ALT属性にダミー文字列を設定する
			imageElement.setAttribute("ALT", "image");
			
			imageSrcs.add(imageSrc);
		}
		
		return imageSrcs;
	}
	
	/**
	 * 各画像要素のdata-img-id属性（なければid属性）に基づいて、指定のsrc属性配列から該当のコンテントをsrc属性に復元する
	 * @param imageSrcs src属性配列
	 */
	public void resumeImageSrc(ArrayList<String> imageSrcs) {
		NodeList imageElements = element.getElementsByTagName("IMG");
		for (int i = 0; i < imageElements.getLength(); i++) {
			Element imageElement = (Element)imageElements.item(i);
			
			String id = imageElement.getAttribute("data-img-id");
			// A number left in the id attribute is moved to data-img-id so that it is handled like
			// an escaped image.
			if (TextUtil.isBlank(id)) {
				id = imageElement.getAttribute("id");
				if (TextUtil.isBlank(id)) {
					continue;
				}
				
				// id属性に番号が残っている場合はdata-img-idに移す
				imageElement.setAttribute("data-img-id", id);
				imageElement.removeAttribute("id");
			}
			
			int imageNo = parseImageId(id);
			// Ids that do not parse or lie beyond the list are skipped and keep their data-img-id:
			// with 3 entries, "image-3" is not restored.
			if (imageNo < 0 || imageNo >= imageSrcs.size()) {
				// 番号が不正な場合は復元しない
				continue;
			}
			
			imageElement.setAttribute("SRC", imageSrcs.get(imageNo));
			imageElement.removeAttribute("data-img-id");
		}
	}
	
	/**
	 * 本文要素にセットされたクラスからsolBodyおよびcfクラス以外のすべてのクラスを取得する。
	 * @return solBodyおよびcfクラス以外のクラスのジョインされた文字列
	 */
	public String getSolBodyClasses() {
		// "solBody cf foo bar" gives "foo bar"; an element without a class attribute gives "".
		String classNamesStr = getAttrValue("class");
		if (classNamesStr == null){
			return "";
		}
		
		String[] classNames = classNamesStr.split(" ");
		String solBodyClasses = "";
		for (String className : classNames) {
			if (!className.equals("solBody") && !className.equals("cf")) {
				solBodyClasses += className + " ";
			}
		}
		
		return solBodyClasses.trim();
	}
	
	
	/**
	 * 画像のid文字列（"image-番号"）から番号を取得する
	 * @param imageId 画像のid文字列
	 * @return id文字列の番号部分。形式が不正な場合は-1
	 */
	public static int parseImageId(String imageId) {
		// The whole string must match: "image-12" gives 12 and "img-1" gives -1, while digits
		// beyond the int range make parseInt throw NumberFormatException.
		String pt = "image-([0-9]+)";
		Pattern pattern = Pattern.compile(pt);
		Matcher matcher = pattern.matcher(imageId);
		if (!matcher.matches()) {
			return -1;
		}
		
		return Integer.parseInt(matcher.group(1));
	}
}
