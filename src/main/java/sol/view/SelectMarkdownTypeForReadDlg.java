/*
 * Edits only the spaces-per-tab setting used when reading Markdown. It shares the
 * space-count-for-tab key with the export settings dialog, so a change here also changes that
 * dialog's value. ok() rejects non-digit text and keeps the dialog open, and cancel closes without
 * saving.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;

import sol.app.App;
import sol.app.SolController;

public class SelectMarkdownTypeForReadDlg extends DialogController {

	@FXML private TextField spaceCountForTabFld;

	public static SelectMarkdownTypeForReadDlg instance(SolController ctrl) throws IOException {

		String fxmlPath = "/sol/view/selectMarkdownTypeForReadDlg.fxml";
		SelectMarkdownTypeForReadDlg dlg = (SelectMarkdownTypeForReadDlg)DialogController.instance(ctrl, fxmlPath);
		dlg.setTitle("入力する Markdown スタイルの指定");
		return dlg;
	}


	@Override protected void initialize2() {
		spaceCountForTabFld.setText(App.config.get("space-count-for-tab"));
	}

	@FXML private void ok() {

		// 数字でなければ保存せず、ダイアログに戻る
		if(!spaceCountForTabFld.getText().matches("\\d+")) {
			ctrl.appDlg.showAlert("タブのスペース数には数字を入力してください。");
			return;
		}
		boolean changed = false;
		// The text is stored as typed and saved only when it differs.
		if(!App.config.get("space-count-for-tab").equals(spaceCountForTabFld.getText())) {
			App.config.set("space-count-for-tab", spaceCountForTabFld.getText());
			changed = true;
		}
		if(changed) {
			App.config.save();
		}
		status = "ok";
		close();
	}

	@FXML private void cancel() {
		close();
	}
}
