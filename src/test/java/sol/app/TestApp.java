/*
 * Test harness that starts the FX runtime once in a static block, then opens windows through
 * App.start just as the first window is opened, and drives them from the test thread. call and run
 * hand work to the FX thread and block for up to 30 seconds. later hands work over without
 * waiting, for actions that open modal dialogs, and flush queues empty tasks so that chained
 * runLater work can settle. The other helpers build on these: they poll conditions, find dialogs,
 * menu items and buttons, fire synthetic key and mouse events, drive GTK file choosers through
 * xdotool, and write or read documents as "level:body" strings.
 */
package sol.app;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import sol.model.SolBlock;

// テスト用：App が起動するのと同じ手順でウィンドウを開き、FXスレッドで操作する
public class TestApp {
	static {
		// 設定は jar（target/classes）の隣の target/conf に置く
		new File("target/conf").mkdirs();
		// 起動時のバージョン確認は、このマシンの閉じたポートに問い合わせてすぐに終える
		System.setProperty("sol.check-version-url", "http://localhost:1/");
		// Platform.startup may be called only once per JVM. Calling it in the static initializer
		// lets every test class that uses TestApp share one runtime.
		Platform.startup(() -> {});
		// Keeps the runtime alive after a test closes the last window, so the next test can open
		// another.
		Platform.setImplicitExit(false);
	}

	// 最初のウィンドウと同じ手順で開き、書類の読み込みが終わるまで待つ
	public static SolController start(String... args) {
		// 設定はウィンドウごとにデフォルトから始める
		new File("target/conf/sol5_desktop.conf").delete();
		// App.start also replaces App.config with a new SolConfig, so each start begins from the
		// deleted, default configuration.
		DocApp docApp = call(() -> App.start(new Stage(), List.of(args)));
		// 書類を読み終え、最初のトピックが選ばれるまで待つ
		waitUntil(() -> docApp.ctrl != null && docApp.ctrl.solDoc.isReady && !docApp.ctrl.cursorBusy
				&& selectedInDocument(docApp.ctrl));
		// Lets runLater work queued by the last loading steps finish before the test begins.
		flush();
		return docApp.ctrl;
	}

	/**
	 * Walks up the parents from the selected block's element. It returns false when nothing is
	 * selected or when the element is not under the solDocument element.
	 */
	private static boolean selectedInDocument(SolController ctrl) {
		SolBlock block = ctrl.getBlockManager().selectedBlock;
		org.w3c.dom.Node root = ctrl.solDoc.getElementById("solDocument");
		for (org.w3c.dom.Node node = (block == null) ? null : block.element; node != null; node = node.getParentNode()) {
			if (node == root) {return true;}
		}
		return false;
	}

	// 変更を捨ててウィンドウを閉じる
	public static void close(SolController ctrl) {
		run(() -> {
			// Skips a window that is already closed, whose view DocApp.close has set to null.
			if (ctrl.docApp.view == null) {return;}
			Stage stage = ctrl.docApp.view.stage;
			// The dirty flag is cleared first, so onClose has no unsaved changes to ask about.
			ctrl.solDoc.setDirty(false);
			ctrl.onClose();
			stage.close();
		});
	}

