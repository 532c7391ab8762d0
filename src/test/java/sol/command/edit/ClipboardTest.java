/*
 * Drives a running document window through keys, mouse events and menu commands to check how
 * topics and text pass through the system clipboard. It covers copying and cutting whole topics,
 * and pasting tab-indented text, HTML, Sol text and Markdown. It also covers copying and pasting
 * inside a topic that is being edited. Each test starts from the same five-topic document, written
 * into a fresh temporary folder and opened with topic A selected, and the window is closed after
 * every test. The private setClipboard helper fills the system clipboard before a paste.
 */
package sol.command.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.SolController;

class ClipboardTest {
	@TempDir
	Path dir;
	SolController ctrl;

	@BeforeEach
	void open() throws Exception {
		// Topic B has no children, so a paste after B lands just before the last topic, whose body
		// holds bold text and an image element.
		ctrl = start("-topic", "A", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:A", "2:a1", "1:B", "1:<b>太字</b>と図<img data-img-id=\"image-0\">"));
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	private void setClipboard(String text, String html) {
		// JavaFX allows the system clipboard only on its application thread, hence the run
		// wrapper. Text is always set and HTML only when given, so a null html leaves a plain-text
		// paste.
		run(() -> {
			ClipboardContent content = new ClipboardContent();
			content.putString(text);
			if (html != null) {content.putHtml(html);}
			Clipboard.getSystemClipboard().setContent(content);
		});
	}


	@Test
	void cutCopyAndPasteTopics() {
		// With A selected, Ctrl+C copies A together with its child a1; the later paste after B
		// shows that both came along.
		key(ctrl, KeyCode.C, "ctrl");
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		key(ctrl, KeyCode.V, "ctrl");
		// 選択したトピックの後に、同じレベルで貼り付ける
		assertEquals(List.of("0:文書", "1:A", "2:a1", "1:B", "1:A", "2:a1"), topics(ctrl).subList(0, 6));
		// After the paste the selection is on the pasted copy, so the cut takes that A and its a1
		// away again, leaving four topics plus the image topic, five in all.
		key(ctrl, KeyCode.X, "ctrl");
		assertEquals(List.of("0:文書", "1:A", "2:a1", "1:B"), topics(ctrl).subList(0, 4));
		assertEquals(5, topics(ctrl).size());
		assertTrue(clipboardText().contains("A"));
	}

	@Test
	void copyAfterAClickOnTheEmptyAreaBelowTheTopics() {
		key(ctrl, KeyCode.RIGHT, "");
		waitUntil(() -> ctrl.getBlockManager().isEditing());
		type(ctrl, "x");
		// トピックの下の空いた所を押すと編集を終え、Ctrl+C は選んだトピックを子と一緒にコピーする
		double y = call(() -> ctrl.docApp.view.webView.getHeight()) - 20;
		// The y value sits 20 pixels above the bottom of the web view, so the press lands below
		// the last topic rather than on one.
		mouse(ctrl, MouseEvent.MOUSE_PRESSED, 300, y);
		mouse(ctrl, MouseEvent.MOUSE_RELEASED, 300, y);
		waitUntil(() -> !ctrl.getBlockManager().isEditing());
		key(ctrl, KeyCode.C, "ctrl");
		String text = clipboardText();
		// The typed x went before A because the caret sat at the start of the body, and a1 is
		// there because copying a topic includes its children.
		assertTrue(text.startsWith("xA") && text.contains("a1"), text);
	}

