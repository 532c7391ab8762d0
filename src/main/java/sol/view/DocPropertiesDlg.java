/*
 * Edits the current document's settings: the read-only flag and the maximum image size. The
 * controls start from the document's own config, and only ok writes anything back. Optionally, ok
 * also copies the image size into the application-wide config and saves it.
 */
package sol.view;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import sol.app.App;
import sol.app.SolController;

public class DocPropertiesDlg extends DialogController{
    @FXML private CheckBox readOnlyBtn;
    @FXML private TextField maxImageSizeFld;
    @FXML private CheckBox applyAsSolDefault;

    public static DocPropertiesDlg instance(SolController ctrl) throws IOException {
        String fxmlPath = "/sol/view/docPropertiesDlg.fxml";
        DocPropertiesDlg dlg = (DocPropertiesDlg)instance(ctrl, fxmlPath);
        dlg.setTitle("この書類の設定");
        return dlg;
    }

    @Override
    protected void initialize2(){
        // The box starts from the document's current "read-only" flag. It is locked when the open
        // document is the help file, so ok then writes back the unchanged value.
        readOnlyBtn.setSelected(ctrl.getConfig().getBool("read-only"));
        readOnlyBtn.setDisable(ctrl.solDoc.isHelpFile());

        maxImageSizeFld.setText(ctrl.getConfig().get("max-image-size"));
    }

    @FXML private void ok(){
        // An editable-to-read-only transition sets "to-be-read-only", and unticking clears it
        // again, so the file is saved read-only only while the box is ticked.
        if(!ctrl.getConfig().getBool("read-only") && readOnlyBtn.isSelected()){
            // 編集可から編集不可へ変更された場合の指定
            ctrl.getConfig().setBool("to-be-read-only", true); 
        }
        if(!readOnlyBtn.isSelected()){
            ctrl.getConfig().setBool("to-be-read-only", false);
        }
        ctrl.getConfig().setBool("read-only", readOnlyBtn.isSelected());

        // The text is compared as a string, so "800" against "0800" counts as a change. The new
        // value is stored in the document config only, not saved to disk here.
        if(!ctrl.getConfig().get("max-image-size")
           .equals(maxImageSizeFld.getText())){
            ctrl.getConfig().set("max-image-size", maxImageSizeFld.getText());
        }   
        
        // This copies the same text into App.config, which is separate from the document config,
        // and saves it there.
        if(applyAsSolDefault.isSelected()){
            App.config.set("max-image-size", maxImageSizeFld.getText());
            App.config.save();
        }
        close();
    }
    /**
     * Cancel closes without touching either config.
     */
    @FXML private void cancel(){
        close();
    }
}
