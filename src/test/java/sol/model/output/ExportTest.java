/*
 * Drives each export format through the running app. @BeforeEach starts it on a seven-topic
 * document with 第一章 selected. openExportDlg picks a format from the selection list and returns
 * that format's dialog; export then sets radio buttons, presses OK, fills the file chooser when a
 * path is given and dismisses the result alert. Each test reads the written file or the clipboard
 * and checks order, numbering, scope (all topics or the selected family) and the structure
 * particular to the format. Dialogs are looked up by title or, for some, by a selector such as
 * #dlgTitleLabel.
 */
package sol.model.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static sol.app.TestApp.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.parsers.DocumentBuilderFactory;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

import sol.app.App;
import sol.app.SolController;

class ExportTest {
	@TempDir
	Path dir;
	SolController ctrl;

	@BeforeEach
	void open() throws Exception {
		// Entries are level:text, as topics() reports them; with 第一章 selected, its family is 節,
		// 本文です。 and 図です。, without 第二章.
		ctrl = start("-topic", "第一章", writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:節", "3:本文です。",
				"3:図です。<img data-img-id=\"image-0\">", "1:第二章", "2:終わりです。"));
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}

	// エキスポート形式を選んで、その形式のダイアログを開く
	private Stage openExportDlg(int formatNo, String titleOrSelector) {
		menu(ctrl, "エキスポート...");
		Stage select = window("エキスポート形式の選択");
		// As the tests use it, row 0 is word-processor HTML, 1 web HTML, 2 outline HTML, 3 simple
		// text, 4 OPML and 5 Markdown.
		run(() -> ((ListView<?>) node(select, "#listView")).getSelectionModel().select(formatNo));
		click(select, "OK");
		return window(titleOrSelector);
	}

	// ラジオボタンを選んで OK を押す。out があればファイル選択ダイアログに入力する。結果のアラートの文を返す
	private String export(Stage dlg, Path out, String chooserTitle, String... radioIds) throws Exception {
		run(() -> {
			for (String id : radioIds) {((RadioButton) node(dlg, id)).setSelected(true);}
		});
		click(dlg, "OK");
		// A null out means a clipboard export, where no chooser opens and chooserTitle goes
		// unused.
		if (out != null) {choose(chooserTitle, out.toString());}
		// The helper always expects one result alert and returns its text, which tests check for
		// the saved path.
		return answer(ButtonType.OK);
	}


	@Test
	void wordProHtmlForMsWordToFileSavesImages() throws Exception {
		Path out = dir.resolve("out.html");
		String alert = export(openExportDlg(0, "ワープロ向けHTMLのエキスポート"), out, "HTMLファイルの保存",
				"#showItemNumBtn", "#allTopicsBtn", "#toFileBtn", "#isForMsWordBtn");
		assertTrue(alert.contains(out.toString()), alert);
		String html = Files.readString(out);
		assertTrue(html.indexOf("１．第一章") < html.indexOf("本文です。") && html.indexOf("本文です。") < html.indexOf("２．第二章"), html);
		// MS Word 向けはクラスをひとつずつ入れ子にし、画像は .image フォルダに書き出す
		assertFalse(html.contains("class=\"textTopic L"), html);
		// Image image-0 is expected as image1.png in out.image, a folder named after the output
		// file, with a relative src.
		assertTrue(html.contains("src=\"out.image/image1.png\""), html);
		assertTrue(Files.size(dir.resolve("out.image").resolve("image1.png")) > 0);
	}

	@Test
	void wordProHtmlToClipboardWithChangedStyleSheet() throws Exception {
		Stage dlg = openExportDlg(0, "ワープロ向けHTMLのエキスポート");
		click(dlg, "変更...");
		Stage cssDlg = window("ワープロ向けHTML - CSSファイルの指定");
		run(() -> ((ChoiceBox<String>) node(cssDlg, "#builtInStyleSheetChoiceBox")).setValue("書式なしHTML"));
		click(cssDlg, "OK");
		// Choosing a built-in sheet brings up one more alert, dismissed here before the label is
		// read.
		answer(ButtonType.OK);
		assertEquals("内蔵：書式なしHTML (simple-html.css)", call(() -> ((Label) node(dlg, "#appliedCssLabel")).getText()));
		// These are the opposite option of each group: no numbers, family scope, clipboard, and
		// not for the word processor.
		export(dlg, null, null, "#notShowItemNumBtn", "#topicFamilyBtn", "#toClipboardBtn", "#notForMsWordBtn");
		String html = clipboardText();
		assertTrue(html.contains("書式なしHTML") && html.contains("本文です。") && html.toLowerCase().contains("<img"), html);
		// Family scope drops 第二章, and with numbering off no '１．' appears.
		assertFalse(html.contains("第二章") || html.contains("１．"), html);
	}

	@Test
	void webHtmlToClipboard() throws Exception {
		// This dialog is found by its #dlgTitleLabel node rather than by a title.
		export(openExportDlg(1, "#dlgTitleLabel"), null, null, "#showItemNumBtn", "#allTopicsBtn", "#toClipboardBtn");
		String html = clipboardText();
		assertTrue(html.contains("div#solDocumentForOutput h2"), html);
		assertTrue(html.indexOf("１．第一章") < html.indexOf("図です。") && html.indexOf("図です。") < html.indexOf("２．第二章"), html);
		// 外部のスタイルシートの、行頭にある { だけの行はそのまま
		Path css = Files.writeString(dir.resolve("my.css"), "h2,\np\n{\n\tcolor: red;\n}\n");
		Stage dlg = openExportDlg(1, "#dlgTitleLabel");
		click(dlg, "変更...");
		Stage cssDlg = window("#externalCssPathArea");
		run(() -> ((RadioButton) node(cssDlg, "#useExternalStyleSheetBtn")).setSelected(true));
		type(cssDlg, "#externalCssPathArea", css.toString());
		click(cssDlg, "OK");
		answer(ButtonType.OK);
		export(dlg, null, null, "#allTopicsBtn", "#toClipboardBtn");
		assertTrue(clipboardText().contains("div#solDocumentForOutput h2 ,\np\n {\n\tcolor: red;"), clipboardText());
	}

	@Test
	void outlineHtmlToFileHasScriptAndNesting() throws Exception {
		Path out = dir.resolve("outline.html");
		export(openExportDlg(2, "#dlgTitleLabel"), out, "HTMLファイルの保存", "#notShowItemNumBtn", "#allTopicsBtn", "#toFileBtn");
		String html = Files.readString(out);
		assertTrue(html.contains("<script>") && html.contains("closeAllBtn") && html.contains("classList.toggle(\"closed\")"), html);
		// 子のあるトピックだけが開閉の記号を持つ
		org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(html);
		assertEquals(3, page.select("div.solTag").size(), html);
		// 本文です。 sits at level 3, so it is expected inside four nested div.solBlock, one per level
		// counted from 0.
		assertEquals("本文です。", page.select("div.solBlock div.solBlock div.solBlock div.solBlock .textTopic").first().text());
	}

	@Test
	void outlineHtmlOfFamilyTypesTheSelectedTopic() throws Exception {
		// 「節」は1行でレベル2：family の先頭として見出しになり、子は本文になる
		close(ctrl);
		ctrl = start("-topic", "節", dir.resolve("doc.sl5").toString());
		export(openExportDlg(2, "#dlgTitleLabel"), null, null, "#notShowItemNumBtn", "#topicFamilyBtn", "#toClipboardBtn");
		org.jsoup.nodes.Document page = org.jsoup.Jsoup.parse(clipboardText());
		assertEquals("節", page.select(".titleTopic").text());
		assertEquals(2, page.select(".textTopic").size());
	}

	@Test
	void simpleTextToFileWithNumbers() throws Exception {
		Path out = dir.resolve("out.txt");
		// With all topics in scope, the root 文書 must come first.
		export(openExportDlg(3, "単純テキストのエキスポート"), out, "単純テキスト ファイルの保存", "#showItemNumBtn", "#allTopicsBtn", "#toFileBtn");
		String text = Files.readString(out);
		assertTrue(text.startsWith("文書") && text.indexOf("１．第一章") < text.indexOf("本文です。")
				&& text.indexOf("本文です。") < text.indexOf("２．第二章"), text);
	}

	@Test
	void simpleTextOfFamilyWithoutNumbers() throws Exception {
		export(openExportDlg(3, "単純テキストのエキスポート"), null, null, "#notShowItemNumBtn", "#topicFamilyBtn", "#toClipboardBtn");
		String text = clipboardText();
		assertTrue(text.startsWith("第一章") && text.contains("本文です。"), text);
		assertFalse(text.contains("第二章") || text.contains("１．"), text);
	}

	@Test
	void opmlOfFamilyIsWellFormed() throws Exception {
		export(openExportDlg(4, "OPMLテキストのエキスポート"), null, null, "#notShowItemNumBtn", "#topicFamilyBtn", "#toClipboardBtn");
		String opml = clipboardText();
		// Parsing as XML makes malformed OPML fail the test; getElementsByTagName counts all
		// descendants, here 節, 本文です。 and 図です。.
		Element body = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(opml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("body").item(0);
		Element first = (Element) body.getElementsByTagName("outline").item(0);
		assertEquals("第一章", first.getAttribute("text"));
		assertEquals(3, first.getElementsByTagName("outline").getLength(), opml);
	}

	@Test
	void opmlOfAllToFile() throws Exception {
		Path out = dir.resolve("out.opml");
		export(openExportDlg(4, "OPMLテキストのエキスポート"), out, "OPMLテキスト ファイルの保存", "#notShowItemNumBtn", "#allTopicsBtn", "#toFileBtn");
		Element root = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(out.toFile())
				.getElementsByTagName("outline").item(0);
		assertEquals("文書", root.getAttribute("text"));
		// The six descendants are 第一章, 節, 本文です。, 図です。, 第二章 and 終わりです。.
		assertEquals(6, root.getElementsByTagName("outline").getLength());
	}

	@Test
	void markdownToClipboard() throws Exception {
		Stage dlg = openExportDlg(5, "#minHeaderLevelFld");
		// 数字でない値は保存せず、ダイアログに戻る
		type(dlg, "#spaceCountForTabFld", "");
		click(dlg, "OK");
		assertEquals("見出しレベルとタブのスペース数には数字を入力してください。", answer(ButtonType.OK));
		// The rejected empty entry must leave the stored tab width at 4.
		assertEquals("4", call(() -> App.config.get("space-count-for-tab")));
		type(dlg, "#spaceCountForTabFld", "4");
		export(dlg, null, null, "#notShowItemNumBtn", "#allTopicsBtn", "#toClipboardBtn");
		String text = clipboardText();
		assertTrue(text.indexOf("第一章") < text.indexOf("本文です。") && text.indexOf("本文です。") < text.indexOf("第二章"), text);
		assertTrue(text.contains("# "), text);
	}
}
