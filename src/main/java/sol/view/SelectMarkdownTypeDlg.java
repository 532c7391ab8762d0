/*
 * Edits three Markdown export settings held in App.config: minimum header level, spaces per tab
 * and paragraph use. initialize2() shows the stored values. ok() validates them, writes only the
 * keys that changed, saves the configuration once if any did, and sets status to ok. cancel closes
 * without touching status.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import sol.app.App;
import sol.app.SolController;

public class SelectMarkdownTypeDlg extends DialogController {

	@FXML private TextField minHeaderLevelFld;
	@FXML private TextField spaceCountForTabFld;
	@FXML private CheckBox useParagraph;

	public static SelectMarkdownTypeDlg instance(SolController ctrl) throws IOException {

		String fxmlPath = "/sol/view/selectMarkdownTypeDlg.fxml";
		SelectMarkdownTypeDlg dlg = (SelectMarkdownTypeDlg)DialogController.instance(ctrl, fxmlPath);
		dlg.setTitle("出力する Markdown スタイルの指定");
		return dlg;
	}


	@Override protected void initialize2() {
		minHeaderLevelFld.setText(App.config.get("min-level-for-markdown-header"));
		useParagraph.setSelected(App.config.getBool("use-paragraph"));
		spaceCountForTabFld.setText(App.config.get("space-count-for-tab"));
	}

	@FXML private void ok() {
		// 数字でなければ保存せず、ダイアログに戻る
		if(!minHeaderLevelFld.getText().matches("\\d+") || !spaceCountForTabFld.getText().matches("\\d+")) {
			ctrl.appDlg.showAlert("見出しレベルとタブのスペース数には数字を入力してください。");
			return;
		}

		// Collects changes so App.config.save() runs once, and not at all when nothing differs.
		boolean changed = false;
		if(App.config.getBool("use-paragraph") != useParagraph.isSelected()) {
			App.config.setBool("use-paragraph", useParagraph.isSelected());
			changed = true;
		}

		if(!App.config.get("min-level-for-markdown-header").equals(minHeaderLevelFld.getText())) {
			App.config.set("min-level-for-markdown-header", minHeaderLevelFld.getText());
			changed = true;
		}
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
