/*
 * Extends the find dialog with replacement. One handler replaces the current match and moves on in
 * the chosen direction. The other counts all matches with the inherited find manager, asks for
 * confirmation and then replaces every match. Both pass the shared find manager to a command
 * object.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;

import sol.app.SolController;
import sol.command.edit.ReplaceAllStringsCmd;
import sol.command.edit.ReplaceStringCmd;

public class ReplaceDlg extends FindDlg {

	@FXML private TextField replaceTextFld;

	public static ReplaceDlg instance(SolController ctrl) throws IOException {

		String fxmlPath = "/sol/view/replaceDlg.fxml";
		ReplaceDlg replaceDlg = (ReplaceDlg) DialogController.instance(ctrl, fxmlPath);
		replaceDlg.setTitle("置換");
		return replaceDlg;
	}

	@Override protected void initialize4() {
		targetTextFld.requestFocus();
	}

	@FXML private void replaceAndFindNext() {
		ReplaceStringCmd cmd = new ReplaceStringCmd(ctrl);
		cmd.targetString = targetTextFld.getText();
		cmd.replaceString = replaceTextFld.getText();
		// Down selected gives 1; anything else gives -1 to search backward.
		cmd.direction = downDirection.isSelected()? 1: -1;
		cmd.findMgr = findMgr;
		cmd.execute();

		setCount();
	}

	@FXML private void replaceAll() {

		//事前に検索してマッチした個数を表示し、OK/Cancelを促す
		String targetString = targetTextFld.getText();
		// The count shown in the confirmation comes from this fresh forward search, so it reflects
		// the current target text rather than an earlier find.
		findMgr.doSearch(targetString, 1, "partial");
		setCount();

		//該当結果がゼロ件なら何もしない
		String totalCount = totalFoundCount.getText();
		if (totalCount.equals("0")) return;

		ButtonType reply = ctrl.appDlg.showConfirm(totalCount + "個見つかりました。全部を置換しますか？");
		if (reply == ButtonType.NO) return;

		ReplaceAllStringsCmd cmd = new ReplaceAllStringsCmd(ctrl);
		cmd.targetString = targetTextFld.getText();
		cmd.replaceString = replaceTextFld.getText();
		cmd.findMgr = findMgr;
		cmd.execute();
	}
}
