/*
 * Builds Markdown by walking the block tree depth first from rootEx and appending to targetText.
 * For each block it writes a header mark, a list marker or nothing, followed by the inherited
 * topic text. setParameters must be called before execute, because the level rules read its
 * values. getText returns the accumulated text.
 */
package sol.model.output;

import java.util.ArrayList;

import sol.app.SolController;
import sol.model.ElementEx;
import sol.model.SolBlock;

public class MarkdownTextCreator extends OutputTextCreator {
// Markdownテキスト生成

// ***** fields *****

	// マークダウン属性群
	private String targetText = "";
	private boolean useParagraph;
	private int minHeaderLevel;
	private int spaceCountForTab;

// ***** constructor *****

	public MarkdownTextCreator(SolController _ctrl, String _outputRange, boolean _useItemNumber) {
		super(_ctrl, _outputRange, _useItemNumber);
	}

// ***** program by template *****

	public void setParameters(boolean _useParagraph, int _minHeaderLevel, int _spaceCountForTab) {
		useParagraph = _useParagraph;
		minHeaderLevel = _minHeaderLevel;
		spaceCountForTab = _spaceCountForTab;
	}

	@Override
	public void execute() {
		createTopicFamilyText(rootEx);
	}

	@Override
	public String getText() { return targetText; }

// ***** top process *****

	private void createTopicFamilyText(ElementEx sourceEx) {
		if (sourceEx.isSolBlock()) {
			// テキスト追加
			addTopicText(sourceEx.toSolBlock());
		}
		ArrayList<ElementEx> sourceChildExs = sourceEx.getChildElementExs();
		for (ElementEx sourceChildEx : sourceChildExs) {
			if (!sourceChildEx.isSolBlock()) { continue; }
			createTopicFamilyText(sourceChildEx);
		}
	}

// ***** text creation *****

	private void addTopicText(SolBlock sourceBlock) {

		// マークダウンレベル文字列
		String text = getLevelString(sourceBlock);
		text += getTopicText(sourceBlock);
		// Each block ends with a newline so the next block's marker starts a fresh line.
		if (!text.endsWith("\n")) { text += "\n"; }
		targetText += text;
	}

	// マークダウンレベル文字列
	private String getLevelString(SolBlock sourceBlock) {
		// With paragraphs enabled, only title topics get a marker and text topics are written
		// bare.
		if (useParagraph && !isTitleTopic(sourceBlock)) {
			// 段落テキストのマークは無し
			return "";
		}
		int level = sourceBlock.level();
		// Example with minHeaderLevel 1 and 2 spaces per tab: level 0 gives "# ", level 1 "## ",
		// level 2 "- ", level 3 two spaces then "- ", and level 4 four spaces then "- ".
		if (level <= minHeaderLevel) {
			// 自身がヘッダーレベル
			return "#".repeat(level + 1) + " ";
		}
		if (level - 1 == minHeaderLevel) {
			// 親トピックがヘッダーレベルのため
			return "- ";
		}
		// ～ヘッダーレベルより下はインデントで調整
		int n = spaceCountForTab * (level - minHeaderLevel - 1);
		return " ".repeat(n) + "- ";
	}

}
