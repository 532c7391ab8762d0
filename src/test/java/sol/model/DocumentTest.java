/*
 * Checks the document lifecycle across windows: opening by chooser, by path, by drop and by link,
 * and reading tab text and Markdown. It also covers the file lock and .bak files, the recent-files
 * list, save and save-as in several formats, auto save, the close and quit confirmations, help
 * files, HTML export and the kept window size. Each test writes a four-topic document but opens it
 * itself. Tests that close their own window set ctrl to null, so the AfterEach close runs only for
 * a window the test still owns. pageTopics reads another window's page, closeRequest sends the
 * same request as the close button, and openByPath runs OpenFileByPathCmd through later.
 */
package sol.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import sol.app.App;
import sol.app.SolController;
import sol.command.file.OpenFileByPathCmd;
import sol.command.internal.LinkClickedCmd;

class DocumentTest {
	@TempDir
	Path dir;
	SolController ctrl;
	String path;

	@BeforeEach
	void open() throws Exception {
		path = writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:本文です。", "1:第二章");
	}

	@AfterEach
	void closeWindow() {
		if (ctrl != null) {close(ctrl);}
	}

	// 別のウィンドウ（同じJVM）のページにあるトピック。選択中には * を付ける
	private List<String> pageTopics(Stage stage) {
		// The page is read inside call, because the DOM of a WebView may only be touched on the
		// JavaFX application thread.
		return call(() -> {
			List<String> list = new ArrayList<String>();
			WebView webView = (WebView) stage.getScene().lookup("#webView");
			org.w3c.dom.Document page = webView.getEngine().getDocument();
			// 読み込み中のページはまだトピックがない
			if (page == null) {return list;}
			NodeList divs = page.getElementById("solDocument").getElementsByTagName("DIV");
			for (int i = 0; i < divs.getLength(); i++) {
				Element div = (Element) divs.item(i);
				// Padding the class list with spaces lets a whole-word match of solBody also work
				// for the first and last class; for example, class solBody edit becomes " solBody
				// edit ".
				String cls = " " + div.getAttribute("class") + " ";
				if (cls.contains(" solBody ")) {
					// The body div sits two levels under its block. The block's class and
					// data-level give the mark and the level, so the selected second chapter reads
					// *1:第二章.
					Element block = (Element) div.getParentNode().getParentNode();
					list.add((block.getAttribute("class").contains("selected") ? "*" : "") + block.getAttribute("data-level") + ":" + div.getTextContent());
				}
			}
			return list;
		});
	}

