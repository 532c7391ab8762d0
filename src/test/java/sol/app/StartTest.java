package sol.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.model.utility.FindManager;
import sol.model.utility.HtmlReplacer;

class StartTest {
	@TempDir
	Path dir;

	static final String SAMPLE = String.join("\n", "{%sol5-text%}", "{%topics%}",
			"{%topic%}", "{%topicOptions%}", "level=1", "{%/topicOptions%}", "{%topicBody%}", "サンプル文書", "{%/topicBody%}", "{%/topic%}",
			"{%topic%}", "{%topicOptions%}", "level=2", "{%/topicOptions%}", "{%topicBody%}",
			"span と<span class=\"textRed\">div</span>", "{%/topicBody%}", "{%/topic%}",
			"{%topic%}", "{%topicOptions%}", "level=3", "{%/topicOptions%}", "{%topicBody%}", "孫トピック", "{%/topicBody%}", "{%/topic%}",
			"{%topic%}", "{%topicOptions%}", "level=2", "{%/topicOptions%}", "{%topicBody%}", "二番目の子", "{%/topicBody%}", "{%/topic%}",
			"{%/topics%}", "{%/sol5-text%}", "");

	// テスト用の書類を書き出してそのパスを返す
	static String writeSample(Path dir) throws Exception {
		Path path = dir.resolve("sample.sl5");
		Files.writeString(path, SAMPLE);
		return path.toString();
	}

	@Test
	void startShowsInitialTopic() {
		SolController ctrl = start();
		assertEquals(List.of("0:タイトル"), topics(ctrl));
		close(ctrl);
	}

	@Test
	void fileAndTopicGivenOnCommandLine() throws Exception {
		SolController ctrl = start("-topic", "孫トピック", writeSample(dir));
		assertEquals(List.of("1:サンプル文書", "2:span とdiv", "3:孫トピック", "2:二番目の子"), topics(ctrl));
		assertEquals("孫トピック", call(() -> ctrl.getBlockManager().selectedBlock.getBodyText()));
		close(ctrl);
	}

	@Test
	void findMarksWordsInTextButNeverInsideTags() throws Exception {
		SolController ctrl = start(writeSample(dir));
		FindManager findMgr = call(() -> ctrl.getBlockManager().findMgr);
		for (String word : new String[] {"span", "div"}) {
			run(() -> findMgr.doSearch(word, 1, "partial"));
			assertEquals(1, (int) call(() -> findMgr.getTotalCount()), word);
		}
		String html = call(() -> new HtmlReplacer(ctrl.getBlockManager().getAllSolBlocks().get(1).getSolBody()).getHtml());
		assertTrue(html.toLowerCase().contains("<span class=\"textred\"><a class=\"found"), html);
		close(ctrl);
	}
}
