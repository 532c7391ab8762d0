/*
 * Drives the copy-by-format, settings, CSS and HTML editing, about, error-report and Markdown-open
 * dialogs on a four-topic document with 第一章 selected. select fires radio buttons and flips check
 * boxes, text reads a Label or a text input, and copyByFormat opens the copy dialog with
 * Ctrl+Shift+C, picks format and scope and presses コピー. The settings tests check the stored values
 * in App.config, in the document's config, in the conf file or in the saved document.
 */
package sol.view;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.App;
import sol.app.SolController;
import sol.command.file.OpenFileByPathCmd;
import sol.command.internal.TestCmd;
import sol.config.CssInfo;

class DialogsTest {
	@TempDir
	Path dir;
	SolController ctrl;
	String path;

	@BeforeEach
	void open() throws Exception {
		// With 第一章 selected, its family is 第一章 and 本文です。; 第二章 lies outside it.
		path = writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:本文です。", "1:第二章");
		ctrl = start("-topic", "第一章", path);
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	private void select(Stage dlg, String... ids) {
		run(() -> {
			for (String id : ids) {
				// fire() selects a radio button, while a check box is flipped, so selecting the
				// same check box twice restores it; readOnlyTickedAndUntickedIsNotSaved relies on
				// this.
				if (node(dlg, id) instanceof RadioButton) {((RadioButton) node(dlg, id)).fire();}
				else {((CheckBox) node(dlg, id)).setSelected(!((CheckBox) node(dlg, id)).isSelected());}
			}
		});
	}


	private String text(Stage dlg, String id) {
		return call(() -> node(dlg, id) instanceof Label ? ((Label) node(dlg, id)).getText() : ((TextInputControl) node(dlg, id)).getText());
	}

	// Ctrl+Shift+C で形式を選んでコピーする
	private Stage copyByFormat(String... ids) {
		later(() -> ctrl.fireKeyEvent(KeyCode.C, true, true));
		Stage dlg = window("コピー条件の選択");
		select(dlg, ids);
		click(dlg, "コピー");
		return dlg;
	}


	@Test
	void copySimpleTextOfSingleTopic() {
		copyByFormat("#simpleTextBtn", "#singleTopicBtn");
		// Single-topic scope copies only the selected heading; trim drops any surrounding
		// whitespace.
		waitUntil(() -> "第一章".equals(clipboardText().trim()));
	}

	@Test
	void copyOpmlOfAll() throws Exception {
		copyByFormat("#opmlTextBtn", "#allTopicsBtn");
		assertEquals("対象をクリップボードにコピーしました。", answer(ButtonType.OK));
		org.w3c.dom.Element first = (org.w3c.dom.Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(clipboardText().getBytes(StandardCharsets.UTF_8))).getElementsByTagName("outline").item(0);
		assertEquals("文書", first.getAttribute("text"));
	}

	@Test
	void copyMarkdownOfFamilyAsksItsType() {
		copyByFormat("#markdownTextBtn", "#topicFamilyBtn");
		Stage typeDlg = window("出力する Markdown スタイルの指定");
		// Markdown asks for its style first, and the chosen minimum header level is stored in
		// App.config.
		type(typeDlg, "#minHeaderLevelFld", "1");
		click(typeDlg, "OK");
		answer(ButtonType.OK);
		String text = clipboardText();
		// With minimum level 1, the level-1 topic 第一章 is expected as '## '.
		assertTrue(text.startsWith("## 第一章") && text.contains("本文です。") && !text.contains("第二章"), text);
		assertEquals("1", App.config.get("min-level-for-markdown-header"));
	}

	@Test
	void copySolTextAndSolFormat() {
		copyByFormat("#sol5TextBtn", "#allTopicsBtn");
		// Sol text is marked by its {%sol5-text%} prefix; the Sol format instead puts a
		// text/x-sol5 entry on the clipboard, next to plain text without 第二章.
		waitUntil(() -> clipboardText().startsWith("{%sol5-text%}"));
		assertTrue(clipboardText().contains("第二章"));
		copyByFormat("#sol5Btn", "#topicFamilyBtn");
		waitUntil(() -> call(() -> Clipboard.getSystemClipboard().hasContent(DataFormat.lookupMimeType("text/x-sol5"))));
		String text = clipboardText();
		assertTrue(text.contains("本文です。") && !text.contains("第二章"), text);
	}

	@Test
	void appPropertiesAreStored() throws Exception {
		menu(ctrl, "Sol5の設定...");
		Stage dlg = window("Sol5の設定");
		// The check box is flipped from its stored state, which this test expects to be off.
		select(dlg, "#alertOnDeleteBtn");
		type(dlg, "#maxRecentFileCountFld", "5");
		click(dlg, "OK");
		waitUntil(() -> App.config.getBool("alert-on-delete-topics"));
		// The conf path is relative to the working directory.
		String conf = Files.readString(Path.of("target/conf/sol5_desktop.conf"));
		assertTrue(conf.contains("alert-on-delete-topics=true") && conf.contains("max-recent-file-count=5"), conf);
	}

	@Test
	void readOnlyTickedAndUntickedIsNotSaved() throws Exception {
		// The two rounds tick and then untick read-only, so it ends as it started.
		for (int i = 0; i < 2; i++) {
			menu(ctrl, "この書類の設定...");
			Stage dlg = window("この書類の設定");
			select(dlg, "#readOnlyBtn");
			click(dlg, "OK");
			flush();
		}
		menu(ctrl, "この書類の設定...");
		Stage dlg = window("この書類の設定");
		type(dlg, "#maxImageSizeFld", "300");
		// applyAsSolDefault also copies the value into the application config, so both configs
		// must hold 300.
		select(dlg, "#applyAsSolDefault");
		click(dlg, "OK");
		waitUntil(() -> "300".equals(App.config.get("max-image-size")));
		assertEquals("300", call(() -> ctrl.getConfig().get("max-image-size")));
		// Marking the document dirty makes 保存 (save) write the file, which must then record
		// read-only=false.
		run(() -> ctrl.solDoc.setDirty(true));
		menu(ctrl, "保存");
		waitUntil(() -> !ctrl.solDoc.getDirty());
		String saved = Files.readString(Path.of(path));
		assertTrue(saved.contains("read-only=false") && !saved.contains("read-only=true"), saved);
	}

	@Test
	void stylePropertiesZoomAndStyleSheet() {
		// 内蔵にないキー（前の版の設定など）は、最初の内蔵スタイルシートとして扱う
		run(() -> App.config.set("view-selected-built-in-style-sheet", "view-old"));
		menu(ctrl, "スタイルの設定...");
		Stage dlg = window("スタイルの設定");
		type(dlg, "#defaultZoomLevelFld", "150");
		ListView<CssInfo> list = node(dlg, "#listView");
		run(() -> list.getSelectionModel().select(1));
		click(dlg, "選んだスタイルシートを変更...");
		Stage cssDlg = window("表示スタイル - CSSファイルの指定");
		run(() -> ((javafx.scene.control.ChoiceBox<String>) node(cssDlg, "#builtInStyleSheetChoiceBox")).setValue("表示レベルカラーなし"));
		click(cssDlg, "OK");
		// Changing the sheet raises an alert that must be dismissed before the list shows the new
		// title.
		answer(ButtonType.OK);
		waitUntil(() -> list.getItems().get(1).getDetailedTitle().equals("内蔵：表示レベルカラーなし (view-no-level-color.css)"));
		click(dlg, "OK");
		waitUntil(() -> "150".equals(ctrl.getConfig().get("default-zoom-level")));
		run(() -> ctrl.docApp.view.zoomDefault());
		// A default zoom level of 150 gives a WebView zoom of 1.5.
		assertEquals(1.5, (double) call(() -> ctrl.docApp.view.webView.getZoom()), 0.001);
	}

	@Test
	void editUserCssAndTopicHtml() {
		menu(ctrl, "この書類のCSSを編集...");
		Stage cssDlg = window("この書類のCSS編集");
		type(cssDlg, "#textEditArea", ".solBody { color: green; }");
		click(cssDlg, "OK");
		// Saving the CSS updates the userStyle element and marks the document dirty.
		waitUntil(() -> ctrl.solDoc.getElementById("userStyle").getTextContent().contains("color: green"));
		assertTrue(call(() -> ctrl.solDoc.getDirty()));
		menu(ctrl, "トピックのHTMLを編集...");
		Stage htmlDlg = window("選択トピックのHTML編集");
		type(htmlDlg, "#textEditArea", "<b>太い</b>章");
		click(htmlDlg, "OK");
		waitUntil(() -> topics(ctrl).contains("1:太い章"));
		// The markup survives as exactly one B element, while the topic text reads 太い章.
		assertTrue(call(() -> ctrl.getBlockManager().selectedBlock.getSolBody().element.getElementsByTagName("B").getLength()) == 1);
		// 絵文字で始まる本文でも、タグの中の空白はそのまま
		menu(ctrl, "トピックのHTMLを編集...");
		type(window("選択トピックのHTML編集"), "#textEditArea", "\uD83D\uDE00 <span class=\"x\">赤</span>章");
		click(window("選択トピックのHTML編集"), "OK");
		// The plain space after the emoji is expected as U+3000, while the space inside the span
		// tag still separates its class attribute.
		waitUntil(() -> topics(ctrl).contains("1:\uD83D\uDE00\u3000赤章"));
		assertEquals("x", call(() -> ((org.w3c.dom.Element) ctrl.getBlockManager().selectedBlock.getSolBody().element.getElementsByTagName("SPAN").item(0)).getAttribute("class")));
	}

	@Test
	void aboutAndAboutFile() {
		menu(ctrl, "Sol5について");
		Stage about = window("Sol5について");
		assertEquals("Sol5 (v1.3.0)", text(about, "#solVersion"));
		click(about, "OK");
		menu(ctrl, "このファイルについて");
		Stage info = window("書類の情報");
		String text = text(info, "#textArea");
		// The folder path ends with the platform's file separator.
		assertEquals("ファイル名: doc.sl5\nフォルダ・パス: " + dir + System.getProperty("file.separator"), text);
		click(info, "OK");
	}

	@Test
	void commandErrorShowsReport() {
		// TestCmd's failure is expected to open a report that names the command class and its
		// message; コピー puts that exact report on the clipboard.
		later(() -> new TestCmd(ctrl).execute());
		Stage dlg = window("#errorTextArea");
		String report = text(dlg, "#errorTextArea");
		assertTrue(report.contains("コマンドエラー通知（sol.command.internal.TestCmd）") && report.contains("this is a test exception."), report);
		click(dlg, "コピー");
		waitUntil(() -> report.equals(clipboardText()));
		click(dlg, "OK");
		// After the report, a second alert says the failed operation was cancelled.
		assertTrue(answer(ButtonType.OK).startsWith("エラーが起こった処理はキャンセルしました。"));
	}

	@Test
	void openMarkdownAsksItsType() throws Exception {
		Path md = dir.resolve("memo.md");
		Files.writeString(md, "# 見出し\n\n本文の段落。\n\n- 項目\n");
		SolController blank = start();
		OpenFileByPathCmd cmd = new OpenFileByPathCmd(blank);
		// The path field is set directly before execute, so no file chooser takes part.
		cmd.path = md.toString();
		later(() -> cmd.execute());
		Stage dlg = window("入力する Markdown スタイルの指定");
		type(dlg, "#spaceCountForTabFld", "2");
		click(dlg, "OK");
		waitUntil(() -> topics(blank).size() > 1);
		assertEquals("2", App.config.get("space-count-for-tab"));
		// The '#' heading becomes the root, and both the paragraph and the list item land at level
		// 1.
		assertEquals(List.of("0:見出し", "1:本文の段落。", "1:項目"), topics(blank));
		close(blank);
	}
}
