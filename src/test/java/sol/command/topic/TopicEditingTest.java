/*
 * Checks adding, editing, deleting, dividing and joining topics through keys, menus and clicks.
 * Each test opens a five-topic document with 第一章 selected. editing and selected read the editor
 * state and the selected body through call. Both are polled with waitUntil, because editing starts
 * or ends only some time after the key or click.
 */
package sol.command.topic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.SolController;

class TopicEditingTest {
	@TempDir
	Path dir;
	SolController ctrl;

	@BeforeEach
	void open() throws Exception {
		ctrl = start("-topic", "第一章", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:本文です。", "2:二つ目", "1:第二章"));
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	private boolean editing() {
		return call(() -> ctrl.getBlockManager().isEditing());
	}

	private String selected() {
		return call(() -> ctrl.getBlockManager().selectedBlock.getBodyText());
	}

	@Test
	void addSiblingChildAndUncleTopics() {
		// Ctrl+J adds a sibling after 第一章's whole family and starts editing it.
		key(ctrl, KeyCode.J, "ctrl");
		waitUntil(() -> editing());
		type(ctrl, "兄弟");
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		assertEquals(List.of("0:文書", "1:第一章", "2:本文です。", "2:二つ目", "1:兄弟", "1:第二章"), topics(ctrl));
		// The new child goes under 兄弟, which is still selected after editing ends.
		menu(ctrl, "下位トピックを追加");
		waitUntil(() -> editing());
		type(ctrl, "子");
		menu(ctrl, "編集を終了 (Ctrl+1)");
		waitUntil(() -> topics(ctrl).contains("2:子"));
		// 上位トピックを追加すると、後の兄弟はその子になる
		mouse(ctrl, tag(ctrl, "本文です。"), "mousedown", 0);
		// The new topic lands one level up, right after 本文です。.
		menu(ctrl, "上位トピックを追加");
		waitUntil(() -> editing());
		type(ctrl, "叔父");
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		assertEquals(List.of("0:文書", "1:第一章", "2:本文です。", "1:叔父", "2:二つ目", "1:兄弟", "2:子", "1:第二章"), topics(ctrl));
	}

	@Test
	void editingStartsByKeyOrClickAndStopsOutside() {
		key(ctrl, KeyCode.RIGHT, "");
		waitUntil(() -> editing());
		type(ctrl, "新しい");
		// Ctrl+1 ends editing; the typed text went in front of the old body, and the document
		// became dirty.
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		assertFalse(editing());
		assertEquals("新しい第一章", selected());
		assertTrue(call(() -> ctrl.solDoc.getDirty()));
		// A mousedown on a body both selects that topic and starts editing it.
		mouse(ctrl, body(ctrl, "第二章"), "mousedown", 0);
		waitUntil(() -> editing());
		assertEquals("第二章", selected());
		// トピックの外をクリックすると編集を終える
		mouse(ctrl, call(() -> ctrl.solDoc.getElementById("solDragArea")), "mousedown", 0);
		waitUntil(() -> !editing());
		// 記号を押して動かさずに離したあとも、本文を押せば編集を始める
		mouse(ctrl, tag(ctrl, "新しい第一章"), "mousedown", 0);
		mouse(ctrl, tag(ctrl, "新しい第一章"), "mouseup", 0);
		mouse(ctrl, body(ctrl, "新しい第一章"), "mousedown", 0);
		waitUntil(() -> editing());
		assertEquals("新しい第一章", selected());
	}

	@Test
	void deleteWithFamilyAndAlone() {
		// Delete removes 第一章 with both of its children, and Ctrl+Z restores all three.
		key(ctrl, KeyCode.DELETE, "");
		assertEquals(List.of("0:文書", "1:第二章"), topics(ctrl));
		key(ctrl, KeyCode.Z, "ctrl");
		assertEquals(List.of("0:文書", "1:第一章", "2:本文です。", "2:二つ目", "1:第二章"), topics(ctrl));
		menu(ctrl, "このトピックだけ削除");
		waitUntil(() -> !topics(ctrl).contains("1:第一章"));
		// 子は残り、空のダミーの下に入る
		assertEquals(List.of("0:文書", "2:本文です。", "2:二つ目", "1:第二章"), topics(ctrl));
	}

	@Test
	void deleteOnTitleAsksToDeleteAll() {
		// The title can be selected by its tag. Delete on the title asks before removing
		// everything, and after YES only the title remains.
		mouse(ctrl, tag(ctrl, "文書"), "mousedown", 0);
		assertEquals("文書", selected());
		key(ctrl, KeyCode.DELETE, "");
		answer(ButtonType.YES);
		waitUntil(() -> topics(ctrl).size() == 1);
	}

	@Test
	void divideAtCaretAndJoinWithNext() {
		key(ctrl, KeyCode.RIGHT, "");
		waitUntil(() -> editing());
		// The second Right moves the caret one character in, so Ctrl+G splits the body into 第 and
		// 一章.
		key(ctrl, KeyCode.RIGHT, "");
		key(ctrl, KeyCode.G, "ctrl");
		waitUntil(() -> topics(ctrl).contains("1:一章"));
		key(ctrl, KeyCode.DIGIT1, "ctrl");
		// 分けた後半は子孫の後の兄弟になる
		assertEquals(List.of("0:文書", "1:第", "2:本文です。", "2:二つ目", "1:一章", "1:第二章"), topics(ctrl));
		mouse(ctrl, tag(ctrl, "第"), "mousedown", 0);
		// Ctrl+Shift+G joins 第 with 本文です。, the next visible topic, with the bodies joined by
		// newlines.
		key(ctrl, KeyCode.G, "ctrl shift");
		waitUntil(() -> topics(ctrl).size() == 5);
		// 次に見えているトピックと結合する
		assertEquals(List.of("0:文書", "1:第\n本文です。\n", "2:二つ目", "1:一章", "1:第二章"), topics(ctrl));
	}
}
