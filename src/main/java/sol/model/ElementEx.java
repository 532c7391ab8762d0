/*
 * Wraps one DOM element from the document held by SolController and provides class and attribute
 * helpers, searches over descendants and ancestors, sibling moves, and text extraction. Every
 * search or move creates a new ElementEx around the same underlying node and the same controller,
 * so two wrappers share state only through the DOM tree. Tag checks differ by method: hasTag and
 * the tag-name searches compare against the upper-cased name, while getContentText,
 * replaceElements and the div cleanups ignore case. The cleanup methods removeIdleDivs,
 * removeBrDiv, unwrapAll and replaceElements edit the tree in place.
 */
package sol.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import sol.app.SolController;
import sol.utility.TextUtil;

public class ElementEx {
	public Element element;
	protected SolController ctrl;

	/**
	 * On a null or non-element node, the error is reported through the controller's fatal error
	 * dialog and construction still finishes, leaving both element and ctrl null.
	 */
	public ElementEx(SolController _ctrl,Node _element) {
		try {
			if (_element == null) {
				throw new Exception("element is null. (ElementEx constructor)");
			}
			if (_element.getNodeType() != Node.ELEMENT_NODE) {
				throw new Exception("this org.w3c.dom.Node cannot be cast to Element. (ElementEx constructor)");
			}
			this.element = (Element) _element;
			this.ctrl = _ctrl;
		} catch (Exception e) {
			_ctrl.appDlg.fatalErrorAlert(e.getMessage());
		}
	}

	/*****
	 * getter and setter
	 */

	// div,p要素を改行に変換したテキストを取得します。
	public String getContentText() {
		// Builds plain text from direct children: each div or p starts on a fresh line and ends
		// with a newline, and every other node contributes its trimmed text. For example, children
		// "a", <p>b</p>, "c" give "a" then "a\n" then "a\nb\n" and finally "a\nb\nc".
		String text = "";
		NodeList nodes = element.getChildNodes();
		String nodeName;
		for (int i = 0; i < nodes.getLength(); i++) {
			nodeName = nodes.item(i).getNodeName();
			if (nodeName.equalsIgnoreCase("div") || nodeName.equalsIgnoreCase("p")) {
				// Starts a new line only when text already holds something; see addCr for the
				// cases where no newline is added.
				text = addCr(text);
				Element elm = (Element) nodes.item(i);
				// A div or p holding only a line break adds nothing but the newline below, so it
				// counts as one empty line instead of two.
				if (!isSimpleCr(elm)) {
					// エレメントの前後にタブやスペースだけ(意味のないスペース)は省略
					text = text + new ElementEx(ctrl, elm).getContentText().trim();
				}
				text = text + "\n";

				continue;
			}
			// An image leaves a mark in the plain text.
			if (nodeName.equalsIgnoreCase("img")) {
				text = text + " [image] ";
				continue;
			}
			if (nodeName.equalsIgnoreCase("br")) {
				text = text + "\n";
				continue;
			}
			// Any other child, whether a text node or an element, adds its whole trimmed text
			// content, so line breaks nested inside it are not converted.
			text =text + nodes.item(i).getTextContent().trim();
		}

		return text;
	}

	// div要素やpがスペースだけで改行しか含まないばあい true を戻す
	private boolean isSimpleCr(Element elm) {
		// Only div and p can qualify.
		String nodeName = elm.getNodeName();
		if (!(nodeName.equalsIgnoreCase("div") || nodeName.equalsIgnoreCase("p"))) {
			return false;
		}
		String text = elm.getTextContent();
		String ptn=" *\\n *";
		Pattern pattern = Pattern.compile(ptn, Pattern.MULTILINE);
		// matches() needs the whole text to be spaces, exactly one newline, then spaces: "  \n "
		// matches, while "\n\n" and "\t\n" do not.
		return pattern.matcher(text).matches();
	}

