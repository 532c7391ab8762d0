/*
 * Builds the web-HTML output tree from the document's SOL blocks. Each block becomes a div with
 * solBlock and level classes, holding a topic element chosen by its data-topic-type. The page
 * style is followed by an inlined folding script.
 */
package sol.model.output;

import java.io.IOException;
import java.util.ArrayList;

import javafx.stage.Stage;

import sol.app.SolController;
import sol.config.CssInfo;
import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolIOException;
import sol.utility.FileUtil;

public class WebHtmlExporter extends HtmlExporter {

    public WebHtmlExporter(SolController _ctrl, Stage _dlgStage, String _outputTarget, CssInfo _cssInfo) {
        super(_ctrl, _dlgStage, _outputTarget, _cssInfo);
        // Output is built under the solDocumentForOutput element of the controller's document,
        // held as targetRootEx, so later steps append beneath it.
        targetRootEx= new ElementEx(ctrl, ctrl.solDoc.getElementById("solDocumentForOutput"));
    }
    
    protected void createNewTopicsForOutput() {
    }

    /**
     * Copies the block structure of sourceEx under newParentEx and returns the element its
     * children were put in. A non-block source adds no element of its own, so its block children
     * go straight into newParentEx. Non-block children are not descended into, and a child with
     * data-level 0 is dropped together with its whole subtree.
     */
    protected ElementEx createNewTopicFamily(ElementEx sourceEx, ElementEx newParentEx) {
        
        ElementEx newBlockEx;
        
        if (sourceEx.isSolBlock()) {
            newBlockEx= createNewBlockEx(sourceEx.toSolBlock());
            newParentEx.appendChild(newBlockEx);
        } else {
            newBlockEx= newParentEx;
        }

        ArrayList<ElementEx> sourceChildExs= sourceEx.getChildElementExs();
        
        for (ElementEx sourceChildEx: sourceChildExs) {

            // children at level 0 are not output
            String levelStr= sourceChildEx.getAttrValue("data-level");
            if (levelStr != null && levelStr.equals("0")) continue;

            if (sourceChildEx.isSolBlock()) {
                createNewTopicFamily(sourceChildEx, newBlockEx);
            }
        }

        return newBlockEx;
    }

    /**
     * Every block gets solBlock plus a level class; e.g. level 2 gives the classes solBlock L2. A
     * dummy block returns at once, empty and with no topic. The closed class is copied only below
     * level 0, so a level-0 block is never emitted closed.
     */
    protected ElementEx createNewBlockEx(SolBlock sourceBlock) {
        
        ElementEx newBlockEx= createElementEx("div");
        newBlockEx.addClass("solBlock");
        
        int level= sourceBlock.level();
        newBlockEx.addClass("L" + level);
        
        if (sourceBlock.hasClass("dummy")) {
            newBlockEx.addClass("dummy");
            return newBlockEx;
        }
        
        if (sourceBlock.hasClass("closed") && level != 0) {
            newBlockEx.addClass("closed");
        }
        
        ElementEx newTopicEx= createNewTopicEx(sourceBlock);
        newBlockEx.appendChild(newTopicEx);
        
        return newBlockEx;
    }

    /**
     * The three title type names share one builder and textTopic has its own. For any other type,
     * or when the builder gives null, no classes are added and null is returned. A non-null topic
     * gets solTopic and its own type name as classes.
     */
    protected ElementEx createNewTopicEx(SolBlock sourceBlock) {
        
        ElementEx newTopicEx= null;
        
        String topicType= sourceBlock.getAttrValue("data-topic-type");
        
        switch (topicType) {
            case "titleTopic":
            case "minchoTitle":
            case "singleTitle":
                newTopicEx= createNewTitleTopicEx(sourceBlock);
                break;
                
            case "textTopic":
                newTopicEx= createNewTextTopicEx(sourceBlock);
                break;
        }

        if (newTopicEx != null) {
            newTopicEx.addClass("solTopic");
            newTopicEx.addClass(topicType);
        }
        
        return newTopicEx;
    }

    protected ElementEx createNewTitleTopicEx(SolBlock sourceBlock) {
        return null;        
    }

    protected ElementEx createNewTextTopicEx(SolBlock sourceBlock) {
        return null;        
    }

    

    /**
     * Reads the outline.js resource as text and wraps it in a script element placed after the
     * inherited style HTML.
     */
    @Override
    protected String getStyleHtml() throws SolIOException, IOException {
        // 折り畳みスクリプトを設定する
        String path= "/script/outline.js";
        String scriptText= FileUtil.readResourceText(path);
        String html= "<script>\n" + scriptText + "\n</script>\n";

        return super.getStyleHtml() + html;
    }

}
