/*
 * Lets the user pick a copy format and a copy range with two radio groups whose user data carry
 * string keys. The chosen keys live in static fields, so the next opening restores them, and the
 * getters return them. execCopy sets status to ok and cancel sets it to cancel.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;

import sol.app.SolController;

public class SelectCopyFormatDlg extends DialogController {


	/**
	 * Static so the selection survives across dialog instances; each default must equal one of the
	 * user-data keys below or that group starts with nothing selected.
	 */
	private static String selectedFormat = "simple-text";
	private static String selectedRange = "family";

	@FXML private ToggleGroup copyFormGroup;
	@FXML private RadioButton simpleTextBtn;
	@FXML private RadioButton opmlTextBtn;
	@FXML private RadioButton markdownTextBtn;
	@FXML private RadioButton sol5TextBtn;
	@FXML private RadioButton sol5Btn;

	@FXML private ToggleGroup copyRangeGroup;
	@FXML private RadioButton allTopicsBtn;
	@FXML private RadioButton topicFamilyBtn;
	@FXML private RadioButton singleTopicBtn;

	public static SelectCopyFormatDlg instance(SolController _ctrl) throws IOException {

		String fxmlPath = "/sol/view/selectCopyFormatDlg.fxml";
		return (SelectCopyFormatDlg) DialogController.instance(_ctrl, fxmlPath);
	}

	/**
	 * Attaches the key strings that the handlers read back, then selects the radio matching each
	 * remembered key; an unknown key leaves that group unselected.
	 */
	@Override protected void initialize2() {
		simpleTextBtn.setUserData("simple-text");
		opmlTextBtn.setUserData("opml-text");
		markdownTextBtn.setUserData("markdown-text");
		sol5TextBtn.setUserData("sol5-text");
		sol5Btn.setUserData("sol5");

		allTopicsBtn.setUserData("all" );
		topicFamilyBtn.setUserData("family");
		singleTopicBtn.setUserData("single");

		setTitle("コピー条件の選択");
		switch(selectedFormat) {
		case "simple-text": simpleTextBtn.setSelected(true); break;
		case "opml-text": opmlTextBtn.setSelected(true); break;
		case "markdown-text": markdownTextBtn.setSelected(true); break;
		case "sol5-text": sol5TextBtn.setSelected(true); break;
		case "sol5": sol5Btn.setSelected(true); break;
		}
		switch(selectedRange) {
			case "all": allTopicsBtn.setSelected(true); break;
			case "family": topicFamilyBtn.setSelected(true); break;
			case "single": singleTopicBtn.setSelected(true); break;
		}
	}

	public String getSelectedFormat() { return selectedFormat; }
	public String getSelectedRange() { return selectedRange; }

	/**
	 * Writes the statics at once, so a selection changed here persists even if the dialog is then
	 * cancelled. OPML and Markdown do not allow the single-topic range: choosing markdown-text
	 * while single is selected moves the range to family and disables the single button.
	 */
	@FXML public void onChangeSelection() {
		selectedFormat = (String) copyFormGroup.getSelectedToggle().getUserData();
		selectedRange = (String)copyRangeGroup.getSelectedToggle().getUserData();

		if(selectedFormat.equals("opml-text") || selectedFormat.equals("markdown-text")) {
			if(selectedRange.equals("single")) topicFamilyBtn.setSelected(true);
			singleTopicBtn.setDisable(true);
		}else{
			singleTopicBtn.setDisable(false);
		}
	}

	@FXML private void execCopy() {
		selectedFormat = (String) copyFormGroup.getSelectedToggle().getUserData();
		selectedRange = (String)copyRangeGroup.getSelectedToggle().getUserData();
		close();
		status = "ok";
	}

	@FXML private void cancel() {
		close();
		status = "cancel";
	}

}
