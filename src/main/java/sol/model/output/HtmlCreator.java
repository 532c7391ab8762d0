/*
 * Builds new flat HTML elements from the source block tree and appends them under a target element
 * looked up by id. execute resolves the target, then createHtml walks rootEx depth first. Each
 * block becomes one title or text element appended directly to the target, so the result is a flat
 * sequence. Dummy blocks and comment topics produce nothing. Subclasses override createHtml and
 * the element factories to change the shape of the output.
 */
package sol.model.output;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.utility.JsoupHandler;

public class HtmlCreator extends OutputTextCreator {
// HTML要素生成

// ***** fields *****

	protected ElementEx targetRootEx;
	protected String rootElementIdForOutput = "solDocumentForOutput";

// ***** constructor *****

	public HtmlCreator(SolController _ctrl, String _outputRange, boolean _useItemNumber) {
		super(_ctrl, _outputRange, _useItemNumber);
	}

// ***** program by template *****

	public void setRootElementIdForOutput(String id) {
		rootElementIdForOutput = id;
	}

	@Override
	public void execute() {
		// The target must be resolved before createHtml runs, since every new element is appended
		// to it. setRomoteElementIdForOutput is not involved here; setRootElementIdForOutput must
		// be called before execute to use another id.
		targetRootEx = new ElementEx(ctrl, ctrl.solDoc.getElementById(rootElementIdForOutput));
		createHtml();
	}

// ***** top process *****

	// targetRootEx に対して新しいブロック要素群を追加
	protected void createHtml() {
		createNewTopicFamily(rootEx);
	}

	// 再帰
	private void createNewTopicFamily(ElementEx sourceEx) {
		// Elements are appended in pre-order: a parent before its children, and siblings in
		// document order.
		if (sourceEx.isSolBlock()) {

			ElementEx newBlockEx = createNewBlockEx(sourceEx.toSolBlock());
			if (newBlockEx != null) {
				// ブロック要素追加
				targetRootEx.appendChild(newBlockEx);
			}
		}
		ArrayList<ElementEx> sourceChildExs = sourceEx.getChildElementExs();
		for (ElementEx sourceChildEx : sourceChildExs) {
			if (!sourceChildEx.isSolBlock()) { continue; }
			createNewTopicFamily(sourceChildEx);
		}
	}

// ***** new element creation *****

	// ブロック要素追加
	protected ElementEx createNewBlockEx(SolBlock sourceBlock) {

		// Returning null makes createNewTopicFamily skip the append, but the block's children are
		// still visited.
		if (sourceBlock.hasClass("dummy") || hasCommentTopic(sourceBlock)) {
			// ダミーブロック、コメントトピックは対象外
			return null;
		}
		return createNewTopicEx(sourceBlock);
	}

	// HTML要素追加
	protected ElementEx createNewTopicEx(SolBlock sourceBlock) {

		ElementEx newTopicEx = null;

		String topicType = sourceBlock.getAttrValue("data-topic-type");
		// Topic types other than the title and text types, including commentTopic, leave the
		// result null.
		switch (topicType) {
			case "titleTopic": case "minchoTitle": case "singleTitle":
				newTopicEx = createNewTitleTopicEx(sourceBlock);
				break;
			case "textTopic":
				newTopicEx = createNewTextTopicEx(sourceBlock);
				break;
			case "commentTopic":
				// コメントは対象外
				break;
		}
		return newTopicEx;
	}

	// タイトル要素追加
	protected ElementEx createNewTitleTopicEx(SolBlock sourceBlock) {

		// レベルによって <hn> または <div>
		String topicType = sourceBlock.getAttrValue("data-topic-type");
		int level = sourceBlock.level();
		// Example: level 0 gives h1, level 4 gives h5 and level 5 gives a div; minchoTitle and
		// singleTitle always get a div whatever the level.
		String tagName = (level > 4 || topicType.equals("minchoTitle") || topicType.equals("singleTitle"))
				? "div" : "h" + (level + 1);

		ElementEx newTitleEx = createElementEx(tagName);
		if (tagName.equals("div")) {
			// マージン調整用クラス
			newTitleEx.addClass("titleTopic");
			// Only div titles carry the level class, since a heading tag already shows the level.
			newTitleEx.addClass("L" + level);
		}
		// 本文セット
		String bodyText = getTitleText(sourceBlock);
		JsoupHandler.setInnerHtml(newTitleEx.element, bodyText);
		return newTitleEx;
	}

	// テキスト要素追加
	protected ElementEx createNewTextTopicEx(SolBlock sourceBlock) {

		// クラス名（レベルも）のコピーだけ
		int level = sourceBlock.level();

		ElementEx newBodyEx = createElementEx("div");

		String innerHtml = getTextTopicHtml(sourceBlock);
		String classNames = sourceBlock.getSolBody().getAttrValue("class");
		if (classNames != null) {
			// Copying the whole class attribute and then dropping cf and solBody keeps the
			// source's other classes. The textTopic and level classes are added afterwards so the
			// copy cannot overwrite them.
			newBodyEx.setAttrValue("class", classNames);
			newBodyEx.removeClass("cf");
			newBodyEx.removeClass("solBody");
		}
		// IMPORTANT: 追加実施後にレベルクラスを付与すること
		newBodyEx.addClass("textTopic");
		newBodyEx.addClass("L" + level);

		JsoupHandler.setInnerHtml(newBodyEx.element, innerHtml);
		return newBodyEx;
	}

// ***** support *****

	protected ElementEx createElementEx(String tag) {
		Document domDoc = ctrl.solDoc.getDomDocument();
		// Elements are created in the source document's DOM so they can be appended under the
		// target element in that same document.
		Element elm = domDoc.createElement(tag);
		return new ElementEx(ctrl, elm);
	}

}
