/*
 * Startup tests that open a window through TestApp.start, with no arguments or with a sample file
 * and -topic. writeSample stores four topics, one of whose bodies contains a span element. The
 * find test uses that body to check that words are counted and marked only in visible text, even
 * when the same word is also a tag name.
 */
package sol.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.model.utility.FindManager;
import sol.model.utility.HtmlReplacer;

class StartTest {
	@TempDir
	Path dir;

	static String writeSample(Path dir) throws Exception {
		return writeSl5(dir.resolve("sample.sl5"), "0:サンプル文書", "1:span と<span class=\"textRed\">div</span>",
				"2:孫トピック", "1:二番目の子");
	}

	@Test
	void startShowsInitialTopic() {
		SolController ctrl = start();
		// With no file given, the new document has the single level-0 topic タイトル.
		assertEquals(List.of("0:タイトル"), topics(ctrl));
		close(ctrl);
	}

	@Test
	void fileAndTopicGivenOnCommandLine() throws Exception {
		SolController ctrl = start("-topic", "孫トピック", writeSample(dir));
		// Body text leaves out the markup, so the second topic reads "span とdiv".
		assertEquals(List.of("0:サンプル文書", "1:span とdiv", "2:孫トピック", "1:二番目の子"), topics(ctrl));
		assertEquals("孫トピック", call(() -> ctrl.getBlockManager().selectedBlock.getBodyText()));
		close(ctrl);
	}

	@Test
	void findMarksWordsInTextButNeverInsideTags() throws Exception {
		SolController ctrl = start(writeSample(dir));
		FindManager findMgr = call(() -> ctrl.getBlockManager().findMgr);
		for (String word : new String[] {"span", "div"}) {
			// "span" appears once as visible text and once as a tag name, so a count of 1 shows
			// the tag is skipped. "div" sits inside the span element, which shows that text inside
			// an element is still found.
			run(() -> findMgr.doSearch(word, 1, "partial"));
			assertEquals(1, (int) call(() -> findMgr.getTotalCount()), word);
		}
		String html = call(() -> new HtmlReplacer(ctrl.getBlockManager().getAllSolBlocks().get(1).getSolBody()).getHtml());
		// The match mark is an a element placed inside the existing span. The HTML is lower-cased
		// first so that the tag case doesn't matter.
		assertTrue(html.toLowerCase().contains("<span class=\"textred\"><a class=\"found"), html);
		close(ctrl);
	}
}
