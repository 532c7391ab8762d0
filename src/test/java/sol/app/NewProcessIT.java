package sol.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.command.internal.LinkClickedCmd;

// jar ができた後に走る：use-multi-doc-app-a が false なら、別の書類は java -jar の別プロセスで開く
class NewProcessIT {
	@TempDir
	Path dir;

	@Test
	void otherDocumentOpensInANewProcessBesideThisWindow() throws Exception {
		assertTrue(App.jarPath.endsWith(".jar"), App.jarPath);
		String other = writeSl5(dir.resolve("other.sl5"), "0:別の書類", "1:第一章", "1:第二章");
		SolController ctrl = start();
		run(() -> {
			App.config.setBool("use-multi-doc-app-a", false);
			ctrl.docApp.view.stage.setX(100);
			ctrl.docApp.view.stage.setY(80);
		});
		LinkClickedCmd cmd = new LinkClickedCmd(ctrl);
		cmd.href = other + "#第二章";
		cmd.linkType = "file-path";
		later(() -> cmd.execute());
		try {
			// 新しいプロセスが書類を開いてロックし、-xy の位置にウィンドウを置く
			waitUntil(() -> new File(other + ".lock").exists());
			String window = xdotool("search", "--sync", "--name", "^other.sl5$").trim().split("\\n")[0];
			assertTrue(xdotool("getwindowgeometry", window).contains("Position: 130,110"));
			assertEquals(1, ProcessHandle.current().children().count());
		} finally {
			ProcessHandle.current().children().forEach(ProcessHandle::destroy);
		}
		// 終わるとロックを外す
		waitUntil(() -> !new File(other + ".lock").exists());
		close(ctrl);
	}
}
