/*
 * Settings dialog for the default zoom level, the keep-zoom option and the stylesheets in use. The
 * static factory builds it from its FXML layout through DialogController.instance, and initialize3
 * then copies the controller's config into the controls and fills the stylesheet list. The edit
 * action opens SelectCssDlg for the selected entry, and a "Selection-is-changed" notice rebuilds
 * the list. OK writes the two settings back to the controller's config, and also to App.config if
 * the user asks for that.
 */
package sol.view;

import java.io.IOException;
import java.util.ArrayList;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.util.Callback;

import sol.app.App;
import sol.app.SolController;
import sol.config.CssInfo;
import sol.config.CssProvider;

/**
 * 設定ダイアログクラス.
 */
public class StylePropertiesDlg extends DialogController {

    @FXML private TextField defaultZoomLevelFld;

    @FXML private CheckBox keepZoomLevelOnDocBtn;

    @FXML private ListView<CssInfo> listView;
    
    @FXML private CheckBox applyAsSolDefault;

    /**
     * StylePropertiesDlgインスタンスを作成して返す.
     * 
     * @param _ctrl SolControllerオブジェクト
     * @return StylePropertiesDlgインスタンス
     * @throws IOException
     */
    public static StylePropertiesDlg instance(SolController _ctrl) throws IOException {
        String fxmlPath = "/sol/view/stylePropertiesDlg.fxml";
        StylePropertiesDlg dlg = (StylePropertiesDlg) DialogController.instance(
                _ctrl, fxmlPath);
        dlg.setTitle("スタイルの設定");
        dlg.ctrl = _ctrl;
        return dlg;
    }

    @Override
    protected void initialize3() {
        defaultZoomLevelFld.setText(ctrl.getConfig().get("default-zoom-level"));
        keepZoomLevelOnDocBtn.setSelected(ctrl.getConfig().getBool("keep-zoom-level"));
        // The box always starts unticked, so writing to the application-wide defaults has to be
        // chosen again each time the dialog opens.
        applyAsSolDefault.setSelected(false);
        setListView();
    }

    /**
     * 選択したスタイルシートを編集するダイアログ(SelectCssDlg)を開く.
     */
    @FXML
    private void editSelectedStyleSheet() {
    	// Nothing is selected when the list is empty or the user hasn't clicked a row, so an alert
    	// is shown instead of opening the editor.
    	CssInfo cssInfo = listView.getSelectionModel().getSelectedItem();
    	if (cssInfo == null) {
    		ctrl.appDlg.showAlert("変更するスタイルシートを選択してからクリックしてください。");
    		return;
    	}        
        try {
            // Passes this dialog along with the task key, and this dialog's notice method rebuilds
            // the list on "Selection-is-changed".
            SelectCssDlg dlg = SelectCssDlg.instance(ctrl, this,
                    cssInfo.cssTask.key);
            dlg.show();
        } catch (IOException e) {
            ctrl.appDlg.showAlert("スタイルシート選択ダイアログの表示に失敗しました。");
            return;
        }
    }

    /**
     * データを保存して閉じる.
     */
    @FXML
    private void ok() {
        ctrl.getConfig().set("default-zoom-level", defaultZoomLevelFld.getText());
        ctrl.getConfig().setBool("keep-zoom-level", keepZoomLevelOnDocBtn.isSelected());
    	// Only with the box ticked are the values also put in App.config and saved; otherwise only
    	// the controller's config changes.
    	if (applyAsSolDefault.isSelected()) {
            App.config.set("default-zoom-level", defaultZoomLevelFld.getText());
            App.config.setBool("keep-zoom-level", keepZoomLevelOnDocBtn.isSelected());
            App.config.save();
    	}
        close();
    }

    @FXML
    private void cancel() {
        close();
    }

    /**
     * Each call reloads the entries from CssProvider and installs a fresh cell factory, so it
     * serves both for first display and for later updates.
     */
    private void setListView() {
        ArrayList<CssInfo> cssInfoArray = CssProvider.getCurrentCssInfoArray(ctrl);
        ObservableList<CssInfo> items =FXCollections.observableArrayList (
        		cssInfoArray);
        listView.setItems(items);
        listView.setCellFactory(new Callback<ListView<CssInfo>, ListCell<CssInfo>>() {

            @Override
            public ListCell<CssInfo> call(ListView<CssInfo> param) {
                
                ListCell<CssInfo> cell = new ListCell<CssInfo>() {

                    @Override
                    protected void updateItem(CssInfo cssInfo, boolean empty) {
                        super.updateItem(cssInfo, empty);
                        // Cells are reused as the list scrolls, so an empty cell must clear both
                        // text and graphic or it would keep showing an earlier entry.
                        if (empty || cssInfo == null) {
                            setText(null);
                            setGraphic(null);
                        } else {
                            // The task title gets a fixed 110-pixel width so titles line up as a
                            // column, and the detailed file title grows to take the remaining row
                            // width.
                            Label taskNameLabel = new Label(cssInfo.cssTask.title);
                            taskNameLabel.setPrefWidth(110.0);
                            taskNameLabel.setMinWidth(110.0);
                            taskNameLabel.setMaxWidth(110.0);
                            Label fileNameLabel = new Label(cssInfo.getDetailedTitle());
                            HBox pane = new HBox(5);
				            HBox.setHgrow(fileNameLabel, Priority.ALWAYS);
                            pane.getChildren().addAll(new Node[]{taskNameLabel, fileNameLabel});
                            setText(null);
                            setGraphic(pane);
                        }
                    }
                    
                };
                return cell;
            }
            
        });        
        // Forces the visible cells to redraw with the new items and factory.
        listView.refresh();
    }

    @Override
    public void notice(String message) {
        if (message.equals("Selection-is-changed")) {
            setListView();
        }
    }

}