	public static <T> T call(Callable<T> task) {
		// On the FX thread the task runs inline. Queuing it and then waiting would deadlock,
		// because the queued task could run only after this call returns.
		if (Platform.isFxApplicationThread()) {
			try {
				return task.call();
			} catch (Exception e) {
				// Checked exceptions are wrapped in RuntimeException, so callers need no throws
				// clause.
				throw new RuntimeException(e);
			}
		}
		CompletableFuture<T> future = new CompletableFuture<T>();
		Platform.runLater(() -> {
			try {
				future.complete(task.call());
			} catch (Throwable e) {
				future.completeExceptionally(e);
			}
		});
		try {
			// Waits at most 30 seconds. A timeout, an interruption or a failure in the task
			// reaches the caller as a RuntimeException that wraps it.
			return future.get(30, TimeUnit.SECONDS);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Like Runnable, but allowed to throw checked exceptions.
	 */
	public interface FxTask { void run() throws Exception; }

	public static void run(FxTask task) {
		call(() -> { task.run(); return null; });
	}

	// FXスレッドで実行するが終わるのを待たない（ダイアログを開く操作に使う）
	public static void later(FxTask task) {
		Platform.runLater(() -> {
			try {
				task.run();
			} catch (Exception e) {
				// The wrapped exception goes to the FX thread's uncaught-exception handler, not to
				// the test that called later.
				throw new RuntimeException(e);
			}
		});
	}

	// 連鎖した runLater が終わるまで待つ
	public static void flush() {
		// Each empty task runs only after everything queued before it, so eight round trips let up
		// to eight levels of chained runLater work finish.
		for (int i = 0; i < 8; i++) {
			call(() -> null);
		}
	}

	public static void waitUntil(BooleanSupplier condition) {
		// Checks the condition on the FX thread every 50 ms for up to 30 seconds, then fails the
		// test.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			if (call(() -> condition.getAsBoolean())) {return;}
			sleep(50);
		}
		fail("条件が満たされませんでした");
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

	// 開いているアラートの本文を返し、指定のボタンで閉じる
	public static String answer(ButtonType buttonType) {
		// A one-element array lets the lambda store the pane it found for use after waitUntil.
		DialogPane[] pane = new DialogPane[1];
		waitUntil(() -> (pane[0] = findDialogPane()) != null);
		// The text is read before the button is fired, because firing it closes the dialog.
		return call(() -> {
			String text = pane[0].getContentText();
			((Button) pane[0].lookupButton(buttonType)).fire();
			return text;
		});
	}

	// 入力ダイアログに文字を入れて OK で閉じる
	public static void answerPrompt(String text) {
		DialogPane[] pane = new DialogPane[1];
		waitUntil(() -> (pane[0] = findDialogPane()) != null);
		// The text goes into the first .text-field the lookup finds in the dialog.
		run(() -> {
			((javafx.scene.control.TextField) pane[0].lookup(".text-field")).setText(text);
			((Button) pane[0].lookupButton(ButtonType.OK)).fire();
		});
	}

	private static DialogPane findDialogPane() {
		for (Window window : Window.getWindows()) {
			// A dialog is recognized by a DialogPane at its scene root; the first showing one, in
			// Window.getWindows order, is returned.
			if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
				return (DialogPane) window.getScene().getRoot();
			}
		}
		return null;
	}

	// メニュー項目を選ぶ（終わるのを待たない）
	public static void menu(SolController ctrl, String text) {
		later(() -> findMenuItem(ctrl.docApp.view.mainMenuBar.getMenus(), text).fire());
	}

	/**
	 * Searches depth-first for an exact label match and descends into submenus. It returns null
	 * when nothing matches, so firing the result then throws on the FX thread.
	 */
	private static MenuItem findMenuItem(List<? extends MenuItem> items, String text) {
		for (MenuItem item : items) {
			if (text.equals(item.getText())) {return item;}
			if (item instanceof Menu) {
				MenuItem found = findMenuItem(((Menu) item).getItems(), text);
				if (found != null) {return found;}
			}
		}
		return null;
	}

	// 表示中のダイアログ（タイトル、または "#" で始まれば含まれるノードの fx:id で探す）
	public static Stage window(String title) {
		Stage[] stage = new Stage[1];
		waitUntil(() -> (stage[0] = findStage(title)) != null);
		return stage[0];
	}

	private static Stage findStage(String title) {
		for (Window window : Window.getWindows()) {
			// && binds tighter than ||, so a stage matches either on its exact title or, for a
			// "#..." selector, when the lookup finds that node in its scene.
			if (window.isShowing() && window instanceof Stage && (title.equals(((Stage) window).getTitle())
					|| title.startsWith("#") && window.getScene().lookup(title) != null)) {
				return (Stage) window;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T extends Node> T node(Stage stage, String selector) {
		// The cast is unchecked, so a wrong T shows up as a ClassCastException where the caller
		// uses the node.
		return call(() -> (T) stage.getScene().lookup(selector));
	}

	// ボタンを押す（終わるのを待たない）
	public static void click(Stage stage, String text) {
		later(() -> {
			// Fires the first visible button whose label equals text. If there is none, the
			// IllegalArgumentException is thrown on the FX thread.
			for (Node node : stage.getScene().getRoot().lookupAll(".button")) {
				if (text.equals(((Labeled) node).getText()) && isShown(node)) {
					((Button) node).fire();
					return;
				}
			}
			throw new IllegalArgumentException(text);
		});
	}

	private static boolean isShown(Node node) {
		// A node counts as shown only when it and every ancestor are visible.
		for (Node n = node; n != null; n = n.getParent()) {
			if (!n.isVisible()) {return false;}
		}
		return true;
	}

	// ファイル選択ダイアログ（GTK）の場所の欄にパスを入力して決定する。閉じなければ取り消して続ける
	public static void choose(String title, String path) throws Exception {
		String window = focusChooser(title);
		// Ctrl+L opens the location field and Ctrl+A selects any text already there, so the typed
		// path replaces it. --clearmodifiers keeps held keys from changing the shortcuts.
		xdotool("key", "--clearmodifiers", "ctrl+l");
		sleep(300);
		xdotool("key", "--clearmodifiers", "ctrl+a");
		// Types with a 20 ms delay between characters.
		xdotool("type", "--delay", "20", path);
		sleep(300);
		xdotool("key", "Return");
		// Polls up to 50 times at 100 ms, about 5 seconds, for the chooser's window id to
		// disappear from a title search.
		for (int i = 0; i < 50 && xdotool("search", "--name", title).contains(window); i++) {
			sleep(100);
		}
		// If the chooser is still open, Escape closes it so it can't block later tests, and then
		// the test fails.
		if (xdotool("search", "--name", title).contains(window)) {
			xdotool("windowfocus", window);
			xdotool("key", "Escape");
			fail("ファイル選択ダイアログが閉じませんでした");
		}
	}

	// ファイル選択ダイアログ（GTK）を取り消す
	public static void cancelChooser(String title) throws Exception {
		focusChooser(title);
		xdotool("key", "Escape");
	}

	private static String focusChooser(String title) throws Exception {
		// --sync waits for a window whose name matches the title, and the first id in the output
		// is used. The 500 ms pause comes before focusing it.
		String window = xdotool("search", "--sync", "--name", title).trim().split("\n")[0];
		sleep(500);
		xdotool("windowfocus", "--sync", window);
		return window;
	}

	static String xdotool(String... args) throws Exception {
		List<String> command = new ArrayList<String>(List.of("xdotool"));
		command.addAll(List.of(args));
		// stderr is merged into stdout, so xdotool's error messages appear in the returned text.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads the output until xdotool closes it, then waits up to 30 seconds for the process to
		// exit. The exit code is not checked.
		String out = new String(process.getInputStream().readAllBytes());
		process.waitFor(30, TimeUnit.SECONDS);
		return out;
	}

	// 4x4 の赤い PNG
	public static final String PNG = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg==";

	// .sl5 の書類を書き出してそのパスを返す。topics は「レベル:本文HTML」、本文の
	// <img data-img-id="image-0"> は PNG になる
	public static String writeSl5(Path path, String... topics) throws IOException {
		// Each topic is split at its first colon, so bodies may contain colons: "2:a:b" gives
		// level 2 and body "a:b". A topic with no colon makes append throw, because pos is -1.
		StringBuilder sb = new StringBuilder("{%sol5-text%}\n{%topics%}\n");
		for (String topic : topics) {
			int pos = topic.indexOf(':');
			sb.append("{%topic%}\n{%topicOptions%}\nlevel=").append(topic, 0, pos)
				.append("\n{%/topicOptions%}\n{%topicBody%}\n").append(topic.substring(pos + 1))
				.append("\n{%/topicBody%}\n{%/topic%}\n");
		}
		// Exactly one image entry holding PNG is written, whether or not any body refers to it.
		sb.append("{%/topics%}\n{%images%}\n{%image%}\n").append(PNG).append("\n{%/image%}\n{%/images%}\n");
		Files.writeString(path, sb.append("{%/sol5-text%}\n").toString());
		return path.toString();
	}

	// WebView にキーを押して離す（終わるのを待たない）。modifiers は "shift" "ctrl" を含む文字列
	public static void key(SolController ctrl, KeyCode code, String modifiers) {
		// Modifiers are matched by substring, so "ctrl+shift" and "shift ctrl" both work. Alt and
		// meta are always false.
		boolean shift = modifiers.contains("shift");
		boolean control = modifiers.contains("ctrl");
		later(() -> {
			// Only pressed and released events are sent, with no KEY_TYPED, so this drives
			// shortcuts and navigation rather than text input.
			javafx.event.Event.fireEvent(ctrl.docApp.view.webView,
					new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, shift, control, false, false));
			javafx.event.Event.fireEvent(ctrl.docApp.view.webView,
					new KeyEvent(KeyEvent.KEY_RELEASED, "", "", code, shift, control, false, false));
		});
		// flush runs after later has queued the events, so the key handlers and their follow-up
		// runLater work finish before this returns.
		flush();
	}

	// 編集中の本文に文字を打ち込む
	public static void type(SolController ctrl, String text) {
		// Each character gets its own run with pressed, typed and released events. Only the typed
		// event carries the character; the others use CHAR_UNDEFINED, and all three use
		// KeyCode.UNDEFINED.
		for (char ch : text.toCharArray()) {
			run(() -> {
				for (javafx.event.EventType<KeyEvent> type : List.of(KeyEvent.KEY_PRESSED, KeyEvent.KEY_TYPED, KeyEvent.KEY_RELEASED)) {
					String character = (type == KeyEvent.KEY_TYPED) ? String.valueOf(ch) : KeyEvent.CHAR_UNDEFINED;
					javafx.event.Event.fireEvent(ctrl.docApp.view.webView,
							new KeyEvent(type, character, "", KeyCode.UNDEFINED, false, false, false, false));
				}
			});
		}
		flush();
	}

	// ダイアログの入力欄に文字を入れる
	public static void type(Stage dlg, String id, String text) {
		// id is passed to node, which hands it to Scene.lookup as a selector.
		run(() -> ((javafx.scene.control.TextInputControl) node(dlg, id)).setText(text));
	}

	public static String clipboardText() {
		return call(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString());
	}

	// 本文が text のトピックのブロック
	public static SolBlock block(SolController ctrl, String text) {
		return call(() -> {
			for (SolBlock block : ctrl.getBlockManager().getAllSolBlocks()) {
				// init is called on every block visited before its text is read. The first match
				// in document order is returned, and an unknown text throws.
				block.init();
				if (block.getBodyText().equals(text)) {return block;}
			}
			throw new IllegalArgumentException(text);
		});
	}

	// 本文が text のトピックの記号（div.solTag）と本文（div.solBody）
	public static org.w3c.dom.Element tag(SolController ctrl, String text) {
		return call(() -> block(ctrl, text).getSolTopic().getFirstChildWithClass("div", "solTag").element);
	}

	public static org.w3c.dom.Element body(SolController ctrl, String text) {
		return call(() -> block(ctrl, text).getSolBody().element);
	}

	// ページの要素にマウスイベントを送る（終わるのを待たない）。button は 0 が左、2 が右
	public static void mouse(SolController ctrl, org.w3c.dom.Element target, String type, int button, int x, int y, String modifiers) {
		later(() -> {
			// Creates a W3C DOM mouse event in the page's document and dispatches it straight to
			// the element, without going through the WebView's JavaFX mouse handling.
			org.w3c.dom.events.MouseEvent evt = (org.w3c.dom.events.MouseEvent)
					((org.w3c.dom.events.DocumentEvent) ctrl.solDoc.getDomDocument()).createEvent("MouseEvents");
			// Arguments in order: bubbles and cancelable true, no view, detail 1, the same (x, y)
			// for screen and client, ctrl and shift taken from modifiers, alt and meta false, then
			// the button.
			evt.initMouseEvent(type, true, true, null, 1, x, y, x, y, modifiers.contains("ctrl"), false,
					modifiers.contains("shift"), false, (short) button, null);
			((org.w3c.dom.events.EventTarget) target).dispatchEvent(evt);
		});
		flush();
	}

	public static void mouse(SolController ctrl, org.w3c.dom.Element target, String type, int button) {
		// Uses (100, 100) with no modifiers.
		mouse(ctrl, target, type, button, 100, 100, "");
	}

	// WebView の (x, y) に、ユーザーの左ボタンと同じ道でマウスイベントを送る（終わるのを待たない）
	public static void mouse(SolController ctrl, EventType<MouseEvent> type, double x, double y) {
		later(() -> {
			WebView webView = ctrl.docApp.view.webView;
			// Turns WebView-local coordinates into the scene and screen coordinates that a real
			// event would carry.
			Point2D scene = webView.localToScene(x, y);
			Point2D screen = webView.localToScreen(x, y);
			// primaryButtonDown is true for pressed and dragged events and false for released, as
			// when the button is held and then let go.
			Event.fireEvent(webView, new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(), MouseButton.PRIMARY, 1,
					false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false, false, false, false, null));
		});
		flush();
	}

	// コンテキストメニューの項目を選ぶ（終わるのを待たない）
	public static void contextMenu(javafx.scene.control.ContextMenu menu, String text) {
		// Waits for the menu to appear, because the mouse event that opens it was dispatched
		// without waiting.
		waitUntil(() -> menu.isShowing());
		later(() -> findMenuItem(menu.getItems(), text).fire());
	}

	// 全トピックの「レベル:本文」
	public static List<String> topics(SolController ctrl) {
		return call(() -> {
			List<String> list = new ArrayList<String>();
			for (SolBlock block : ctrl.getBlockManager().getAllSolBlocks()) {
				// Joins each block's level and body text with a colon, the same form that writeSl5
				// takes.
				list.add(block.level() + ":" + block.getBodyText());
			}
			return list;
		});
	}
}
