/*
 * Exports the outline page by filling the two hooks of HtmlExporter. The head gets the script
 * resource /script/outline.js inline in a script element, and the wrapper div starts with the
 * contents of /htmls/toggleBtn.html. A read failure reaches getTargetText, which shows an alert
 * and still builds the page.
 */
package sol.model.output;

import java.io.IOException;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.config.CssInfo;
import sol.utility.FileUtil;

public class OutlineHtmlExporter extends HtmlExporter {

// ***** constructor *****

	public OutlineHtmlExporter(SolController _ctrl, Stage _dlgStage, String _outputTarget, CssInfo _cssInfo) {
		super(_ctrl, _dlgStage, _outputTarget, _cssInfo);
	}

// ***** program by template *****

	@Override
	protected String getAdditionalHeaderHtml() throws IOException {

		String path = "/script/outline.js";
		String scriptText = FileUtil.readResourceText(path);
		return "<script>\n" + scriptText + "\n</script>\n";
	}

	@Override
	protected String getAdditionalBodyHtml() throws IOException {

		String path = "/htmls/toggleBtn.html";
		return FileUtil.readResourceText(path);

	}
}
