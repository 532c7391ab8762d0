/*
 * Checks the link commands: short and full-path links to a topic, links to this document and its
 * folder, and links to an outside file or folder picked in a chooser. It also checks how links in
 * topic bodies are recognised and followed. Each test writes an eight-topic document and opens it
 * at 第一章. Every copy command shows an alert, and the alert is answered before the clipboard is
 * read.
 */
package sol.command.link;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static sol.app.TestApp.*;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sol.app.SolController;

class LinkTest {
	@TempDir
	Path dir;
	SolController ctrl;
	String path;

	@BeforeEach
	void open() throws Exception {
		// The last three bodies test where link detection ends: a plain URL, a URL ending in a
		// percent sign, and a quoted path holding an apostrophe.
		path = writeSl5(dir.resolve("doc.sl5"), "0:文書", "1:第一章", "2:<b>太字</b>の本文", "1:参照は ..#第二章 へ", "1:第二章", "1:https://sol.example/",
				"1:https://sol.example/100%", "1:\"C:/It's/memo.txt\"");
		ctrl = start("-topic", "第一章", path);
	}

	@AfterEach
	void closeWindow() {
		close(ctrl);
	}


	// メニューを選び、短く表示されるアラートが消えた後のクリップボード
	private String copyLink(String menuText) {
		menu(ctrl, menuText);
		answer(ButtonType.OK);
		return clipboardText();
	}

	@Test
	void copyTopicShortAndFullLinks() {
		// Button 2, the secondary button in DOM terms, opens the tag's context menu.
		mouse(ctrl, tag(ctrl, "第一章"), "mousedown", 2);
		contextMenu(ctrl.docApp.view.contextMenuOnTag, "トピックへのリンクをコピー");
		answer(ButtonType.OK);
		// The short link is .. followed by # and the topic text; the full form puts the document
		// path in place of the dots.
		assertEquals("..#第一章", clipboardText());
		assertEquals(path + "#第一章", copyLink("トピックへのリンクをフルパスでコピー"));
	}

	@Test
	void topicLinkOfFormattedTopicOffersSimpleText() {
		mouse(ctrl, tag(ctrl, "太字の本文"), "mousedown", 0);
		menu(ctrl, "トピックへのリンクをコピー");
		// The body is formatted, so the command asks first; YES takes the simple text, and the
		// link drops the bold markup.
		answer(ButtonType.YES);
		answer(ButtonType.OK);
		assertEquals("..#太字の本文", clipboardText());
	}

	@Test
	void copyDocumentAndFolderLinks() {
		assertEquals(path, copyLink("この書類へのリンクをコピー"));
		// The folder link is the folder that holds the document, here the temporary folder.
		assertEquals(dir.toString(), copyLink("この書類のフォルダへのリンクをコピー"));
	}

	@Test
	void copyLinksToOtherFileAndFolder() throws Exception {
		Path other = Files.createDirectory(dir.resolve("other"));
		Path file = Files.writeString(other.resolve("memo.txt"), "memo");
		menu(ctrl, "ほかのファイルへのリンクをコピー...");
		// choose answers the chooser titled 外部ファイルの選択 with this path.
		choose("外部ファイルの選択", file.toString());
		answer(ButtonType.OK);
		assertEquals(file.toString(), clipboardText());
		menu(ctrl, "ほかのフォルダへのリンクをコピー...");
		choose("外部フォルダの選択", other.toString());
		answer(ButtonType.OK);
		assertEquals(other.toString(), clipboardText());
	}

	@Test
	void clickOnTopicTitleLinkSelectsTheTopic() {
		// The ..#第二章 in the body became an A element of class topic-title; the body is looked up
		// without the spaces that surround the reference in the source text.
		org.w3c.dom.Element link = call(() -> (org.w3c.dom.Element) body(ctrl, "参照は..#第二章へ").getElementsByTagName("A").item(0));
		assertEquals("topic-title", call(() -> link.getAttribute("class")));
		mouse(ctrl, link, "mousedown", 0);
		mouse(ctrl, link, "mouseup", 0);
		// A full mousedown and mouseup on the link moves the selection to the topic it names.
		waitUntil(() -> "第二章".equals(ctrl.getBlockManager().selectedBlock.getBodyText()));
	}

	@Test
	void urlLinkTheDesktopCannotBrowseGivesTheAlert() {
		org.w3c.dom.Element link = call(() -> (org.w3c.dom.Element) body(ctrl, "https://sol.example/").getElementsByTagName("A").item(0));
		mouse(ctrl, link, "mousedown", 0);
		// 画面のない環境ではデスクトップがブラウザを開けず、コードのアラートになる
		assertEquals("ブラウザを立ち上げられませんでした。", answer(ButtonType.OK));
		// 後ろに % だけがある URL も、引用符で囲んだ ' を含むパスもリンクになる
		assertEquals("https://sol.example/100%", call(() -> ((org.w3c.dom.Element) body(ctrl, "https://sol.example/100%")
				.getElementsByTagName("A").item(0)).getAttribute("href")));
		// The quotes around the path are not part of the href.
		assertEquals("C:/It's/memo.txt", call(() -> ((org.w3c.dom.Element) body(ctrl, "\"C:/It's/memo.txt\"")
				.getElementsByTagName("A").item(0)).getAttribute("href")));
	}
}
