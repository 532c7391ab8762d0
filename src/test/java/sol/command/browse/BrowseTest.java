/*
 * Browsing tests on a five-topic document opened with A selected: A has a child a1 and a
 * grandchild a11, and B follows at level 1. Each test gets a new window from @BeforeEach, and
 * @AfterEach closes it and discards changes. The tests send shortcuts, menu commands and DOM mouse
 * events, then read state back on the FX thread: whether topics are open or closed, the selected
 * topic, the WebView zoom, the topic list through undo and redo, and editing moving to the topic
 * above.
 */
package sol.command.browse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.nio.file.Path;
import java.util.List;

import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.SolController;

class BrowseTest {
	@TempDir
	Path dir;
	SolController ctrl;

	@BeforeEach
	void open() throws Exception {
		ctrl = start("-topic", "A", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:A", "2:a1", "3:a11", "1:B"));
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	private boolean closed(String text) {
		return call(() -> block(ctrl, text).isClosed());
	}

	private String selected() {
		return call(() -> ctrl.getBlockManager().selectedBlock.getBodyText());
	}

	@Test
	void toggleTopicFamilyAndAll() {
		// Ctrl+U closes A, and a double-click on its tag opens it again.
		key(ctrl, KeyCode.U, "ctrl");
		assertTrue(closed("A"));
		mouse(ctrl, tag(ctrl, "A"), "dblclick", 0);
		assertFalse(closed("A"));
		// Menu commands run through later, so the result is polled rather than asserted at once.
		menu(ctrl, "子孫も開く／閉じる (Ctrl+8)");
		waitUntil(() -> closed("A") && closed("a1"));
		// Ctrl+9 opens A and a1 again.
		key(ctrl, KeyCode.DIGIT9, "ctrl");
		assertFalse(closed("A") || closed("a1"));
		// 開閉は書類の変更にならない
		assertFalse(call(() -> ctrl.solDoc.getDirty()));
	}

	@Test
	void selectWithMouseAndArrowKeys() {
		// DOWN moves through a1 and then a11 in document order, UP goes back, and LEFT from a1
		// selects its parent A.
		key(ctrl, KeyCode.DOWN, "");
		assertEquals("a1", selected());
		key(ctrl, KeyCode.DOWN, "");
		assertEquals("a11", selected());
		key(ctrl, KeyCode.UP, "");
		assertEquals("a1", selected());
		key(ctrl, KeyCode.LEFT, "");
		assertEquals("A", selected());
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		assertEquals("B", selected());
	}

	@Test
	void zoomInOutAndBack() {
		key(ctrl, KeyCode.SEMICOLON, "ctrl");
		// Ctrl+; goes from 1.0 to 1.1, and two Ctrl+- steps reach 0.9, so each step is 0.1. Ctrl+0
		// resets the zoom to 1.0.
		assertEquals(1.1, (double) call(() -> ctrl.docApp.view.webView.getZoom()), 0.001);
		key(ctrl, KeyCode.MINUS, "ctrl");
		key(ctrl, KeyCode.MINUS, "ctrl");
		assertEquals(0.9, (double) call(() -> ctrl.docApp.view.webView.getZoom()), 0.001);
		key(ctrl, KeyCode.DIGIT0, "ctrl");
		assertEquals(1.0, (double) call(() -> ctrl.docApp.view.webView.getZoom()), 0.001);
	}

	@Test
	void undoAndRedoAChain() {
		List<String> start = topics(ctrl);
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0);
		// Ctrl+RIGHT on B raises its level from 1 to 2, putting it under A. DELETE then removes
		// it.
		key(ctrl, KeyCode.RIGHT, "ctrl");
		List<String> moved = topics(ctrl);
		assertEquals(List.of("0:文書", "1:A", "2:a1", "3:a11", "2:B"), moved);
		key(ctrl, KeyCode.DELETE, "");
		List<String> deleted = topics(ctrl);
		assertEquals(List.of("0:文書", "1:A", "2:a1", "3:a11"), deleted);
		// Two undos step back through the delete and then the move. Back at the start, the
		// document is no longer dirty.
		key(ctrl, KeyCode.Z, "ctrl");
		assertEquals(moved, topics(ctrl));
		key(ctrl, KeyCode.Z, "ctrl");
		assertEquals(start, topics(ctrl));
		assertFalse(call(() -> ctrl.solDoc.getDirty()));
		// Redo from the menu restores the move and Ctrl+Y restores the delete, after which the
		// document is dirty again.
		menu(ctrl, "やり直し (Ctrl+Y)");
		waitUntil(() -> topics(ctrl).equals(moved));
		key(ctrl, KeyCode.Y, "ctrl");
		assertEquals(deleted, topics(ctrl));
		assertTrue(call(() -> ctrl.solDoc.getDirty()));
	}

	// 編集中に最初の行で上矢印キーを押すと、上のトピックの最後の行をクリックして編集を移す
	@Test
	void upFromTheFirstLineEditsTheTopicAbove() {
		// Counts MOUSE_RELEASED events reaching the WebView, which is how the test sees the click
		// that moves editing up.
		int[] clicks = {0};
		run(() -> ctrl.docApp.view.webView.addEventFilter(MouseEvent.MOUSE_RELEASED, e -> clicks[0]++));
		// Each pair gives the topic to edit and the topic above it that editing should move to.
		String[][] moves = {{"B", "a11"}, {"A", "文書"}};
		for (int i = 0; i < moves.length; i++) {
			// count is an effectively final copy of i + 1 for the lambda. clicks keeps growing
			// across the loop, so the second round waits for 2.
			int count = i + 1;
			mouse(ctrl, tag(ctrl, moves[i][0]), "mousedown", 0);
			// RIGHT starts editing the selected topic, and UP from its first line moves editing to
			// the topic above.
			key(ctrl, KeyCode.RIGHT, "");
			key(ctrl, KeyCode.UP, "");
			waitUntil(() -> clicks[0] == count);
			flush();
			assertTrue(call(() -> ctrl.getBlockManager().isEditing()));
			type(ctrl, "x");
			// Ctrl+1 ends editing. The selected topic must then be the topic above, with the typed
			// x in its text.
			key(ctrl, KeyCode.DIGIT1, "ctrl");
			assertEquals(moves[i][1], selected().replace("x", ""));
			assertTrue(selected().contains("x"));
		}
	}
}