	private String addCr(String text) {
		// Blank text gets no newline, so the output never starts with an empty line.
		if (text.isBlank()) {
			return text;
		}

		// 現在の末尾文字が改行(\n)だったらそのまま戻す
		String lastChar=text.substring(text.length()-1);
		if (lastChar.equals("\n")) {
			return text;
		}

		// テキストが1文字だけだったら、無条件に改行加える
		if (text.length()==1) {
			text=text+"\n";
			return text;
		}

		// 改行＋スペースで終わってたら改行加えない
		String lastTwoChars=text.substring(text.length()-2);
		if (!lastTwoChars.equals("\n ")) {
			text=text+"\n";
		}
		return text;
	}

	public String getAttrValue(String attrName) {
		return element.getAttribute(attrName);
	}

	/**
	 * A LinkedList copy is returned because the list from Arrays.asList has a fixed size, and
	 * removeClass and addClass add and remove entries.
	 */
	public List<String> getAttrValues(String attrName) {
		String valueStr = element.getAttribute(attrName);
		if (valueStr == null) {
			return new ArrayList<String>();
		}
		return new LinkedList<String>(Arrays.asList(valueStr.split(" ")));
	}

	/**
	 * エレメントが指定クラスを持つかどうか判定
	 *
	 * @param className class属性に記述された1つのクラス名
	 *
	 */
	public final boolean hasClass(String className) {
		List<String> classNames = getAttrValues("class");
		return classNames.contains(className);
	}

	public final boolean hasTag(String tagName) {
		// Only the argument is upper-cased, so this matches only when the DOM reports tag names in
		// upper case, e.g. "div" matches a tag name of "DIV".
		return tagName.toUpperCase().equals(element.getTagName());
	}

	// element に子エレメントがあるかどうか
	public boolean hasChildElements() {
		ArrayList<ElementEx> childExs = getChildElementExs();
		return !childExs.isEmpty();
	}

	public String getId() {
		return element.getAttribute("id");
	}

	/*****
	 * find child functions
	 */

