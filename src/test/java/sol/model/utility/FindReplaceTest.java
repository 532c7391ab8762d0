/*
 * Exercises find, replace and the -topic start argument against a five-topic document. open writes
 * the document, appends its path after any given arguments and starts the app, keeping the
 * controller for @AfterEach. label and selectedText read the dialog counters and the selected
 * topic's body, and tests wait on the counters with waitUntil before asserting.
 */
package sol.model.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.SolController;

class FindReplaceTest {
	@TempDir
	Path dir;
	SolController ctrl;

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	private SolController open(String... args) throws Exception {
		// The last topic stores '&amp;', which topics() reports as '&', so a typed plain ampersand
		// must match it.
		String path = writeSl5(dir.resolve("doc.sl5"), "0:果物", "1:りんごの木", "2:赤いりんご", "1:みかん",
				"2:青いりんごと\"はい\" &amp; 'いいえ'");
		// copyOf pads the array with one null slot, and the path fills it, so the path is always
		// the final argument.
		String[] all = java.util.Arrays.copyOf(args, args.length + 1);
		all[args.length] = path;
		return ctrl = start(all);
	}

	private String label(Stage dlg, String id) {
		return call(() -> ((Label) node(dlg, id)).getText());
	}


	private String selectedText() {
		return call(() -> ctrl.getBlockManager().selectedBlock.getBodyText());
	}

	@Test
	void findMarksEveryMatchAndStepsDownAndUp() throws Exception {
		open();
		menu(ctrl, "検索...");
		Stage dlg = window("検索");
		type(dlg, "#targetTextFld", "りんご");
		click(dlg, "次を検索");
		// りんご occurs in three topics (りんごの木, 赤いりんご, 青いりんご...), and the first hit is selected at
		// once.
		waitUntil(() -> "3".equals(label(dlg, "#totalFoundCount")));
		assertEquals("1", label(dlg, "#currentSelectNo"));
		assertEquals("りんごの木", selectedText());
		click(dlg, "次を検索");
		waitUntil(() -> "2".equals(label(dlg, "#currentSelectNo")));
		assertEquals("赤いりんご", selectedText());
		// Switching to upward search moves from hit 2 back to hit 1.
		run(() -> ((RadioButton) node(dlg, "#upDirection")).setSelected(true));
		click(dlg, "次を検索");
		waitUntil(() -> "1".equals(label(dlg, "#currentSelectNo")));
		// 一番上より前はない
		click(dlg, "次を検索");
		assertEquals("これより前には見つかりません。", answer(ButtonType.OK));
		click(dlg, "閉じる");
	}

	@Test
	void emptyFindTextIsIgnored() throws Exception {
		open();
		menu(ctrl, "検索...");
		Stage dlg = window("検索");
		click(dlg, "次を検索");
		flush();
		assertEquals("0", label(dlg, "#totalFoundCount"));
		// Both the label and the find manager must stay at zero.
		assertEquals(0, (int) call(() -> ctrl.getBlockManager().findMgr.getTotalCount()));
		click(dlg, "閉じる");
	}

	@Test
	void replaceAndFindNextWithQuotesAndAmpersand() throws Exception {
		open();
		menu(ctrl, "置換...");
		Stage dlg = window("置換");
		type(dlg, "#targetTextFld", "\"はい\" & 'いいえ'");
		type(dlg, "#replaceTextFld", "OK");
		// 1回目は検索だけ、2回目で置換する
		click(dlg, "置換して次へ");
		waitUntil(() -> "1".equals(label(dlg, "#totalFoundCount")));
		click(dlg, "置換して次へ");
		// The second click replaces the text and raises an alert, which is dismissed before the
		// topic is checked.
		answer(ButtonType.OK);
		waitUntil(() -> topics(ctrl).contains("2:青いりんごとOK"));
		click(dlg, "閉じる");
	}

	@Test
	void replaceAllAfterConfirmation() throws Exception {
		open();
		menu(ctrl, "置換...");
		Stage dlg = window("置換");
		type(dlg, "#targetTextFld", "りんご");
		type(dlg, "#replaceTextFld", "林檎");
		click(dlg, "すべて置換");
		// YES confirms; the three りんご topics change, while 果物 and みかん stay as they were.
		assertEquals("3個見つかりました。全部を置換しますか？", answer(ButtonType.YES));
		waitUntil(() -> topics(ctrl).get(1).equals("1:林檎の木"));
		assertEquals(List.of("0:果物", "1:林檎の木", "2:赤い林檎", "1:みかん", "2:青い林檎と\"はい\" & 'いいえ'"), topics(ctrl));
		click(dlg, "閉じる");
	}

	@Test
	void topicLinkMatchesWholeTopicThenPrefix() throws Exception {
		// 全文一致がなければ前方一致で選ぶ
		open("-topic", "みか");
		assertEquals("みかん", selectedText());
	}

	@Test
	void topicLinkWithSeveralHitsOpensFindDialog() throws Exception {
		// いりんご is neither a whole topic nor a prefix, but it occurs inside 赤いりんご and 青いりんご..., so
		// two partial matches open the find dialog.
		open("-topic", "いりんご");
		assertEquals("「いりんご」のトピック候補が2個あります。検索ダイアログを開きます (部分一致)", answer(ButtonType.OK));
		Stage dlg = window("検索");
		assertEquals("2", label(dlg, "#totalFoundCount"));
		assertEquals("いりんご", call(() -> ((TextField) node(dlg, "#targetTextFld")).getText()));
		click(dlg, "閉じる");
	}
}
