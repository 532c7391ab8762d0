/*
 * Edits the style-sheet settings of one CSS task, looked up by key through CssProvider: built-in
 * or external sheet, which built-in sheet, and the external file path. initialize3() loads the
 * current values from the task, and the controls can then be edited freely. Only ok() writes back,
 * and it writes each setting only when it differs. Changes are reported to the owner dialog
 * through notice(), and an optional checkbox also saves the task's settings to the application
 * configuration.
 */
package sol.view;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.stage.FileChooser;

import sol.app.App;
import sol.app.SolController;
import sol.config.CssInfo;
import sol.config.CssProvider;
import sol.config.CssTask;

///////////////////////////////////////////////////////////////////////////////
//CSSファイルの指定
//　出力先(アプリの指定 or 外部ファイルの指定)
//  外部ファイルの指定(ファイル名、フォルダ、参照、開く)
//　アプリの指定(プルダウン選択、内容の確認)
///////////////////////////////////////////////////////////////////////////////



@SuppressWarnings("restriction")
public class SelectCssDlg extends DialogController {

	/**
	 * Source and target of every read and write here; instance() sets it from the task key.
	 */
	private CssTask cssTask;
	/**
	 * Dialog that receives the change notice when ok() alters a setting.
	 */
	private DialogController ownerDlg;

	@FXML private Label dlgTitle;

	@FXML private ToggleGroup styleSheetGroup;
	@FXML private RadioButton useBuiltInStyleSheetBtn;
	@FXML private RadioButton useExternalStyleSheetBtn;

	@FXML private ChoiceBox<String> builtInStyleSheetChoiceBox;

	@FXML private TextArea externalCssPathArea;
	@FXML private CheckBox applyAsSolDefaultCheckBox;

	public static SelectCssDlg instance(SolController _ctrl, DialogController _ownerDlg, String taskKey) throws IOException {
		String fxmlPath = "/sol/view/selectCssDlg.fxml";

		SelectCssDlg selectCssDlg = (SelectCssDlg)DialogController.instance(_ctrl, fxmlPath);
		selectCssDlg.ownerDlg = _ownerDlg;
		selectCssDlg.cssTask = CssProvider.getCssTask(taskKey);
		selectCssDlg.setTitle(selectCssDlg.cssTask.title + " - CSSファイルの指定");
		return selectCssDlg;
	}


	@Override protected void initialize3() {

		// These user-data keys are what ok() compares against to decide between built-in and
		// external.
		useBuiltInStyleSheetBtn.setUserData("built-in");
		useExternalStyleSheetBtn.setUserData("external");
		if(cssTask.isUseBuiltIn(ctrl)) {
			useBuiltInStyleSheetBtn.setSelected(true);
		}else{
			useExternalStyleSheetBtn.setSelected(true);
		}

		//内蔵スタイルの選択肢
		ArrayList<String> sheetNames = cssTask.getBuiltInCssTitles();
		builtInStyleSheetChoiceBox.setItems(FXCollections.observableArrayList(sheetNames));

		//選択済みの内蔵スタイル
		CssInfo selectedBuiltInCssInfo = cssTask.getSelectedBuiltInCssInfo(ctrl);
		builtInStyleSheetChoiceBox.setValue(selectedBuiltInCssInfo.title);

		//外部スタイルのパス
		String externalPath = cssTask.getExternalCssInfo(ctrl).path;
		externalCssPathArea.setText(externalPath);

		//初期状態ではSOLデフォルトの変更は見送り
		applyAsSolDefaultCheckBox.setSelected(false);
		dlgTitle.setText(cssTask.title + " - CSSファイルの指定");
	}

	@FXML private void getExternalStyleSheetPath() {
		FileChooser fc = new FileChooser();
		fc.setTitle(cssTask.title + " - 外部CSSファイルの指定");

		// The chooser opens in the folder of the saved external path, not of the text currently in
		// the area. With no saved path it falls back to the document's candidate folder, and with
		// neither the chooser's default folder is kept.
		File lastFolder;
		String importFilePath = cssTask.getExternalCssInfo(ctrl).path;
		if(!importFilePath.isBlank()) {
			File file = new File(importFilePath);
			lastFolder = file.getParentFile();
		}else{
			lastFolder = ctrl.solDoc.getCandidateFolder();
		}
		if(lastFolder != null) {
			fc.setInitialDirectory(lastFolder);
		}

		fc.getExtensionFilters().addAll(
			new FileChooser.ExtensionFilter("スタイルシート", "*.css")
		);
		File file = fc.showOpenDialog(stage);
		if (file != null) {

			String path = file.getPath();
			String oldPath = externalCssPathArea.getText();
			// Picking the same file again leaves the area untouched; the path is only committed in
			// ok().
			if(path.equals(oldPath)) return;
			externalCssPathArea.setText(path);
		}
	}

	/**
	 * Picking a built-in sheet implies using built-in sheets, so the radio follows the choice box.
	 */
	@FXML private void onChangeSelectedBuiltIn() {
		useBuiltInStyleSheetBtn.setSelected(true);
	}

	@FXML private void exportCss() {
		cssTask.exportCurrentCss(ctrl, stage);
	}
	@FXML private void cancel() { close(); }

	@FXML private void ok() {

		//ラジオボタンで指定した使用スタイルを保存
		boolean dirty = false;
		boolean oldUseBuiltInStyleSheet = cssTask.isUseBuiltIn(ctrl);
		String selectedRadioName = (String)styleSheetGroup.getSelectedToggle().getUserData();
		boolean newUseBuiltInStyleSheet = selectedRadioName.equals("built-in");
		if(oldUseBuiltInStyleSheet != newUseBuiltInStyleSheet) {
			cssTask.setUseBuiltIn(ctrl, newUseBuiltInStyleSheet);
			dirty = true;
		}

		//チョイスボックスで指定した組み込みCSSを保存
		String oldKey = cssTask.getSelectedBuiltInCssInfo(ctrl).key;
		String selectedTitle = builtInStyleSheetChoiceBox.getValue();
		String newKey = cssTask.getBuiltInCssInfoByTitle(selectedTitle).key;
		if(!oldKey.equals(newKey)) {
			cssTask.setSelectedBuiltInCssByKey(ctrl, newKey);
			dirty = true;
		}

		//エリアに入力した外部CSSファイルのパスを保存
		String oldPath = cssTask.getExternalCssInfo(ctrl).path;
		String newPath = externalCssPathArea.getText();
		if(!oldPath.equals(newPath)) {
			cssTask.setExternalCssPath(ctrl, newPath);
			dirty = true;
		}


		//SOLのデフォルトにする場合はアプリ設定へ保存
		if(applyAsSolDefaultCheckBox.isSelected()) {
			cssTask.resetAppConfig(ctrl);
			App.config.save();
		}

		if(dirty) {
			ctrl.appDlg.showAlert("変更結果の一部は書類の再読み込み後に有効になります。");
			ownerDlg.notice("Selection-is-changed");
		}
		close();
	}

}