	/**
	 * element以下で指定のタグを名前を持つ要素をすべて取得します。
	 *
	 * @param tagName 対象のタグ名
	 * @return 抽出した要素の配列
	 *
	 */
	public List<ElementEx> getElementExs(String tagName) {
		List<ElementEx> targetElements = new ArrayList<ElementEx>();

		// The element itself comes first, followed by its descendants in document order.
		if (element.getTagName().equals(tagName.toUpperCase())) {
			targetElements.add(this);	// getElementsByTagName()では自らが対象だった場合取得できないためここで対応
		}

		NodeList nodes = element.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			ElementEx elementEx = new ElementEx (ctrl,nodes.item(i));
			targetElements.add(elementEx);
		}
		return targetElements;
	}

	/**
	 * element自身を含め、その中で指定のタグ名を持つ最初の要素を取得します
	 *
	 * @param tagName 対象NodeのtagName
	 * @return 対象NodeのElement.該当が見あたらなかった場合はnullを戻す
	 *
	 */
	public ElementEx getFirstElementEx(String tagName) {

		ElementEx result;

		if (element.getTagName().equals(tagName.toUpperCase())) {
			result = this;	// getElementsByTagName()では自らが対象だった場合取得できないためここで対応
		} else {
			result = getFirstElementExExclSelf(tagName);
		}

		return result;

	}

	// 自らを含まず、指定タグの要素を含めば取得します
	public ElementEx getFirstElementExExclSelf(String tagName) {

		// getElementsByTagName lists descendants in document order, so item 0 is the first match
		// in a pre-order walk.
		NodeList nodes = element.getElementsByTagName(tagName);

		if (nodes.getLength() == 0) {
			return null;
		}
		return new ElementEx(ctrl, nodes.item(0));

	}

	/**
	 * element以下で特定タグ、クラスを持つ要素をすべて取得します。
	 *
	 * @param tagName 対象のタグ名
	 * @param className 対象のクラス名
	 * @return 抽出した要素の配列
	 */
	public List<ElementEx> getElementExsWithClass(String tagName, String className) {
		List<ElementEx> targetElements = new ArrayList<ElementEx>();

		// Self is included only when both the tag and the class match, as for each descendant
		// below.
		if (element.getTagName().equals(tagName.toUpperCase()) && hasClass(className)) {
			targetElements.add(this);	// getElementsByTagName()では自らが対象だった場合取得できないためここで対応
		}

		NodeList nodes = element.getElementsByTagName(tagName);
		for (int i = 0; i < nodes.getLength(); i++) {
			ElementEx elementEx = new ElementEx(ctrl, nodes.item(i));

			if (elementEx.hasClass(className)) {
				targetElements.add(elementEx);
			}
		}
		return targetElements;
	}

	/**********
	 * op functions
	 */
	public void setAttrValue(String attrName, String value) {
		element.setAttribute(attrName, value);
	}

	public void setAttrValuesByClass(String tagName, String className, String attrName, String value) {
		List<ElementEx> elementExs = getElementExsWithClass(tagName, className);
		elementExs.forEach(elementEx -> {
			elementEx.element.setAttribute(attrName, value);
		});
	}

	public boolean hasAttrValue(String attrName,String value) {
		String actualValue=getAttrValue(attrName);
		if (actualValue==null) {
			return false;
		}
		return actualValue.equals(value);
	}

	public void removeClass(String className) {
		// Only the first occurrence is removed, and the attribute is rewritten only when the class
		// was present.
		final List<String> classNames=getAttrValues("class");
		int pos=classNames.indexOf(className);
		if (pos>=0) {
			classNames.remove(pos);
			String values = String.join(" ", classNames);
			element.setAttribute("class", values);
		}
	}

	public void removeClassAll(String tagName,String className) {
		List<ElementEx> elementExs = getElementExsWithClass(tagName, className);
		elementExs.forEach(elementEx -> {
			elementEx.removeClass(className);
		});
	}

	public void removeAttrAll(String attrName) {
		// Clears the attribute on this element, then recurses into each child element, so the
		// whole subtree is affected.
		element.removeAttribute(attrName);
		List<ElementEx> elementExs = getChildElementExs();
		elementExs.forEach(elementEx -> {
			elementEx.removeAttrAll(attrName);
		});
	}

	public void addClass(String className) {
		List<String> classNames=getAttrValues("class");
		// Skipping an existing name keeps the class list free of a second copy.
		if (classNames.contains(className)) {
			return;
		}

		classNames.add(className);
		String values = String.join(" ", classNames);
		element.setAttribute("class", values);

	}

	// 自身が指定エレメント(自身を含む)の子孫エレメントかどうかを戻す
	public boolean isDescendantOf(ElementEx ancestor) {
		// Uses node equality rather than wrapper identity, since every step upward creates a new
		// wrapper; an element counts as its own descendant.
		if (element.equals(ancestor.element)) {
			return true;
		}
		Node parent = element.getParentNode();
		// Climbing stops with false once the parent is no longer an element, such as the Document
		// node.
		if (parent.getNodeType() != Node.ELEMENT_NODE) {
			return false;

		}
		return new ElementEx(ctrl, parent).isDescendantOf(ancestor);

	}

	// 自エレメントから前方の最初の兄弟エレメントを戻す
	public ElementEx prev() {
		// Text and comment siblings are skipped, so the nearest element sibling is returned, or
		// null if there is none.
		for (Node node = element.getPreviousSibling(); node !=null; node = node.getPreviousSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return new ElementEx(ctrl, node);
			}
		}
		return null;
	}

	// 自エレメントから後方の最初の兄弟エレメントを戻す
	public ElementEx next() {
		for (Node node = element.getNextSibling(); node !=null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				return new ElementEx(ctrl, node);
			}
		}
		return null;
	}

	// 自身より後にある兄弟エレメントのリストを戻す
	public ArrayList<ElementEx> nextAll() {
		ArrayList<ElementEx> lowers = new ArrayList<ElementEx>();
		for (Node lowerNode = element.getNextSibling(); lowerNode !=null; lowerNode = lowerNode.getNextSibling()) {
			if (lowerNode.getNodeType() == Node.ELEMENT_NODE) {
				lowers.add(new ElementEx(ctrl, lowerNode));
			}
		}
		return lowers;
	}

	// ElementEx を自エレメントの子要素として追加する。
	public void appendChild(ElementEx elementEx) {
			element.appendChild(elementEx.element);
	}

	// ElementEx を自エレメント最初の子要素として追加する。
	public void appendFirstChild(ElementEx elementEx) {
		// Inserts before the first element child, so any text nodes ahead of it stay in front;
		// with no element child the node goes after all existing children.
		ElementEx firstChild=getFirstChildElementEx();
		if (firstChild==null) {

			appendChild(elementEx);
		} else {
			firstChild.before(elementEx);
		}
	}

	// ArrayList<ElementEx> のエレメントを元の親から外し、自身にappendChildする。
	public void appendChildren(ArrayList<ElementEx> elementExs) {
		elementExs.forEach(elementEx -> {
			// Detaching first means each node moves here rather than keeping two parents; the list
			// order becomes the order of the new children.
			Element parent=(Element) elementEx.element.getParentNode();
			if (parent!=null) {
				parent.removeChild(elementEx.element);
			}
			element.appendChild(elementEx.element);
		});
	}

	// 指定のエレメントを自身の直前に配置する。
	// ※ elementExLower にすでに parentNode があれば、そこから移動される
	public void before(ElementEx elementExLower) {
		try {
			// Uses self as the reference node, so the given element ends up directly before self
			// under self's parent.
			element.getParentNode().insertBefore(elementExLower.element,element);
		} catch (DOMException e) {
			// 挿入に失敗した場合、自身を指定エレメントの前に移してから指定エレメントを自身の前に入れ直す
			elementExLower.element.getParentNode().insertBefore(element,elementExLower.element);

			// Both steps run under the given element's parent, and after the second step it sits
			// directly before self.
			elementExLower.element.getParentNode().insertBefore(elementExLower.element,element);
		}
	}

	// 指定のエレメントを自身の直後に配置する。
	// ※ elementExLower にすでに parentNode があれば、そこから移動される
	public void after(ElementEx elementExLower) {
		// Two steps swap the pair: with parent [A], A.after(B) first gives [B, A], then
		// B.before(A) gives [A, B].
		before(elementExLower);
		elementExLower.before(this);
	}

	// 指定の ArrayList<ElementEx> に含まれるエレメントを自身の後ろにリストの順に挿入する。
	public void afterAll(ArrayList<ElementEx> list) {
		// Each element is placed after the one placed before it, so with list [X, Y] the result
		// reads A X Y in list order.
		ElementEx prevEx = this;
		for (ElementEx elementEx : list) {
			prevEx.after(elementEx);
			prevEx = elementEx;
		}
	}

	// エレメントの直下にあるエレメントノードをすべて取得
	public ArrayList<ElementEx> getChildElementExs() {
		NodeList children = element.getChildNodes();
		ArrayList<ElementEx> list = new ArrayList<ElementEx>();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				list.add(new ElementEx(ctrl, children.item(i)));
			}
		}
		return list;
	}

	// 子エレメントの最初を戻す
	public ElementEx getFirstChildElementEx() {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return new ElementEx(ctrl, children.item(i));
			}
		}

		return null;
	}

	// 子エレメントの最後を戻す
	public ElementEx getLastChildElementEx() {
		NodeList children = element.getChildNodes();
		for (int i = children.getLength() - 1; i >= 0; i--) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return new ElementEx(ctrl, children.item(i));
			}
		}

		return null;
	}


	// 直下の子に一致するタグとクラスを持った最初のエレメントを取得
	public ElementEx getFirstChildWithClass(String tagName, String className) {
		// This local variable hides the element field; it holds the wrapper that is found, or
		// null.
		ElementEx element = null;
		for (ElementEx child:getChildElementExs()) {
			if (child.hasTag(tagName) && child.hasClass(className)) {
				element = child;
				break;
			}
		}
		return element;
	}

	// 直下の子に一致するタグとクラスを含んだ一番後ろのエレメントを取得
	public ElementEx getLastChildWithClass(String tagName, String className) {
		ElementEx elementEx = null;
		ArrayList<ElementEx> childExs = getChildElementExs();
		// Scans backwards so the first match found is the last in document order.
		for (int i = childExs.size() - 1; i >= 0; i--) {
			ElementEx childEx = childExs.get(i);
			if (childEx.hasTag(tagName) && childEx.hasClass(className)) {
				elementEx = childEx;
				break;
			}

		}
		return elementEx;
	}

	// 直下の子に一致するタグとクラスを持ったエレメントの配列
	public ArrayList<ElementEx> getChildrenWithClass(String tagName,String className) {
		ArrayList<ElementEx> childExs=new ArrayList<ElementEx>();
		getChildElementExs().forEach(elementEx->{
			if (elementEx.hasTag(tagName) && elementEx.hasClass(className)) {
				childExs.add(elementEx);
			};
		});

		return childExs;
	}

	// 上位に一致するタグとクラスを持ったエレメント
	public ElementEx getParentWithClass(String tagName, String className) {
		Node parent=element.getParentNode();
		// Climbs parent by parent and stops with null at the first non-element parent.
		if (parent.getNodeType()!=Node.ELEMENT_NODE) {
			return null;
		}
		ElementEx parentEx=new ElementEx(ctrl,parent);
		if (parentEx.hasTag(tagName) && parentEx.hasClass(className)) {
			return parentEx;
		}
		return parentEx.getParentWithClass(tagName,className);

	}

	// element 自身を含んだ以下で最初に検出したタグとクラスを持つ element
	public ElementEx getFirstElementExWithClass(String tagName,String className) {
		if (this.hasTag(tagName) && this.hasClass(className)) {
			return this;
		}
		ArrayList<ElementEx> childExs=getChildElementExs();
		for (ElementEx childEx:childExs) {
			ElementEx foundEx=childEx.getFirstElementExWithClass(tagName,className);
			if (foundEx!= null) {
				return foundEx;
			}
		}
		return null;
	}

	// element 自身を含んだ以下で最初に検出したタグ、属性をもつ element
	public ElementEx getFirstElementExWithAttribute(String tagName,String attrName,String attrValue) {
		if (this.hasTag(tagName)) {
			String actualValue=getAttrValue(attrName);
			// Calls equals on attrValue, so attrValue must not be null; the tag must match as
			// well.
			if (attrValue.equals(actualValue)) {
				return this;
			}
		}

		ArrayList<ElementEx> childExs=getChildElementExs();
		for (ElementEx childEx:childExs) {
			ElementEx foundEx=childEx.getFirstElementExWithAttribute(tagName,attrName,attrValue);
			if (foundEx!= null) {
				return foundEx;
			}
		}

		return null;
	}

	// element 以下で指定IDを持つ最初の element ※ element 自身は含まない
	public ElementEx getElementExById(String id) {
		ElementEx elementEx = null;
		// Depth-first pre-order search: each child's id is checked before its own subtree and
		// before later siblings.
		for(ElementEx child:getChildElementExs()) {
			String childId=child.getId();
			if (id.equals(childId)) {
				elementEx = child;
				break;
			}
			elementEx = child.getElementExById(id);
			if (elementEx!=null) {
				break;
			}
		}
		return elementEx;
	}

	// 自エレメントの親を順にさかのぼり、指定クラスを持つ間の親をすべて戻す。className が空ならすべての親を戻す。
	// ※　該当がなかった場合戻りの配列は空
	public ArrayList<ElementEx> getParents(String className) {
		ArrayList<ElementEx> parents = new ArrayList<ElementEx>();
		// The loop ends at the Document node or a missing parent, which are not elements.
		for (Node node = element.getParentNode(); node instanceof Element; node = node.getParentNode()) {
			ElementEx parent = new ElementEx(ctrl, node);
			if (className.equals("") || parent.hasClass(className)) {
				parents.add(parent);
			} else {
				break;
			}
		}
		return parents;
	}

	/*****
	 * util
	 */

