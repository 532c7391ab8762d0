/*
 * Integration tests that run the built jar as a second JVM and watch it from outside. They wait
 * for the child to lock other.sl5, find its window by exact title with xdotool, and then check the
 * window's position or the clipboard. The first test opens a file-path link while multi-doc mode
 * is off and expects exactly one child process, placed 30 pixels right and down from this window.
 * The second starts the child itself, copies a topic there and pastes it here. Both tests destroy
 * the child process in finally.
 */
package sol.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.command.internal.LinkClickedCmd;

// jar ができた後に走る：java -jar の別プロセスの Sol とのやりとり
class NewProcessIT {
	@TempDir
	Path dir;

	// use-multi-doc-app-a が false なら、別の書類は別プロセスで開く
	@Test
	void otherDocumentOpensInANewProcessBesideThisWindow() throws Exception {
		// Fails early and shows the path when the classes are not running from a jar, because the
		// child process is started from jarPath.
		assertTrue(App.jarPath.endsWith(".jar"), App.jarPath);
		String other = writeSl5(dir.resolve("other.sl5"), "0:別の書類", "1:第一章", "1:第二章");
		SolController ctrl = start();
		run(() -> {
			App.config.setBool("use-multi-doc-app-a", false);
			// Putting the stage at (100,80) means the child, given getStageXY's +30 offset, should
			// appear at 130,110.
			ctrl.docApp.view.stage.setX(100);
			ctrl.docApp.view.stage.setY(80);
		});
		LinkClickedCmd cmd = new LinkClickedCmd(ctrl);
		cmd.href = other + "#第二章";
		cmd.linkType = "file-path";
		// The command is queued with later so that this thread can go on polling for the lock file
		// while it runs.
		later(() -> cmd.execute());
		try {
			// 新しいプロセスが書類を開いてロックし、-xy の位置にウィンドウを置く
			waitUntil(() -> new File(other + ".lock").exists());
			// --sync makes xdotool wait until a window titled exactly other.sl5 exists; the first
			// window id in its output is used.
			String window = xdotool("search", "--sync", "--name", "^other.sl5$").trim().split("\\n")[0];
			assertTrue(xdotool("getwindowgeometry", window).contains("Position: 130,110"));
			// Exactly one child process must exist: the link started one and nothing else was
			// started.
			assertEquals(1, ProcessHandle.current().children().count());
		} finally {
			ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		}
		// 終わるとロックを外す
		waitUntil(() -> !new File(other + ".lock").exists());
		close(ctrl);
	}

	// 別プロセスでコピーしたトピックを、レベルを保ってこのプロセスで貼り付ける
	@Test
	void topicsCopiedInAnotherProcessPasteHere() throws Exception {
		String other = writeSl5(dir.resolve("other.sl5"), "0:別の書類", "1:第一章", "2:節", "1:第二章");
		// Launches the jar with -xy and -topic, so the child selects 第一章 when it starts.
		Process process = new ProcessBuilder("java", "-jar", App.jarPath, "-xy", "100,80", "-topic", "第一章", other).start();
		try {
			waitUntil(() -> new File(other + ".lock").exists());
			String window = xdotool("search", "--sync", "--name", "^other.sl5$").trim().split("\n")[0];
			sleep(1000);
			// 選ばれた「第一章」をコピーする
			xdotool("windowfocus", "--sync", window);
			xdotool("key", "ctrl+c");
			// Polls until the system clipboard offers the text/x-sol5 format, which shows that the
			// child's copy has arrived.
			waitUntil(() -> Clipboard.getSystemClipboard().getContentTypes().stream().anyMatch(f -> f.getIdentifiers().contains("text/x-sol5")));
			SolController ctrl = start("-topic", "A", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:A"));
			key(ctrl, KeyCode.V, "ctrl");
			// The pasted topic lands after A with its level kept and its child 節 still below it;
			// 第二章 is not included.
			assertEquals(List.of("0:文書", "1:A", "1:第一章", "2:節"), topics(ctrl));
			close(ctrl);
		} finally {
			process.destroy();
		}
	}
}
