/*
 * Shows a notice about a newer version: instance() loads the dialog layout and stores the version
 * text and download URL, initialize3() copies them into the text area and link, and either button
 * closes the dialog.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;

import sol.app.SolController;

public class NoticeNewVersionDlg extends DialogController {

	@FXML private TextArea messageTextArea;
	@FXML private Hyperlink downloadPage;

	public String message;
	public String versionText;
	public String downloadPageUrl;

	public static NoticeNewVersionDlg instance(SolController ctrl, String _versionText, String _downloadPageUrl) throws IOException {

		String fxmlPath = "/sol/view/noticeNewVersionDlg.fxml";
		NoticeNewVersionDlg dlg = (NoticeNewVersionDlg)DialogController.instance(ctrl, fxmlPath);
		dlg.versionText = _versionText;
		dlg.downloadPageUrl = _downloadPageUrl;
		dlg.setTitle("新バージョン情報");
		return dlg;
	}

	@Override protected void initialize3() {
		messageTextArea.setText(versionText);
		downloadPage.setText(downloadPageUrl);
	}

	@FXML private void ok() {
		close();
	}

	/**
	 * Hands the URL to the controller first and then closes, so one click both opens the page and
	 * dismisses the notice.
	 */
	@FXML private void openDownloadPage() {
		ctrl.launchBrowser(downloadPageUrl);
		close();
	}

}
