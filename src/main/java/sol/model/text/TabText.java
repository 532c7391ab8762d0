/*
 * Reads and writes tab-indented outlines, where the count of leading tabs on a line is its topic
 * level. Before reading, the memory handler's lines are scanned for any line that starts with a
 * tab. If one exists, untabbed lines are appended to the previous topic as continuation lines;
 * otherwise every line becomes its own topic. Writing emits one line per topic: its level as tabs,
 * then its trimmed plain text.
 */
package sol.model.text;

import sol.model.SolBlockManager;
import sol.model.SolIOException;
import sol.model.utility.WebTextUtil;

//行頭のタブの数で階層を表すテキスト。
//genuineTabText=trueの場合、行頭にタブのない行は直前のトピックに追加される。
//falseの場合、各行が新たなトピックになる。

public class TabText extends TopicsText {

	//行頭にタブを含む行があればtrue
	private boolean genuineTabText = false;
	
	//constructor
	public TabText(SolBlockManager blockMgr) {        
		super(blockMgr);
	}
	
	//override
	public void setTopicsTextHandler(TopicsTextHandler _topicsTextHandler) {
		super.setTopicsTextHandler(_topicsTextHandler);
		if (_topicsTextHandler instanceof TopicsTextFileHandler) {
			 //タブ区切りファイルはSJISで読み書きする
			((TopicsTextFileHandler)_topicsTextHandler).setCharset("SJIS");
		}
	}

	///////////////////////////////////////////////////////////////
	
	//(override)
	public void writeText() throws SolIOException {
		if (topicsData == null || topicsData.isEmpty()) {
			return;
		}
		for (TopicData topicData : topicsData) {
			int level = Integer.parseInt(topicData.options.get("level"));
			String line = tabString(level)
						+ topicData.simpleText.trim();
			writeLine(line);
		}
	}

	private String tabString(int level) {
		String text = "";
		for (int i=0 ; i<level ; i++) {
			text += "\t";
		}
		return text;
	}

	//(override)
	public void readText() throws SolIOException {
		genuineTabText = isGenuineTabText();
		super.readText();
	}

	private boolean isGenuineTabText() {
		if (topicsTextHandler instanceof TopicsTextMemoryHandler) {
			TopicsTextMemoryHandler handler = (TopicsTextMemoryHandler)topicsTextHandler;
			for (String line : handler.textLines) {
				if (countTabs(line) > 0) { return true; }
			}
			return false;
		} else {
			return true;//不明なときはgenuineTabText=true扱い
		}
	}

	//override
	protected void parseLine(String line) throws SolIOException {
		int tabCount = countTabs(line);
		String escapedLine = line.substring(tabCount);
		escapedLine = WebTextUtil.escapeHtmlSpecialChars(escapedLine, "\"'&");
		if (newTopicRequired(tabCount)) {
			TopicData topicData = new TopicData(blockMgr);
			topicData.sanitizedBodyHtml = escapedLine;
			topicData.options.put("level", String.valueOf(tabCount));
			topicsData.add(topicData);
		} else {
			if (topicsData == null || topicsData.isEmpty()) {
				throw new SolIOException("no TopicsData");
			}
			TopicData topicData = topicsData.get(topicsData.size() - 1);
			// A continuation line joins the last topic after a <br> break; e.g. "\tA" followed by
			// "B" gives one level-1 topic whose body is "A<br>\nB".
			topicData.sanitizedBodyHtml += "<br>\n" + escapedLine;
		}
	}
	
	protected boolean newTopicRequired(int tabCount) {
		// A new topic starts when no line in the text has tabs, when this line is indented, or
		// when no topic exists yet. So an untabbed first line becomes a level-0 topic rather than
		// an error.
		return (! genuineTabText)
				|| tabCount > 0
				|| topicsData == null
				|| topicsData.isEmpty();
	}

	//number of tabs at the top of line
	protected int countTabs(String line) {
		int pos = 0;
		while (pos < line.length()
			   && line.charAt(pos) == '\t') {
			pos ++;
		}
		return pos;
	}

}
