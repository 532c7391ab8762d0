/*
 * Holds one topic between its block form and its text form: options (level, classes, body
 * classes), a sanitized HTML body and plain text. setData fills it from a block by working on a
 * clone of the body: it drops "clear" divs, escapes image sources into a shared list and sanitizes
 * the inner HTML. createSolBlock turns the topic back into a block through the block manager.
 */
package sol.model.text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import sol.model.ElementEx;
import sol.model.SolBlock;
import sol.model.SolBlockManager;
import sol.model.SolBody;
import sol.model.utility.JsoupHandler;
import sol.model.utility.LinkStringFinder;
import sol.model.utility.WebTextUtil;

//プロパティ
//----------
//options.get("level"),              水平階層
//options.get("classes"),            Solトピックのクラス
//options.get("solBodyClasses"),     solBodyのクラス
//sanitizedBodyHtml,                 HTML(sanitized)
//simpleText,                        bodyのテキスト
//
public class TopicData {
	
	HashMap<String,String> options;
	
    String sanitizedBodyHtml;
    String simpleText;
    SolBlockManager blockMgr;
    boolean omitPutATag;

    public TopicData(SolBlockManager _blockMgr) {
        blockMgr = _blockMgr;
        options = new HashMap<>();
        sanitizedBodyHtml = "";
        simpleText = "";
        omitPutATag = false;
    }

    public void setOmitPutATag(boolean omit) {
        omitPutATag = omit;
    }

    //text -> body
    public SolBlock createSolBlock() {
        String classNames = options.get("classes");
        String solBodyClassNames = options.get("solBodyClasses");
        int level = getLevel();
        String bodyHtml;
        // When omitPutATag is false, LinkStringFinder adds link tags to the HTML before the block
        // is built; when true, the sanitized HTML is used as it is.
        if (omitPutATag) {
           bodyHtml = sanitizedBodyHtml;
        } else {
           bodyHtml = LinkStringFinder.getTextWithATag(sanitizedBodyHtml);
        }
        return blockMgr.createSolBlock(classNames, level,
                                     bodyHtml, solBodyClassNames);
    }

    //solBlock -> to text
    public ArrayList<String> setData(SolBlock block,
                          ArrayList<String> imageSrcs) {
        // The map returned by getOptions replaces the constructor's empty map, so a later setLevel
        // writes into that map.
        options = block.getOptions();
        SolBody body = block.getSolBody();
        if (body != null) {
            SolBody bodyCopy = body.cloneBody();
            List<ElementEx> clearDivExs = bodyCopy.getChildrenWithClass("div", "clear");
            if (! clearDivExs.isEmpty()) {
                clearDivExs.forEach(clearDivEx -> {
                    bodyCopy.removeChildEx(clearDivEx);
                });
            }
            imageSrcs = bodyCopy.escapeImageSrc(imageSrcs);
            String sanitizedHtml
                    = WebTextUtil.sanitize(JsoupHandler.getInnerHtml(bodyCopy.element),
                                         "inclImgSrc");
            sanitizedBodyHtml = removeSimpleSpanTag(sanitizedHtml);
            simpleText = bodyCopy.getText();
        }
        return imageSrcs;
    }
    
    //属性のない<span>タグを取り除く
    private String removeSimpleSpanTag(String text) {
        if (text.equals("")) { return ""; }
        // The match is non-greedy, so "<span>a</span> and <span>b</span>" becomes "a and b" rather
        // than one long match. Only a bare "<span>" in any case matches, so spans with attributes
        // stay.
        String ptn = "(<span>)([\\s\\S]*?)(<\\/span>)";
        Pattern pattern = Pattern.compile(ptn, Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        return pattern.matcher(text).replaceAll("$2");
    }
    
    public int getLevel() {
        String levelStr = options.get("level");
        // A missing or blank level counts as 1; a non-numeric value makes parseInt throw
        // NumberFormatException.
        if (levelStr == null || levelStr.isBlank()) { levelStr = "1"; }
        return Integer.parseInt(levelStr);
    }
    
    public void setLevel(int level) {
        String levelStr = "" + level;
        options.put("level", levelStr);
    }

    public boolean isTitleTopicData() {
        String classesStr = options.get("classes");
        if (classesStr == null) { return false; }
        // This is a substring test, so any class string containing "titleTopic" counts.
        return classesStr.contains("titleTopic");
    }

}