	// 閉じるボタンと同じ：閉じる要求を送り、取り消されなければ閉じる（終わるのを待たない）
	private void closeRequest(Stage stage) {
		later(() -> {
			// The handler may consume the event, as it does when the save prompt is cancelled;
			// only an unconsumed request closes the stage.
			WindowEvent evt = new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST);
			stage.getOnCloseRequest().handle(evt);
			if (!evt.isConsumed()) {stage.close();}
		});
	}

	private Stage stage() {
		return call(() -> ctrl.docApp.view.stage);
	}

	private void openByPath(String filePath) {
		// The path field is set before execute, which then runs through later.
		OpenFileByPathCmd cmd = new OpenFileByPathCmd(ctrl);
		cmd.path = filePath;
		later(() -> cmd.execute());
	}

	@Test
	void openWithChooserAndByPath() throws Exception {
		ctrl = start();
		menu(ctrl, "開く...");
		choose("書類の選択", path);
		waitUntil(() -> topics(ctrl).size() == 4);
		// The title shows the file name alone.
		assertEquals("doc.sl5", call(() -> stage().getTitle()));
		// Opening creates a .lock file and a .bak file beside the document.
		assertTrue(new File(path + ".lock").exists() && new File(path + ".bak").exists());
		close(ctrl);
		// 閉じるとロックと .bak（設定がオフ）は消える
		assertFalse(new File(path + ".lock").exists() || new File(path + ".bak").exists());
		ctrl = null;
	}

	@Test
	void openTabTextBecomesNewSl5() throws Exception {
		Path slt = dir.resolve("old.slt");
		// The tab text is written in the Shift_JIS charset; each tab marks one level below the
		// line above.
		Files.write(slt, "見出し\n\t子の行\n\t次\n".getBytes(Charset.forName("SJIS")));
		ctrl = start(slt.toString());
		assertEquals(List.of("0:見出し", "1:子の行", "1:次"), topics(ctrl));
		// The tab text opens as a new sl5 document: the title shows the .sl5 name behind a star.
		assertEquals("* old.sl5", call(() -> stage().getTitle()));
	}

	@Test
	void openMarkdownWithANumberedList() throws Exception {
		Path md = dir.resolve("list.md");
		Files.writeString(md, "# 見出し\n\n段落です。\n1. 一つ目\n2. 二つ目\n\n2024 was a year\n");
		ctrl = start();
		openByPath(md.toString());
		click(window("入力する Markdown スタイルの指定"), "OK");
		waitUntil(() -> topics(ctrl).size() > 1);
		// The heading becomes the title topic, the paragraph and both numbered items sit at level
		// 1, and the line starting with 2024 ends up at level 2.
		assertEquals(List.of("0:見出し", "1:段落です。", "1:一つ目", "1:二つ目", "2:2024 was a year"), topics(ctrl));
		// 見出しのない段落だけの書類は、標題のすぐ下に置く
		close(ctrl);
		ctrl = start();
		Files.writeString(md, "段落一\n\n段落二\n");
		openByPath(md.toString());
		click(window("入力する Markdown スタイルの指定"), "OK");
		waitUntil(() -> topics(ctrl).size() > 1);
		// With no heading, the title topic gets the text 標題.
		assertEquals(List.of("0:標題", "1:段落一", "1:段落二"), topics(ctrl));
	}

	@Test
	void documentOpenElsewhereIsRefusedByItsLock() throws Exception {
		ctrl = start(path);
		// A second, empty window tries to open the same path. The lock makes it ask about
		// read-only, and NO leaves the window with its blank document, whose title topic is タイトル.
		SolController other = start();
		OpenFileByPathCmd cmd = new OpenFileByPathCmd(other);
		cmd.path = path;
		later(() -> cmd.execute());
		assertEquals("指定のファイルは既に読み込まれています。\n読み込み専用書類として開きますか？", answer(ButtonType.NO));
		assertEquals(List.of("0:タイトル"), topics(other));
		close(other);
	}

	@Test
	void recentFilesListNewestFirstWithinLimit() throws Exception {
		ctrl = start();
		// The recent list is capped at two entries for this test.
		run(() -> App.config.set("max-recent-file-count", "2"));
		List<Stage> others = new ArrayList<Stage>();
		for (String name : new String[] {"a", "b", "c"}) {
			// writeSl5 gives back the path it wrote, which is handed straight to openByPath.
			openByPath(writeSl5(dir.resolve(name + ".sl5"), "0:" + name));
			// 最初の書類はこの空のウィンドウに、後のものは新しいウィンドウに開く
			if (name.equals("a")) {waitUntil(() -> topics(ctrl).equals(List.of("0:a")));}
			else {others.add(window(name + ".sl5"));}
		}
		// The template opens read-only in its own window and stays out of the recent list, which
		// shows c then b, with a dropped by the limit of two.
		menu(ctrl, "テンプレートを開く");
		others.add(window("template.sl5（読込専用）"));
		assertEquals(List.of("c.sl5", "b.sl5"), recentItems());
		// Each extra window is closed, and its closing is awaited one at a time.
		for (Stage other : others) {
			closeRequest(other);
			waitUntil(() -> !other.isShowing());
		}
		// 一覧から開く。消えたファイルはアラートの後で一覧から外す
		Files.delete(dir.resolve("b.sl5"));
		// fire runs the item's action as a click would; the missing b.sl5 brings an alert and then
		// leaves the list.
		later(() -> recentItem("b.sl5").fire());
		assertEquals("指定されたファイルは存在しません。\n" + dir.resolve("b.sl5"), answer(ButtonType.OK));
		assertEquals(List.of("c.sl5"), recentItems());
		later(() -> recentItem("c.sl5").fire());
		Stage c = window("c.sl5");
		closeRequest(c);
		waitUntil(() -> !c.isShowing());
	}

	// ファイルメニューを開いたときの「最近使ったファイル」の項目（新しいものが上）
	private List<MenuItem> recentMenuItems() {
		return call(() -> {
			Menu fileMenu = ctrl.docApp.view.mainMenuBar.getMenus().get(0);
			// The menu's onShowing handler is run by hand, so the recent submenu is filled as it
			// would be when the File menu opens.
			fileMenu.getOnShowing().handle(null);
			Menu recent = (Menu) fileMenu.getItems().stream().filter(i -> "最近使ったファイル".equals(i.getText())).findFirst().get();
			// A copy is returned, so the list does not change when the menu is filled again.
			return List.copyOf(recent.getItems());
		});
	}

	private List<String> recentItems() {
		return recentMenuItems().stream().map(MenuItem::getText).toList();
	}

	private MenuItem recentItem(String name) {
		return recentMenuItems().stream().filter(i -> i.getText().equals(name)).findFirst().get();
	}

	@Test
	void dropSl5OnWindowOpensIt() throws Exception {
		ctrl = start();
		run(() -> {
			// A Dragboard is built from a local clipboard through JavaFX internals, because no
			// real drag takes place.
			Dragboard db = com.sun.javafx.scene.input.DragboardHelper.createDragboard(
					com.sun.javafx.tk.Toolkit.getToolkit().createLocalClipboard());
			ClipboardContent content = new ClipboardContent();
			content.putFiles(List.of(new File(path)));
			db.setContent(content);
			WebView webView = ctrl.docApp.view.webView;
			// The DRAG_DROPPED event carries the document file, with the LINK transfer mode,
			// straight to the web view.
			webView.fireEvent(new DragEvent(webView, webView, DragEvent.DRAG_DROPPED, db, 10, 10, 10, 10,
					TransferMode.LINK, null, webView, null));
		});
		waitUntil(() -> topics(ctrl).size() == 4);
	}

	@Test
	void saveAndSaveAsTabTextAndMarkdown() throws Exception {
		ctrl = start("-topic", "第一章", path);
		// With use-slt-bak-file on, saving also leaves a doc.slt.bak written as Shift_JIS tab
		// text.
		run(() -> App.config.setBool("use-slt-bak-file", true));
		key(ctrl, javafx.scene.input.KeyCode.DELETE, "");
		menu(ctrl, "保存");
		waitUntil(() -> !ctrl.solDoc.getDirty());
		assertFalse(Files.readString(Path.of(path)).contains("第一章"));
		assertTrue(new String(Files.readAllBytes(dir.resolve("doc.slt.bak")), Charset.forName("SJIS")).contains("第二章"));
		Path slt = dir.resolve("copy.slt");
		menu(ctrl, "名前を付けて保存...");
		// Save-as to a .slt path writes Shift_JIS tab text.
		choose("書類の保存", slt.toString());
		waitUntil(() -> Files.exists(slt));
		assertTrue(new String(Files.readAllBytes(slt), Charset.forName("SJIS")).contains("第二章"));
		Path md = dir.resolve("copy.md");
		menu(ctrl, "名前を付けて保存...");
		choose("書類の保存", md.toString());
		// A .md target first asks for the Markdown style, then shows an alert that is answered
		// with OK.
		click(window("出力する Markdown スタイルの指定"), "OK");
		answer(ButtonType.OK);
		assertTrue(Files.readString(md).contains("第二章"));
		// 書類の保存先は変わらない
		assertEquals(path, call(() -> ctrl.solDoc.getDocumentPath()));
		Path sl5 = dir.resolve("copy.sl5");
		menu(ctrl, "名前を付けて保存...");
		choose("書類の保存", sl5.toString());
		// Save-as to .sl5, unlike the two exports, moves the document to the new path and leaves a
		// .bak beside it.
		waitUntil(() -> sl5.toString().equals(ctrl.solDoc.getDocumentPath()));
		assertTrue(Files.readString(sl5).contains("第二章") && Files.exists(dir.resolve("copy.sl5.bak")));
	}

	@Test
	void autoSaveSavesAChangedDocument() throws Exception {
		ctrl = start("-topic", "第一章", path);
		run(() -> {
			App.config.setBool("use-auto-save", true);
			// An interval of 1 keeps the wait short, and startAutoSave is called once both
			// settings are in place.
			App.config.set("auto-save-interval", "1");
			ctrl.solDoc.startAutoSave();
		});
		key(ctrl, javafx.scene.input.KeyCode.DELETE, "");
		assertTrue(call(() -> ctrl.solDoc.getDirty()));
		// No save command is given, so the dirty flag clears only when the auto save writes the
		// file.
		waitUntil(() -> !ctrl.solDoc.getDirty());
		assertFalse(Files.readString(Path.of(path)).contains("第一章"));
	}

	@Test
	void newDocumentOpensAnotherWindowBesideThisOne() throws Exception {
		ctrl = start(path);
		run(() -> {
			// The window is placed at 100,80 so that the new window's offset can be checked.
			stage().setX(100);
			stage().setY(80);
		});
		int windows = call(() -> javafx.stage.Window.getWindows().size());
		menu(ctrl, "新規作成");
		waitUntil(() -> javafx.stage.Window.getWindows().size() == windows + 1);
		// The new window is the one appended after the earlier count.
		Stage added = call(() -> (Stage) javafx.stage.Window.getWindows().get(windows));
		waitUntil(() -> "Sol5".equals(added.getTitle()) || "".equals(added.getTitle()) || added.getTitle() == null);
		// The new window opens 30 pixels to the right and 30 down: 100+30=130 and 80+30=110.
		assertEquals(130.0, call(() -> added.getX()));
		assertEquals(110.0, call(() -> added.getY()));
		// The new page holds only its title topic タイトル, and that topic is selected.
		waitUntil(() -> pageTopics(added).equals(List.of("*0:タイトル")));
		closeRequest(added);
		waitUntil(() -> !added.isShowing());
	}

	@Test
	void linkToAnotherDocumentOpensItAtTheTopic() throws Exception {
		ctrl = start();
		LinkClickedCmd cmd = new LinkClickedCmd(ctrl);
		// A file-path link is the document path followed by # and the topic text.
		cmd.href = path + "#第二章";
		cmd.linkType = "file-path";
		later(() -> cmd.execute());
		// The linked document opens in a new window with 第二章 selected, and closing that window
		// removes its lock.
		Stage other = window("doc.sl5");
		waitUntil(() -> pageTopics(other).contains("*1:第二章"));
		// flush lets pending work end before the close request is sent.
		flush();
		closeRequest(other);
		waitUntil(() -> !other.isShowing());
		assertFalse(new File(path + ".lock").exists());
	}

	@Test
	void closingAChangedDocumentAsksToSave() throws Exception {
		ctrl = start("-topic", "第一章", path);
		key(ctrl, javafx.scene.input.KeyCode.DELETE, "");
		Stage stage = stage();
		closeRequest(stage);
		// CANCEL on the save prompt consumes the close request, so the window stays open.
		assertEquals("書類は変更されています。保存しますか？", answer(ButtonType.CANCEL));
		assertTrue(call(() -> stage.isShowing()));
		closeRequest(stage);
		// YES saves the deletion and then the window closes, releasing the lock.
		answer(ButtonType.YES);
		waitUntil(() -> !stage.isShowing());
		assertFalse(Files.readString(Path.of(path)).contains("第一章"));
		assertFalse(new File(path + ".lock").exists());
		ctrl = null;
	}

	// 終了は閉じるボタンと同じく保存を確かめ、閉じれば書類を放す
	@Test
	void quitAsksToSaveAndReleasesTheDocument() throws Exception {
		ctrl = start("-topic", "第一章", path);
		key(ctrl, javafx.scene.input.KeyCode.DELETE, "");
		Stage stage = stage();
		menu(ctrl, "終了");
		// NO closes the window without saving.
		assertEquals("書類は変更されています。保存しますか？", answer(ButtonType.NO));
		waitUntil(() -> !stage.isShowing());
		assertFalse(new File(path + ".lock").exists());
		// 保存場所のない書類で「はい」の後に保存を取り消すと、確認に戻り、ウィンドウは残る
		ctrl = start();
		// Ctrl+J makes a change, so the new document, which has no path, counts as changed.
		key(ctrl, javafx.scene.input.KeyCode.J, "ctrl");
		menu(ctrl, "終了");
		answer(ButtonType.YES);
		// An alert answered with OK comes before the save chooser.
		answer(ButtonType.OK);
		cancelChooser("書類の保存");
		assertEquals("書類は変更されています。保存しますか？", answer(ButtonType.CANCEL));
		assertTrue(call(() -> stage().isShowing()));
	}

	@Test
	void helpOpensReadOnlyHereWhenBlankElseInANewWindow() throws Exception {
		ctrl = start();
		menu(ctrl, "Sol5マニュアル");
		// In a blank window the manual loads right here, read-only and marked as a help file.
		waitUntil(() -> topics(ctrl).size() > 5);
		assertEquals("Sol5 マニュアル", topics(ctrl).get(0).substring(2));
		assertEquals("Sol5Manual.sl5（読込専用）", call(() -> stage().getTitle()));
		assertTrue(call(() -> ctrl.solDoc.isHelpFile()));
		String[] items = {"Sol4からの変更点", "CSSについて", "CSSについて（その2）", "リンクについて", "設定について", "テンプレートを開く"};
		String[] files = {"Sol5FromSol4.sl5", "Sol5Css.sl5", "Sol5Css2.sl5", "Sol5Link.sl5", "Sol5Options.sl5", "template.sl5"};
		// Each later help item and the template open in a new read-only window, because this one
		// now holds the manual; items and files are paired by index.
		for (int i = 0; i < items.length; i++) {
			menu(ctrl, items[i]);
			Stage help = window(files[i] + "（読込専用）");
			waitUntil(() -> pageTopics(help).size() > 3);
			closeRequest(help);
			waitUntil(() -> !help.isShowing());
		}
		// Help files never enter the recent list: no entry contains helps.
		assertFalse(String.join("|", call(() -> sol.model.utility.RecentDocsManager.getRecentFileList())).contains("helps"));
	}

	@Test
	void openParentFolderNeedsADesktop() throws Exception {
		ctrl = start(path);
		menu(ctrl, "フォルダを開く");
		// 画面のない環境ではデスクトップがフォルダを開けず、コードのアラートになる
		assertEquals("指定されたパスを開けませんでした。", answer(ButtonType.OK));
	}

	@Test
	void saveAndCopyDocumentHtmlWhenTurnedOn() throws Exception {
		ctrl = start(path);
		run(() -> {
			App.config.setBool("use-save-document-html", true);
			App.config.setBool("use-copy-document-html", true);
		});
		// ボタンはウィンドウを開くときの設定で現れる
		menu(ctrl, "新規作成");
		// The new window has the HTML buttons because both settings were on when it opened.
		Stage added = window("Sol5");
		Path html = dir.resolve("page.html");
		click(added, "HTML保存");
		choose("書類HTMLの保存", html.toString());
		// The page is checked once print-default.css appears beside it; two more style sheets must
		// be there too.
		waitUntil(() -> Files.exists(dir.resolve("print-default.css")));
		assertTrue(Files.readString(html).contains("タイトル") && Files.exists(dir.resolve("common-default.css"))
				&& Files.exists(dir.resolve("view-default.css")));
		click(added, "HTMLコピー");
		// HTML copy puts the page markup on the clipboard, which is recognised by the solDocument
		// id.
		waitUntil(() -> call(() -> javafx.scene.input.Clipboard.getSystemClipboard().getString()).contains("solDocument"));
		closeRequest(added);
		waitUntil(() -> !added.isShowing());
	}

	@Test
	void windowSizeIsKept() throws Exception {
		ctrl = start();
		// 大きさが変わるたびに、変わった後のシーンの大きさを設定に書き、次のウィンドウはその大きさで開く
		run(() -> stage().setWidth(700));
		// scene-size holds the width and then the height, so 700 followed by a comma shows that
		// the first change has been written.
		waitUntil(() -> call(() -> Files.readString(Path.of("target/conf/sol5_desktop.conf")).contains("scene-size=700,")));
		run(() -> stage().setHeight(600));
		waitUntil(() -> call(() -> Files.readString(Path.of("target/conf/sol5_desktop.conf")).contains("scene-size=700,600")));
		// 書くたびに設定ファイルを閉じる（開いたままのファイル記述子がない）
		try (var fds = Files.list(Path.of("/proc/self/fd"))) {
			// Lists this process's open descriptors under /proc/self/fd, so the check needs a
			// Linux-like system; links that cannot be read count as no match.
			assertEquals(0, fds.filter(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().endsWith("sol5_desktop.conf");
				} catch (Exception e) {
					return false;
				}
			}).count());
		}
		menu(ctrl, "新規作成");
		Stage added = window("Sol5");
		// The new window's scene takes the stored size of 700 by 600.
		assertEquals("700.0,600.0", call(() -> added.getScene().getWidth() + "," + added.getScene().getHeight()));
		closeRequest(added);
		waitUntil(() -> !added.isShowing());
	}
}
