/*
 * Produces an OPML 2.0 document from the block tree. When rootEx is not itself a block, execute
 * first writes the title block, then walks rootEx depth first. Each block opens an outline element
 * indented two spaces per level, and blocks above level 0 close theirs after their children, so
 * the nesting follows the tree. The level-0 title outline is closed once at the end of execute.
 * getText wraps the accumulated text in the XML header and body.
 */
package sol.model.output;

import java.util.ArrayList;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.utility.WebTextUtil;

public class OpmlTextCreator extends OutputTextCreator {
// OPMLテキスト生成

// ***** fields *****

	protected String targetText = "";

// ***** constructor *****

	public OpmlTextCreator(SolController _ctrl, String _outputRange, boolean _useItemNumber) {
		super(_ctrl, _outputRange, _useItemNumber);
	}

// ***** program by template *****

	@Override
	public void execute() {

		if (!rootEx.isSolBlock()) {
			// タイトルブロックあり
			ArrayList<ElementEx> sourceChildExs = rootEx.getChildElementExs();
			// The title block is taken to be the first child of a non-block root. The later walk
			// skips children with data-level 0, so the title is written only once.
			ElementEx titleBlockEx = sourceChildExs.get(0);
			createTopicFamilyText(titleBlockEx);
		}
		createTopicFamilyText(rootEx);
		// Closes the outline left open by the level-0 title block, which is never closed in
		// createTopicFamilyText. A family below the title closes its own root there.
		if (!rootEx.isSolBlock() || rootEx.toSolBlock().level() == 0) {
			targetText += "</outline>\n";
		}
	}

	@Override
	public String getText() {
		return "<?xml version=\"1.0\"?>\n<opml version=\"2.0\">\n<body>\n" + targetText + "</body>\n</opml>\n";
	}

// ***** top process *****

	private void createTopicFamilyText(ElementEx sourceEx) {
		if (sourceEx.isSolBlock()) {
			addTopicText(sourceEx.toSolBlock());
		}
		ArrayList<ElementEx> sourceChildExs = sourceEx.getChildElementExs();
		for (ElementEx sourceChildEx : sourceChildExs) {
			String levelStr = sourceChildEx.getAttrValue("data-level");
			if (levelStr != null && levelStr.equals("0")) {
				// タイトルブロックはここでは対象外
				continue;
			}
			if (!sourceChildEx.isSolBlock()) { continue; }
			createTopicFamilyText(sourceChildEx);
		}
		if (sourceEx.isSolBlock()) {
			int level = sourceEx.toSolBlock().level();
			if (level > 0) {
				// IMPORTANT: タイトルブロックの終了タグは不要
				String text = "  ".repeat(level);
				// An opening tag is written without a newline, so one is added here to put the
				// closing tag on its own line.
				if (!targetText.endsWith("\n")) { targetText += "\n"; }
				targetText += text + "</outline>\n";
			}
		}
	}

// ***** text creation *****

	private void addTopicText(SolBlock sourceBlock) {
		int level = sourceBlock.level();
		String topicText = "";
		String topicType = sourceBlock.getAttrValue("data-topic-type");
		// Other topic types, such as comments, leave topicText empty, and getOpmlItemText writes
		// that as an outline with text "-".
		switch (topicType) {
			case "titleTopic": case "minchoTitle": case "singleTitle":
				topicText = getTitleText(sourceBlock);
				break;
			// コメントは除外
			case "textTopic":
				topicText = getTextTopicText(sourceBlock);
				break;
		}
		// Separates this item from a preceding opening tag, except at the very start of the text.
		if (!targetText.isEmpty() && !targetText.endsWith("\n")) { targetText += "\n"; }
		targetText += getOpmlItemText(topicText, level);
	}

	private String getOpmlItemText(String topicText, int level) {

		String text = "";
		// level
		if (level > 0) { text = "  ".repeat(level); }

		// item with note
		if (topicText.isEmpty()) {
			text += "<outline text=\"-\">";
		} else {
			// The first line becomes the outline text and the trimmed remainder becomes the _note
			// attribute. "Intro\nmore" gives text="Intro" _note="more", while "Intro\n  " gives
			// the text alone.
			int pos = topicText.indexOf("\n");
			if (pos < 0) {
				// item (only)
				text += "<outline text=\"" + escapeCharsForOpml(topicText) + "\">";
			} else {
				// while item is split by \n
				String itemText = escapeCharsForOpml(topicText.substring(0, pos));
				String noteText = escapeCharsForOpml(topicText.substring(pos + 1).trim());
				if (noteText.isEmpty()) {
					// item (only)
					text += "<outline text=\"" + itemText + "\">";
				} else {
					// item with note
					text += "<outline text=\"" + itemText + "\" _note=\"" + noteText + "\">";
				}
			}
		}
		return text;
	}

// ***** support *****

	private String escapeCharsForOpml(String text) {
		// Non-breaking space entities become spaces before the special characters are escaped by
		// WebTextUtil.
		text = text.replaceAll("&nbsp;", " ");
		text = WebTextUtil.escapeHtmlSpecialChars(text, "' ");
		// ダブルエスケイプ処理（"&" は対象外）
		text = text.replaceAll("&lt;", "&amp;lt;");
		text = text.replaceAll("&gt;", "&amp;gt;");
		// 改行文字実体
		text = text.replaceAll("\n", "&#10;");
		return text;
	}

}
