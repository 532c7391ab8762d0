package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import sol.app.SolController;

// Sol5 のバージョン表示
public class AboutDlg extends DialogController {
	/**
	 * Injected by FXMLLoader by matching fx:id, so the labels exist only on an object returned by
	 * instance().
	 */
	@FXML private Label solVersion;			// バージョンを表示する
	@FXML private Label copyRight;			// 著作権表示

	// インスタンスを生成して返す
	public static AboutDlg instance(SolController _ctrl) throws IOException {
		String fxmlPath = "/sol/view/aboutDlg.fxml";
		// The cast holds only if the FXML names AboutDlg as its controller.
		AboutDlg aboutDlg = (AboutDlg)DialogController.instance(_ctrl, fxmlPath);
		aboutDlg.setTitle("Sol5について");
		return aboutDlg;
	}
	
	// -----------------------------------------------------------------------------------------------
    // event handler
    // -----------------------------------------------------------------------------------------------
	@FXML
	private void ok() {
		this.close();
	}
	
	@FXML
	private void showHomePage() {
		// Delegates to ctrl, so the dialog must have been created with a non-null controller.
		this.ctrl.launchBrowser("https://sol-editor.example");
	}
	// -----------------------------------------------------------------------------------------------

	public void setInfo(String version, String copyright) {
		this.solVersion.setText(version);
		this.copyRight.setText(copyright);
	}

}
