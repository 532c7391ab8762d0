/*
 * Lists the export formats, remembers the chosen row across openings, and on OK closes itself and
 * opens the export dialog matching the chosen key. It passes that dialog the key, a title and, for
 * most formats, an export command. Rows are ExportFormat key and label pairs shown through a
 * custom cell that prints only the label.
 */
package sol.view;

import java.io.IOException;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.util.Callback;

import sol.app.SolController;
import sol.command.export.ExportOutlineHtmlCmd;
import sol.command.export.ExportTextCmd;
import sol.command.export.ExportWebHtmlCmd;

public class SelectExportFormatDlg extends DialogController {

	@FXML private ListView<ExportFormat> listView;
	/**
	 * Static index into the list built by getExportFormats(), so reordering that list changes
	 * which format is preselected next time; 0 selects the first entry.
	 */
	private static int lastSelectedItemNo = 0;

	public static SelectExportFormatDlg instance(SolController _ctrl) throws IOException {

		String fxmlPath = "/sol/view/selectExportFormatDlg.fxml";
		SelectExportFormatDlg instance = (SelectExportFormatDlg)DialogController.instance(_ctrl, fxmlPath);
		instance.setTitle("エキスポート形式の選択");
		return instance;
	}

	@Override protected void initialize2() {
		setListView(getExportFormats());
		listView.getSelectionModel().select(lastSelectedItemNo);
	}

	/**
	 * Each key here must match a case in ok(); a key without a case closes this dialog and opens
	 * nothing.
	 */
	private ArrayList<ExportFormat> getExportFormats() {
		ArrayList<ExportFormat> exportFormatArray = new ArrayList<>();
		exportFormatArray.add(new ExportFormat("word-pro-html" , "ワープロ向けHTML"));
		exportFormatArray.add(new ExportFormat("web-html" , "Web向けHTML"));
		exportFormatArray.add(new ExportFormat("outline-html" , "アウトラインHTML"));
		exportFormatArray.add(new ExportFormat("simple-text" , "単純テキスト"));
		exportFormatArray.add(new ExportFormat("opml-text" , "OPMLテキスト"));
		exportFormatArray.add(new ExportFormat("markdown-text", "Markdownテキスト"));

		return exportFormatArray;
	}

	@FXML private void ok() {
		ExportFormat exportFormat = listView.getSelectionModel().getSelectedItem();
		// With no row selected the dialog stays open so the user can pick one.
		if(exportFormat == null) {
			ctrl.appDlg.showAlert("変更するスタイルシートを選択してからクリックしてください。");
			return;
		}
		lastSelectedItemNo = listView.getSelectionModel().getSelectedIndex();
		close();

		try {
			DialogController dlg = null;

			// simple-text and opml-text share the text dialog and command and differ only in the
			// key passed; markdown-text gets its own dialog with no parameters set.
			switch(exportFormat.key) {
			case "word-pro-html":
				dlg = ExportWordProHtmlDlg.instance(ctrl);
				((ExportWordProHtmlDlg)dlg).setParameters("word-pro-html", "ワープロ向けHTMLのエキスポート");
				break;
			case "web-html":
				dlg = ExportHtmlDlg.instance(ctrl);
				((ExportHtmlDlg)dlg).setParameters("web-html", "Web向けHTMLのエキスポート", new ExportWebHtmlCmd(ctrl));
				break;
			case "outline-html":
				dlg = ExportHtmlDlg.instance(ctrl);
				((ExportHtmlDlg)dlg).setParameters("outline-html", "アウトラインHTMLのエキスポート", new ExportOutlineHtmlCmd(ctrl));
				break;
			case "simple-text":
				dlg = ExportTextDlg.instance(ctrl);
				((ExportTextDlg)dlg).setParameters("simple-text", "単純テキストのエキスポート", new ExportTextCmd(ctrl));
				break;
			case "opml-text":
				dlg = ExportTextDlg.instance(ctrl);
				((ExportTextDlg)dlg).setParameters("opml-text", "OPMLテキストのエキスポート", new ExportTextCmd(ctrl));
				break;
			case "markdown-text":
				dlg = ExportMarkdownTextDlg.instance(ctrl);
				break;
			default:
			}

			if(dlg != null) {
				dlg.show();
			}

		} catch (IOException e) {
			ctrl.appDlg.showAlert("エキスポート指示ダイアログの表示に失敗しました。");
		}
	}

	@FXML private void cancel() {
		close();
	}

	private void setListView(ArrayList<ExportFormat> exportFormatArray) {
		ObservableList<ExportFormat> items = FXCollections.observableArrayList(exportFormatArray);
		listView.setItems(items);

		// Cells are reused while scrolling, so an empty or null row must clear its text and
		// graphic or it would keep a previous label.
		listView.setCellFactory(new Callback<ListView<ExportFormat>, ListCell<ExportFormat>>() {
	        @Override public ListCell<ExportFormat> call(ListView<ExportFormat> param) {

	            final ListCell<ExportFormat> cell = new ListCell<ExportFormat>(){
	                @Override protected void updateItem(ExportFormat exportFormat, boolean empty) {
	                    super.updateItem(exportFormat, empty); //必須

	                    if(!empty && exportFormat != null) {
	                    	setText(exportFormat.label);
	                        setGraphic(null);

	                    }else{
	                        setText(null);
	                        setGraphic(null);
	                    }
	                }
	            };
	            return cell;
	        }
	    });
	    listView.refresh();
	}

	/**
	 * key selects the follow-up dialog in ok(); label is the text shown in the list.
	 */
	class ExportFormat {
		String key;
		String label;

		private ExportFormat(String _key, String _label) {
			this.key = _key;
			this.label = _label;
		}
	}
}
