/*
 * Builds a nested outline in place of the parent class's flat list. Each source block becomes a
 * div with class solBlock holding one topic element, and its child blocks are appended inside it,
 * so the output mirrors the source tree. When rootEx is not a block, its first child is treated as
 * the title block and the rest is nested under the title's new element. Dummy blocks keep a
 * placeholder div, and the closed class is copied for every block except level 0.
 */
package sol.model.output;

import java.util.ArrayList;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.utility.JsoupHandler;

public class OutlineHtmlCreator extends HtmlCreator {


// ***** constructor *****

	public OutlineHtmlCreator(SolController _ctrl, String _outputRange, boolean _useItemNumber) {
		super(_ctrl, _outputRange, _useItemNumber);
	}

// ***** program by template *****

	// targetRootEx に対して新しいブロック要素群を追加
	@Override
	protected void createHtml() {
		ElementEx newParentEx;
		if (!rootEx.isSolBlock()) {
			// タイトルブロックあり
			ArrayList<ElementEx> sourceChildExs = rootEx.getChildElementExs();
			ElementEx titleBlockEx = sourceChildExs.get(0);
			// The element returned for the title becomes the parent for the rest, so the other
			// top-level blocks are nested inside the title block.
			newParentEx = createNewTopicFamily(titleBlockEx, targetRootEx);
		} else {
			newParentEx = targetRootEx;
		}
		createNewTopicFamily(rootEx, newParentEx);
	}

	// 再帰
	protected ElementEx createNewTopicFamily(ElementEx sourceEx, ElementEx newParentEx) {

		ElementEx newBlockEx;
		// A non-block source, the container root, creates nothing, and its children attach to the
		// parent that was passed in.
		if (sourceEx.isSolBlock()) {

			newBlockEx = createNewBlockEx(sourceEx.toSolBlock());
			// ブロック要素追加
			newParentEx.appendChild(newBlockEx);
		} else {
			// タイトルブロックのため
			newBlockEx = newParentEx;
		}
		ArrayList<ElementEx> sourceChildExs = sourceEx.getChildElementExs();
		for (ElementEx sourceChildEx : sourceChildExs) {
			String levelStr = sourceChildEx.getAttrValue("data-level");
			// Level-0 children are skipped because createHtml handles the title block once on its
			// own.
			if (levelStr != null && levelStr.equals("0")) {
				// タイトルブロックはここでは対象外
				continue;
			}
			if (!sourceChildEx.isSolBlock()) { continue; }
			createNewTopicFamily(sourceChildEx, newBlockEx);
		}
		// Returns the element the children were appended to, which createHtml uses as the parent
		// for the rest of the tree.
		return newBlockEx;
	}

// ***** new element creation *****

	// ブロック要素追加
	@Override
	protected ElementEx createNewBlockEx(SolBlock sourceBlock) {

		ElementEx newBlockEx = createElementEx("div");
		newBlockEx.addClass("solBlock");
		int level = sourceBlock.level();

		// A dummy block yields a div with solBlock and dummy classes and no topic. Its children
		// are still nested inside it by createNewTopicFamily.
		if (sourceBlock.hasClass("dummy")) {
			// ダミーブロックは専用処理
			newBlockEx.addClass("dummy");
			return newBlockEx;
		}
		if (sourceBlock.hasClass("closed") && level != 0) {
			// タイトルブロックは開閉指定無視
			newBlockEx.addClass("closed");
		}
		ElementEx newTopicEx = createNewTopicEx(sourceBlock);
		newBlockEx.appendChild(newTopicEx);
		return newBlockEx;
	}

	// HTMLテキスト要素追加
	@Override
	protected ElementEx createNewTopicEx(SolBlock sourceBlock) {

		ElementEx newTopicEx = null;

		String topicType = sourceBlock.getAttrValue("data-topic-type");
		switch (topicType) {
			case "titleTopic": case "minchoTitle": case "singleTitle":
				newTopicEx = createNewTitleTopicEx(sourceBlock);
				break;
			case "textTopic":
				newTopicEx = createNewTextTopicEx(sourceBlock);
				break;
			case "commentTopic":
				// コメント対応なし
				break;
		}
		// Only built topics get solTopic; a comment topic leaves the result null.
		if (newTopicEx != null) {
			// 通常テキストトピックなど
			newTopicEx.addClass("solTopic");
		}
		return newTopicEx;
	}

	// タイトル要素追加
	@Override
	protected ElementEx createNewTitleTopicEx(SolBlock sourceBlock) {

		// レベルによって <hn> または <div>
		String topicType = sourceBlock.getAttrValue("data-topic-type");
		int level = sourceBlock.level();
		String tagName = (level > 4 || topicType.equals("minchoTitle") || topicType.equals("singleTitle"))
				? "div" : "h" + (level + 1);

		// 追加要素群
		ElementEx newTopicEx = createElementEx("div");
		// マージン調整用クラス
		newTopicEx.addClass("titleTopic");
		newTopicEx.addClass("L" + level);

		ElementEx newBodyEx = createElementEx(tagName);
		// 本文セット
		String bodyText = getTitleText(sourceBlock);
		JsoupHandler.setInnerHtml(newBodyEx.element, bodyText);

		// ボタンエリア
		ElementEx newBtnAreaEx = createElementEx("div");
		// The button area gets solTag only when the block has child blocks; otherwise it stays an
		// empty div.
		if (sourceBlock.hasChildBlock()) {
			// アウトライン記号＋
			newBtnAreaEx.addClass("solTag");
		}
		newTopicEx.appendChild(newBodyEx);
		newTopicEx.appendChild(newBtnAreaEx);
		return newTopicEx;
	}

	// テキスト要素追加
	@Override
	protected ElementEx createNewTextTopicEx(SolBlock sourceBlock) {

		ElementEx newBodyEx = createElementEx("div");

		String innerHtml = getTextTopicHtml(sourceBlock);
		// クラス名のコピー
		String classNames = sourceBlock.getSolBody().getAttrValue("class");
		if (classNames != null) {
			// The classes are copied first and cf and solBody dropped, so textTopic and the level
			// class added below are kept.
			newBodyEx.setAttrValue("class", classNames);
			newBodyEx.removeClass("cf");
			newBodyEx.removeClass("solBody");
		}
		// IMPORTANT: 追加実施後にレベルクラスを付与すること
		newBodyEx.addClass("textTopic");
		int level = sourceBlock.level();
		newBodyEx.addClass("L" + level);

		JsoupHandler.setInnerHtml(newBodyEx.element, innerHtml);
		return newBodyEx;
	}

}
