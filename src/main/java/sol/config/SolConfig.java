/*
 * Application-wide configuration loaded from and saved to a UTF-8 properties file. initialize must
 * run first. It fills the fixed control variables and default properties, registers the CSS tasks
 * with their defaults, picks a writable folder (a conf folder beside the jar, or else the app-data
 * folder), and then reads the file. Loaded values overlay the defaults, and forceToChange then
 * reasserts selected ones. Folder and file I/O failures are shown as alerts and end the
 * application through Platform.exit.
 */
package sol.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import javafx.application.Platform;

import sol.app.App;
import sol.utility.FileUtil;

public class SolConfig extends Config {

	/**
	 * Chosen in initialize, and every file path built in this class starts from it.
	 */
	private String folderPathStr;		
	
	private final String downloadPageUrl = "https://download.example/public/v5/517/";
	private final String checkVersionUrl = "https://version.example/app-version/";
	private final String solEmail = "support@mail.example";
	
	// ここに指定しているのはメインのアプリの設定ファイル
	private final String fileName = "sol5_desktop.conf";
	// 最近使ったファイルのリスト
	private final String recentListFileName = "sol5_recent.conf";
	
	public void initialize() {
		// 変数やデフォルト値のセット
		this.setControlVariables();
		this.setDefaultProperties();
		
		// フォルダパスの決定
		String spr = System.getProperty("file.separator");
		folderPathStr = App.getJarFolderPath() +
					spr + "conf";
		if (!FileUtil.isWritable(folderPathStr)) {
			// app 直下のconf に書き込み権限がなければアプリデータフォルダに切り替える
			folderPathStr = App.getAppDataFolderPath();
		}
		
		// ファイルパスが決定できたので、設定の読み込み
		this.readConfigOptions();
	}
	
	public String getSolEmail() { return solEmail; }
	public String getDownloadPageUrl() { return downloadPageUrl; }
	/**
	 * A system property named sol.check-version-url, when set, replaces the built-in address.
	 */
	public String getCheckVersionUrl() { return System.getProperty("sol.check-version-url", checkVersionUrl); }
	
	public String getRecentFilePath() {
		String spr = System.getProperty("file.separator");
		return folderPathStr + spr + recentListFileName;
	}
	
	private void setControlVariables() {
		// save writes only properties, so these values are never stored, but a same-named key in
		// the conf file shadows them because get checks properties first.
		controlVariables = new Properties();
		controlVariables.setProperty("delay-for-copy-a", "300");
		controlVariables.setProperty("delay-for-paste", "0");
		controlVariables.setProperty("delay-for-paste2", "0");
		controlVariables.setProperty("delay-for-paste3", "300");
		controlVariables.setProperty("delay-for-paste4", "300");
		controlVariables.setProperty("max-chars-for-one-topic", "2000");
		controlVariables.setProperty("max-chars-for-one-line-a", "60");
		controlVariables.setProperty("max-file-name-length", "20");
		controlVariables.setProperty("max-line-count-for-mincho-title", "3");
		controlVariables.setProperty("line-size-in-print", "76");		
		controlVariables.setProperty("display-time-of-copy-link-alert", "800");
		controlVariables.setProperty("use-clear-all", "false");
	}
	
	private void setDefaultProperties() {
		properties = new Properties();
		properties.setProperty("use-ctrl-arrow", "true");
		properties.setProperty("not-use-esc-for-stop-editing", "true");
		// 自動保存
		properties.setProperty("use-auto-save", "false");
		properties.setProperty("auto-save-interval", "10");
		properties.setProperty("use-bak-file", "false");
		properties.setProperty("use-slt-bak-file", "false");
		properties.setProperty("use-save-document-html", "false");
		properties.setProperty("use-copy-document-html", "false");
		properties.setProperty("max-recent-file-count", "10");		
		properties.setProperty("allow-edit-closed-topic", "false");
		properties.setProperty("alert-on-delete-topics", "false");
		properties.setProperty("show-debug-info", "false");	
		
		properties.setProperty("min-level-for-markdown-header", "2");
		properties.setProperty("use-paragraph", "true");
		properties.setProperty("space-count-for-tab", "4");
		
		properties.setProperty("use-multi-doc-app-a", "true");
		
		properties.setProperty("use-linked-image", "true");
		
		properties.setProperty("default-zoom-level", "100");
		properties.setProperty("keep-zoom-level", "false");
		
		// CSS情報の初期化
		CssProvider.initCssInfo();
		// Must come after the new Properties above, because the CSS defaults are written straight
		// into this table.
		CssProvider.setDefaultCssInfoToSolConfig(this);
		
		properties.setProperty("max-image-size", "512");
		
		properties.setProperty("scene-size", "640,730"); // サイズのみ保持
	}
	private void forceToChange() {
		// バージョンアップ次期の新設定の強制適用
		properties.setProperty("use-linked-image", "true");
	}
	
	///// オプション設定
	
	private void readConfigOptions() {
		// フォルダ
		Path folder = Paths.get(folderPathStr);
		if (!Files.exists(folder)) {
			// フォルダがなければ作成
			try {
				Files.createDirectory(folder);
			} catch (IOException e) {
				App.appDlg.showAlert("設定フォルダの作成に失敗しました。");
				Platform.exit();
			}
			// Nothing is saved here, so the defaults reach disk only at the next save call.
			return; // ファイルは存在しないにちがいない
		} // end of folder
		
		// ファイル
		String spr = System.getProperty("file.separator");
		String confPathStr = folderPathStr + spr + fileName;
		if (!Files.exists(Paths.get(confPathStr))) {
			// ファイルがなければ保存（デフォルト値の保存）
			this.save();
			return;
		} // end of confFile
		// 設定ファイルがあれば、デフォルトのプロパティと上書きする。
		// つまり conf ファイルがなくてもデフォルトのプロパティは適用されている。
		try {
			Properties loadedProperties = new Properties();
			try (BufferedReader reader = Files.newBufferedReader(Paths.get(confPathStr), StandardCharsets.UTF_8)) {
				loadedProperties.load(reader);
			}
			// putAll overlays file values onto the defaults, so keys missing from the file keep
			// them; for example, an older file without max-image-size still reads 512.
			properties.putAll(loadedProperties);
			// Runs after the overlay, so its values win over whatever the file holds.
			forceToChange();
		} catch (IOException e) {
			App.appDlg.showAlert("設定ファイルの読み込みに失敗しました。");
			Platform.exit();
		}
	}
	
	public void save() {
		// プロパティが空なら、何の操作も行わない
		if (properties.isEmpty()) { return; }
		
		String spr = System.getProperty("file.separator");
		String confPathStr = folderPathStr + spr + fileName;
		try {
			// The whole property set is rewritten in UTF-8, and the file is closed afterwards.
			try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(confPathStr), StandardCharsets.UTF_8)) {
				// Writing through a Writer keeps non-ASCII text as plain UTF-8 characters instead
				// of escapes, after a comment line and a date line.
				properties.store(writer, "");
			}
		} catch (IOException e) {
			App.appDlg.showAlert("設定ファイルの書き込みに失敗しました。");
			Platform.exit();
		}
	}
	
	public void saveSceneSize(String sizeStr) {
		// Holds only the size, as "width,height" such as "640,730", and is written to disk
		// immediately.
		properties.setProperty("scene-size", sizeStr);
		this.save();
	}
	
} // end of class SolConfig
