/*
 * Runs version checks against a local HTTP server in a separate JVM. The server reads its reply
 * from a temp file on every request, so each test rewrites that file to change the newest version
 * or the message without restarting it. The server URL goes into the sol.check-version-url system
 * property before the app starts. check calls VersionChecker directly with notOnStartup and
 * returns the alert text.
 */
package sol.utility;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sol.app.App;
import sol.app.SolController;

// stubs/VersionServer.java（版数確認サーバーの代わり）に問い合わせる
class VersionCheckTest {
	static Process server;
	static Path answer;
	static String url;

	@BeforeAll
	static void startServer() throws Exception {
		answer = Files.createTempFile("version", ".txt");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// The source file is launched directly with port 0 and the answer file; the relative path
		// assumes the project root is the working directory.
		server = new ProcessBuilder(java, "stubs/VersionServer.java", "0", answer.toString()).start();
		// The server prints its URL once it has started, so this first line carries the port the
		// system chose.
		url = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		System.setProperty("sol.check-version-url", url);
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.destroy();
		// Port 1 serves as an address expected to refuse connections, as serverDownIsNoConnection
		// also uses it.
		System.setProperty("sol.check-version-url", "http://localhost:1/");
		Files.delete(answer);
	}

	private String status(SolController ctrl) {
		return call(() -> ctrl.docApp.view.statusLabel.getText());
	}

	@Test
	void menuCheckAgainstTheStandIn() throws Exception {
		// 1.3.0 is expected to equal the running version, so the check at startup reports it as
		// newest.
		Files.writeString(answer, "newestVersionText=Sol5-1.3.0\n");
		SolController ctrl = start();
		// 起動時の確認は状態表示に出る
		waitUntil(() -> "お使いのSol5は最新版です。".equals(status(ctrl)));
		menu(ctrl, "新しいバージョンを確認");
		assertEquals("お使いのSol5は最新版です。", answer(ButtonType.OK));
		Files.writeString(answer, "newestVersionText=Sol5-1.4.0\n");
		menu(ctrl, "新しいバージョンを確認");
		Stage dlg = window("新バージョン情報");
		assertTrue(call(() -> ((TextArea) node(dlg, "#messageTextArea")).getText()).startsWith("より新しい版（Sol5-1.4.0）が公開されています。"));
		assertEquals(App.config.getDownloadPageUrl(), call(() -> ((Hyperlink) node(dlg, "#downloadPage")).getText()));
		click(dlg, "OK");
		close(ctrl);
	}

	// VersionChecker.checkVersion の結果のアラートの文
	private String check(SolController ctrl, String body) throws Exception {
		Files.writeString(answer, body);
		later(() -> new VersionChecker(ctrl).checkVersion("notOnStartup"));
		return answer(ButtonType.OK);
	}

	@Test
	void versionComparison() throws Exception {
		Files.writeString(answer, "newestVersionText=Sol5-1.3.0\n");
		SolController ctrl = start();
		waitUntil(() -> "お使いのSol5は最新版です。".equals(status(ctrl)));
		// 1.2.9 is older than the running 1.3.0, '1.x' is not a valid number, and a body without
		// newestVersionText gives the retrieval error.
		assertEquals("一般公開版より新しい版のSol5をお使いです。気をつけてご使用下さい。", check(ctrl, "newestVersionText=Sol5-1.2.9\n"));
		assertEquals("エラー： バージョン番号記述に誤りがあります。", check(ctrl, "newestVersionText=Sol5-1.x\n"));
		assertEquals("エラー： バージョン情報を取得できませんでした。", check(ctrl, "message=休止中\n"));
		// 末尾の英字は同じ x.y.z の後で比べる
		Files.writeString(answer, "newestVersionText=Sol5-1.3.0a\nmessage=修正版\n");
		later(() -> new VersionChecker(ctrl).checkVersion("notOnStartup"));
		Stage dlg = window("新バージョン情報");
		click(dlg, "OK");
		close(ctrl);
	}

	@Test
	void serverDownIsNoConnection() throws Exception {
		System.setProperty("sol.check-version-url", "http://localhost:1/");
		try {
			SolController ctrl = start();
			waitUntil(() -> "バージョン確認中： インターネットに接続できないようです。".equals(status(ctrl)));
			menu(ctrl, "新しいバージョンを確認");
			assertEquals("バージョン確認中： インターネットに接続できないようです。", answer(ButtonType.OK));
			close(ctrl);
		} finally {
			// The finally block restores the server URL so later tests still reach it.
			System.setProperty("sol.check-version-url", url);
		}
	}
}
