/*
 * Checks moving topics within the tree: moving up and down by menu, changing levels with
 * Ctrl+arrow with and without the children, single-topic moves, and the guards on closed and title
 * topics. It also checks dragging B's tag with and without Ctrl. Each test writes a two-branch
 * document and opens it with B selected. saveAndReopen saves, closes and restarts on the same
 * path, so a move can be checked against the saved file.
 */
package sol.command.move;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class MoveTest {
	@TempDir
	Path dir;
	SolController ctrl;
	String path;

	@BeforeEach
	void open() throws Exception {
		path = writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:A", "2:a1", "2:a2", "1:B", "2:b1");
		ctrl = start("-topic", "B", path);
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	// 保存して開き直したときのトピック
	private List<String> saveAndReopen() {
		menu(ctrl, "保存");
		// Waiting for the dirty flag to clear makes sure the write has finished before the window
		// closes.
		waitUntil(() -> !ctrl.solDoc.getDirty());
		close(ctrl);
		// ctrl is replaced, so the AfterEach close acts on the reopened window.
		ctrl = start(path);
		return topics(ctrl);
	}

	@Test
	void moveUpTakesTheLevelOfItsNewPlace() {
		menu(ctrl, "上へ移動");
		// B moves above a2, takes the level of a1 beside it, and b1 stays one level under B.
		List<String> moved = List.of("0:文書", "1:A", "2:a1", "2:B", "3:b1", "2:a2");
		waitUntil(() -> topics(ctrl).equals(moved));
		assertEquals(moved, saveAndReopen());
	}

	@Test
	void moveDownAndSingleMoveDown() {
		mouse(ctrl, tag(ctrl, "a1"), "mousedown", 0);
		menu(ctrl, "下へ移動");
		// a1 and a2 swap, because the move goes past the next sibling.
		waitUntil(() -> topics(ctrl).equals(List.of("0:文書", "1:A", "2:a2", "2:a1", "1:B", "2:b1")));
		mouse(ctrl, tag(ctrl, "A"), "mousedown", 0);
		// 子を残して A だけを、次の B の最初の子へ
		menu(ctrl, "このトピックだけ下へ");
		// A's former children a2 and a1 stay at level 2 right under the title, and A becomes B's
		// first child.
		assertEquals(List.of("0:文書", "2:a2", "2:a1", "1:B", "2:A", "2:b1"), topics(ctrl));
	}

	@Test
	void ctrlRightAndLeftWithAndWithoutFamily() {
		key(ctrl, KeyCode.RIGHT, "ctrl");
		// Ctrl+Right turns B, together with b1, into the last child of A; Ctrl+Left undoes this.
		assertEquals(List.of("0:文書", "1:A", "2:a1", "2:a2", "2:B", "3:b1"), topics(ctrl));
		key(ctrl, KeyCode.LEFT, "ctrl");
		assertEquals(List.of("0:文書", "1:A", "2:a1", "2:a2", "1:B", "2:b1"), topics(ctrl));
		key(ctrl, KeyCode.RIGHT, "ctrl shift");
		// With Shift only B moves and b1 stays at level 2; the filter drops topics with empty
		// text.
		assertEquals(List.of("0:文書", "1:A", "2:a1", "2:a2", "2:B", "2:b1"), topics(ctrl).stream().filter(t -> !t.endsWith(":")).toList());
	}

	@Test
	void closedTopicCannotMoveAlone() {
		// Ctrl+U closes B, which has a child to hide.
		key(ctrl, KeyCode.U, "ctrl");
		assertTrue(call(() -> ctrl.getBlockManager().selectedBlock.isClosed()));
		menu(ctrl, "このトピックだけ上へ");
		assertEquals("閉じたトピックの単独移動はできません。", answer(ButtonType.OK));
	}

	@Test
	void titleTopicNeverMoves() {
		List<String> before = topics(ctrl);
		mouse(ctrl, tag(ctrl, "文書"), "mousedown", 0);
		// The title topic is tried with both Ctrl+Right and a move down.
		key(ctrl, KeyCode.RIGHT, "ctrl");
		menu(ctrl, "下へ移動");
		// flush is called before the list is read, so that any queued change would show up in it.
		flush();
		assertEquals(before, topics(ctrl));
	}

	// B の記号をつかんで target の本文に落とす
	private void drag(String target, String modifiers) {
		// solDragArea is the element the drag passes over between the press and the release.
		org.w3c.dom.Element dragArea = call(() -> ctrl.solDoc.getElementById("solDragArea"));
		mouse(ctrl, tag(ctrl, "B"), "mousedown", 0, 30, 200, modifiers);
		mouse(ctrl, dragArea, "mousemove", 0, 40, 150, modifiers);
		mouse(ctrl, body(ctrl, target), "mouseup", 0, 60, 50, modifiers);
	}

	@Test
	void dragTagOntoTopicMovesUnderIt() {
		drag("a1", "");
		// Dropped on a1's body, B becomes a1's child at level 3 with b1 under it, and Ctrl+Z puts
		// everything back.
		assertEquals(List.of("0:文書", "1:A", "2:a1", "3:B", "4:b1", "2:a2"), topics(ctrl));
		key(ctrl, KeyCode.Z, "ctrl");
		assertEquals(List.of("0:文書", "1:A", "2:a1", "2:a2", "1:B", "2:b1"), topics(ctrl));
	}

	@Test
	void ctrlDragCopiesAndCanBeUndone() {
		drag("A", "ctrl");
		// With Ctrl the drop copies B and b1 in as A's first children, while the original B stays
		// where it was.
		assertEquals(List.of("0:文書", "1:A", "2:B", "3:b1", "2:a1", "2:a2", "1:B", "2:b1"), topics(ctrl));
		assertTrue(call(() -> ctrl.solDoc.getDirty()));
		key(ctrl, KeyCode.Z, "ctrl");
		assertEquals(List.of("0:文書", "1:A", "2:a1", "2:a2", "1:B", "2:b1"), topics(ctrl));
		key(ctrl, KeyCode.Y, "ctrl");
		// Redo restores the copy, bringing the count back to eight.
		assertEquals(8, topics(ctrl).size());
	}
}