// エレメントのすべての子ノードを削除します。
	public void removeAllChildNodes() {
		NodeList list = element.getChildNodes();
		// The child NodeList is live, so removal runs from the end; going forward would shift
		// later items down and skip every other node.
		for (int i = list.getLength()-1; i >= 0; i--) {
			element.removeChild(list.item(i));
		}
	}

	// 直下の子エレメントを削除
	public void removeChildEx(ElementEx childEx) {
			element.removeChild(childEx.element);
	}

	// 自エレメントを消す代わりに、子要素を親に引き渡す
	public void unwrap() {
		NodeList list = element.getChildNodes();
		Node parent = element.getParentNode();
		for (int i = 0; i < list.getLength(); i++) {
			try {
				// Deep copies of the children are placed before self in their original order; the
				// originals leave the tree together with self.
				parent.insertBefore(list.item(i).cloneNode(true),element);
			} catch (DOMException e) {
				System.out.println("Error in ElementEx.unwrap() : "+e.getMessage());
			}
		}
		parent.removeChild(element);
	}

	// 自身を除く配下の指定タグ要素をすべて unwrap し、中身を親に引き渡す
	public void unwrapAll(String tagName) {
		while (true) {
			// Searches again on each pass because unwrap swaps nodes for copies; a nested match
			// inside an unwrapped element is found on a later pass, and the loop ends once none
			// remain.
			ElementEx targetEx = getFirstElementExExclSelf(tagName);
			if (targetEx == null) {
				break;
			}
			targetEx.unwrap();
		}
	}

	// element を削除
	public void delete() {
		Node parent = element.getParentNode();
		parent.removeChild(element);
	}

	// 親が自身以外に(空白のみのテキストを除く)ノードを持たない限り親をさかのぼり、
	// 他の中身と同居している最初の要素を戻す
	public ElementEx findIdenticalContainer() {
		ElementEx parentEx = getParentEx();
		// Any sibling other than whitespace-only text, including comments or other elements, makes
		// this element the answer; otherwise the check repeats one level up.
		for (int i = 0; i < parentEx.element.getChildNodes().getLength(); i++) {
			Node node = parentEx.element.getChildNodes().item(i);
			if (node == element) {
				continue;
			}
			if (node.getNodeType() == Node.TEXT_NODE) {
				if (node.getTextContent().trim().isBlank()) {
					continue;
				}
			}
			// If self sits alone in parent P, which in turn shares grandparent G with other
			// content, the call moves up to P and returns P.
			return this;
		}
		return parentEx.findIdenticalContainer();
	}

	// 指定クラスを持つエレメントを自身を含む配下の全要素から取得
	public ArrayList<ElementEx> findElementsWithClass(String className) {
		ArrayList<ElementEx> foundExs = new ArrayList<ElementEx>();
		if (hasClass(className)) {
			foundExs.add(this);
		}
		ArrayList<ElementEx> childExs = getChildElementExs();
		for (ElementEx childEx : childExs) {
			ArrayList<ElementEx> elmExs = childEx.findElementsWithClass(className);
			foundExs.addAll(elmExs);
		}
		return foundExs;
	}

	// element 配下の tagOld の要素を、テキストのみ引き継いだ tagNew の要素に置き換える
	public void replaceElements(String tagOld,String tagNew) {

		// Direct children are walked with nextNode saved before any replacement, because a
		// replaced node no longer has a next sibling.
		Node node = element.getFirstChild();
		Document domDoc=ctrl.solDoc.getDomDocument();
		Node nextNode;

		while (node !=null) {
			nextNode=node.getNextSibling();
			if (node.getNodeType()==Node.ELEMENT_NODE) {
				if (node.getNodeName().equalsIgnoreCase(tagOld)) {
					String text=node.getTextContent();
					// The replacement keeps only the old element's text, so its attributes and
					// child elements are dropped.
					Element spanElm=domDoc.createElement(tagNew);
					spanElm.setTextContent(text);
					element.replaceChild(spanElm, node);
				} else {
					// Elements that do not match are searched recursively, so matches at any depth
					// get replaced.
					ElementEx elmEx=new ElementEx(ctrl,(Element) node);
					elmEx.replaceElements(tagOld, tagNew);
				}
			}
			node = nextNode;
		}

	}

	// 自エレメントがsolTopic か
	public boolean isSolTopic() {
		return hasClass("solTopic");
	}

	public SolBlock toSolBlock() {
		// init() runs before the block is returned, so callers receive an initialized block.
		SolBlock block= new SolBlock(ctrl,element);
		block.init();
		return block;
	}

	public SolBody toSolBody() {
		return new SolBody(ctrl,element);
	}

	public boolean isSolBlock() {
		return hasClass("solBlock");
	}

	public ElementEx getParentEx() {
		Node parent=element.getParentNode();
		if (!(parent instanceof Element)) {
			return null;
		}
		return new ElementEx(ctrl, parent);
	}

	/**
	 * This overloads rather than overrides Object.equals, so it applies only when called with an
	 * ElementEx argument; it compares node identity.
	 */
	public boolean equals(ElementEx elementEx) {
		if (elementEx == null) {
			return false;
		}
		return (element == elementEx.element);
	}

	// 親を逐次さかのぼって最初に見つかった solBlock を戻す。
	// 親がなくなった場合は例外を投げる。
	public SolBlock findSolBlock() throws Exception {
		// Climbs recursively, and reaching a non-element parent throws instead of returning null.
		ElementEx parentEx=getParentEx();
		if (parentEx==null) {
			throw new Exception("parentEx is null at findSolBlock()");
		}

		if (parentEx.isSolBlock()) {

			return parentEx.toSolBlock();

		} else {
			return parentEx.findSolBlock();
		}

	}

	// element 以下にあるdivブロックで余計に階層を深くするだけの idle div を unwrap する。
	public void removeIdleDivs() {
		// Runs from the end of the live list so that deeper and later divs are handled before the
		// divs that contain them.
		NodeList list = element.getElementsByTagName("div");
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Element elm = (Element) list.item(i);
			ElementEx elmEx = new ElementEx(ctrl, elm);
			if (elmEx.isIdleDiv()) {
				elmEx.unwrap();
			}
		}
	}

	// div要素で中身が直下のdiv要素一つ以下とブランクのみのテキストだけかを判定。
	// ブランクには、スペース、タブ、改行もふくむ
	private boolean isIdleDiv() {
		NodeList childNodes = element.getChildNodes();
		int divCount = 0;
		// An idle div holds at most one div element and otherwise only blank text; an empty div
		// also qualifies, and any other element or a comment disqualifies it.
		for (int i = 0; i < childNodes.getLength(); i++) {
			Node node = childNodes.item(i);
			switch (node.getNodeType()) {
			case Node.ELEMENT_NODE:
				if (node.getNodeName().equalsIgnoreCase("div")) {
					divCount++;
					if (divCount > 1) {
						return false;
					}
				} else {
					return false;
				}
				break;
			case Node.TEXT_NODE:
				String text = node.getTextContent();
				if (!TextUtil.isBlank(text)) {
					return false;
				}
				break;
			default:
				return false;
			}

		}
		return true;
	}

	public void removeBrDiv() {
		NodeList list = element.getElementsByTagName("div");
		// Runs in reverse for the same reason as removeIdleDivs, since delete shrinks the live
		// list.
		for (int i = list.getLength() - 1; i >= 0; i--) {
			Element elm = (Element) list.item(i);
			ElementEx elmEx = new ElementEx(ctrl, elm);
			if (elmEx.isBrDiv()) {
				elmEx.delete();
			}
		}
	}

// <div><br></div> 化か判定
	private boolean isBrDiv() {
		ArrayList<ElementEx> childExs=getChildElementExs();
		if (childExs.size()!=1) {
			return false;
		}

		// Exactly one element child is allowed, and it must be br.
		if (!childExs.get(0).element.getTagName().toLowerCase().equals("br")) {
			return false;
		}

		// Text around the br must be blank: for example, a div holding " ", br, " " yields "\n",
		// which trims to empty, so the div is deleted.
		String text =getContentText().trim();
		return text.isBlank();
	}

	public String getPrefixedClassesString(String prefix) {
		String classesStr="";
		String allClassesStr=getAttrValue("class");
		// Keeps class names that start with the prefix, joined by single spaces: class "solA x
		// solB" with prefix "sol" yields "solA solB".
		String[] allClassNames=allClassesStr.split(" ");
		for (String className:allClassNames) {
			if (className.startsWith(prefix)) {
				if (!classesStr.isBlank()) {
					classesStr=classesStr+" ";
				}
				classesStr=classesStr+className;
			}
		}
		return classesStr;
	}
}