	@Test
	void pasteTabTextHtmlAndSolText() {
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		// Levels follow the tabs relative to the first line: 一 goes in at B's level and 二 goes one
		// deeper.
		setClipboard("一\n\t二\n", null);
		key(ctrl, KeyCode.V, "ctrl");
		assertEquals(List.of("1:B", "1:一", "2:二"), topics(ctrl).subList(3, 6));
		// 最初の行より浅い行も落とさない
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		// The first line has two tabs and the second has one, yet both come out at level 1, and
		// the paste goes right after B, pushing the earlier 一 down.
		setClipboard("\t\t深い\n\t浅い\n", null);
		key(ctrl, KeyCode.V, "ctrl");
		assertEquals(List.of("1:B", "1:深い", "1:浅い", "1:一"), topics(ctrl).subList(3, 7));
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		setClipboard("段落", "<html><body><p>段落<b>HTML</b></p></body></html>");
		key(ctrl, KeyCode.V, "ctrl");
		// With both formats present, the HTML is used: the bold word is kept as plain text and the
		// paragraph end adds a trailing newline.
		assertEquals("1:段落HTML\n", topics(ctrl).get(4));
		// ページの head は本文にならず、題だけがトピックになる
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		setClipboard("題", "<html><head><title>題</title></head><body><h1>見出し</h1><p>本文</p></body></html>");
		key(ctrl, KeyCode.V, "ctrl");
		// The heading and the paragraph each nest one level deeper than the topic before them.
		assertEquals(List.of("1:B", "1:題", "2:見出し", "3:本文\n"), topics(ctrl).subList(3, 7));
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		// Text in the tagged Sol text form, holding a single topic of level 1 whose body is 自前.
		setClipboard("{%sol5-text%}\n{%topics%}\n{%topic%}\n{%topicOptions%}\nlevel=1\n{%/topicOptions%}\n{%topicBody%}\n自前\n{%/topicBody%}\n{%/topic%}\n{%/topics%}\n{%/sol5-text%}\n", null);
		key(ctrl, KeyCode.V, "ctrl");
		assertEquals("1:自前", topics(ctrl).get(4));
	}

	@Test
	void pasteMarkdownAsksItsType() {
		// Text that looks like Markdown first brings up a style dialog; once OK is clicked, the
		// two headings and the list item become a chain of ever deeper topics.
		setClipboard("# 見出し\n\n## 小見出し\n\n- 項目\n", null);
		key(ctrl, KeyCode.V, "ctrl");
		Stage dlg = window("入力する Markdown スタイルの指定");
		click(dlg, "OK");
		// The count goes from five to eight once the three new topics are in.
		waitUntil(() -> topics(ctrl).size() == 8);
		// A is selected, so the pasted topics go in as A's first children, ahead of a1.
		assertEquals(List.of("0:文書", "1:A", "2:見出し", "3:小見出し", "4:項目", "2:a1"), topics(ctrl).subList(0, 6));
	}

	@Test
	void copyAndPasteTextInsideTopics() {
		// Select all starts editing A and selects its text, so the copy yields only the body text
		// A.
		menu(ctrl, "すべて選択");
		waitUntil(() -> ctrl.getBlockManager().isEditing());
		sleep(300);
		key(ctrl, KeyCode.C, "ctrl");
		waitUntil(() -> "A".equals(clipboardText()));
		// Ctrl+1 ends editing. Right then starts editing B with the caret at the start, so the
		// paste puts A in front of B and gives AB.
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		key(ctrl, KeyCode.RIGHT, "");
		waitUntil(() -> ctrl.getBlockManager().isEditing());
		key(ctrl, KeyCode.V, "ctrl");
		sleep(500);
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		waitUntil(() -> topics(ctrl).contains("1:AB"));
	}

	@Test
	void insertDateWhileEditing() {
		key(ctrl, KeyCode.RIGHT, "");
		waitUntil(() -> ctrl.getBlockManager().isEditing());
		menu(ctrl, "日付を挿入");
		sleep(500);
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		// The pattern yyyy.M.d writes the year, month and day with no zero padding on the month or
		// day, matching the text the menu command inserts at the start of A.
		String today = new SimpleDateFormat("yyyy.M.d").format(new Date());
		waitUntil(() -> topics(ctrl).contains("1:" + today + "A"));
	}

	@Test
	void toSimpleTextKeepsAnImageMark() {
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		// Down moves the selection from B to the last topic, the one with bold text and an image.
		key(ctrl, KeyCode.DOWN, "");
		menu(ctrl, "単純なテキストにする");
		// Plain text keeps the image as an [image] mark, and the body must no longer hold any B
		// element.
		waitUntil(() -> topics(ctrl).get(4).startsWith("1:太字と図 [image]"));
		assertEquals(0, (int) call(() -> ctrl.getBlockManager().selectedBlock.getSolBody().element.getElementsByTagName("B").getLength()));
	}
}
