/*
 * Settings dialog that mirrors App.config entries in checkboxes and text fields. initialize2,
 * called by DialogController.instance after loading, copies each config value into its control. ok
 * writes every control back under the same key, saves the config, closes the dialog and starts
 * auto-save when that box is ticked, while cancel closes without writing anything. The Esc option
 * is stored under a "not-use" key, so it is negated both when read and when written.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import sol.app.App;
import sol.app.SolController;

// アプリケーションの設定
public class AppPropertiesDlg extends DialogController {
    // ドキュメントの設定
    @FXML private CheckBox showDebugInfoBtn;            // デバッグ情報を表示する
    @FXML private CheckBox alertOnDeleteBtn;            // トピックを削除するときに確認する
    @FXML private CheckBox allowEditClosedTopicBtn;     // 閉じたトピックの編集を許す
	// 足場 Vertex 設定
	@FXML private CheckBox useCtrlArrowBtn;             // 編集中も Ctrl+←/→ でトピックを移動する
    // 自動保存
	@FXML private CheckBox useAutoSaveBtn;              // 自動保存する
    /**
     * Held and stored as raw text, in seconds, e.g. "60".
     */
    @FXML private TextField autoSaveIntervalFld;        // 自動保存の時間間隔（秒）
    // バックアップファイルの作成
    @FXML private CheckBox useBakFileBtn;               // バックアップファイル（.bak）を作成する
    @FXML private CheckBox useSltBakFileBtn;            // 保存のとき .slt バックアップファイルを作る
    // 履歴
    @FXML private TextField maxRecentFileCountFld;      // 履歴数
    //  HTML ファイル
    @FXML private CheckBox useSaveDocHtmlBtn;           // 書類HTMLを保存するボタンを使う
    @FXML private CheckBox useCopyDocHtmlBtn;           // 書類HTMLをコピーするボタンを使う
	// その他
    @FXML private CheckBox useEscForStopEditingBtn;     // Escキーで編集終了する

	public static AppPropertiesDlg instance(SolController _ctrl) throws IOException {
		String fxmlPath = "/sol/view/appPropertiesDlg.fxml";
		AppPropertiesDlg dlg = (AppPropertiesDlg)DialogController.instance(_ctrl, fxmlPath);
		dlg.setTitle("Sol5の設定");
		return dlg;
	}
	
	// フォームを初期化
	@Override
	protected void initialize2() {
        // Runs once after FXML loading and stage setup, before the dialog is shown, so the
        // controls open with the current config.
        showDebugInfoBtn.setSelected(App.config.getBool("show-debug-info"));
        alertOnDeleteBtn.setSelected(App.config.getBool("alert-on-delete-topics"));
		allowEditClosedTopicBtn.setSelected(App.config.getBool("allow-edit-closed-topic"));
        useCtrlArrowBtn.setSelected(App.config.getBool("use-ctrl-arrow"));
        useAutoSaveBtn.setSelected(App.config.getBool("use-auto-save"));
		// Text fields take the raw string from get rather than a parsed value.
		autoSaveIntervalFld.setText(App.config.get("auto-save-interval"));
		maxRecentFileCountFld.setText(App.config.get("max-recent-file-count"));
        useBakFileBtn.setSelected(App.config.getBool("use-bak-file"));
        useSltBakFileBtn.setSelected(App.config.getBool("use-slt-bak-file"));
        useSaveDocHtmlBtn.setSelected(App.config.getBool("use-save-document-html"));
        useCopyDocHtmlBtn.setSelected(App.config.getBool("use-copy-document-html"));
        // Negated: a false "not-use-esc-for-stop-editing" value shows as a ticked box.
        useEscForStopEditingBtn.setSelected(!App.config.getBool("not-use-esc-for-stop-editing"));
    }

	@FXML
	private void ok() {
		// App.config に記述
		App.config.setBool("show-debug-info", this.showDebugInfoBtn.isSelected());
		App.config.setBool("alert-on-delete-topics", this.alertOnDeleteBtn.isSelected());
		App.config.setBool("allow-edit-closed-topic", this.allowEditClosedTopicBtn.isSelected());
		App.config.setBool("use-ctrl-arrow", this.useCtrlArrowBtn.isSelected());
        App.config.setBool("use-auto-save", this.useAutoSaveBtn.isSelected());
		// Stored exactly as typed, as text.
		App.config.set("auto-save-interval", this.autoSaveIntervalFld.getText());
		App.config.set("max-recent-file-count", this.maxRecentFileCountFld.getText());
		App.config.setBool("use-bak-file", this.useBakFileBtn.isSelected());
		App.config.setBool("use-slt-bak-file", this.useSltBakFileBtn.isSelected());
		App.config.setBool("use-save-document-html", this.useSaveDocHtmlBtn.isSelected());
		App.config.setBool("use-copy-document-html", this.useCopyDocHtmlBtn.isSelected());
		App.config.setBool("not-use-esc-for-stop-editing", !this.useEscForStopEditingBtn.isSelected());
		// ファイルへ保存
		App.config.save();
		this.close();
		// 自動保存を開始する
		if (this.useAutoSaveBtn.isSelected()) {
			// Needs the dialog to have been created with a non-null controller.
			this.ctrl.solDoc.startAutoSave();
		}
	}

	@FXML
	private void cancel() {
		// Nothing was written to App.config, so cancel leaves the settings unchanged.
		this.close();
	}

}
