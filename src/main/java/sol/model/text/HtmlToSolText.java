/*
 * Converts HTML into SOL text by cutting the body into topic bases at each header found by the
 * subclass's findHeader. Distinct header levels are mapped to consecutive topic levels, and the
 * topics are emitted with image data moved into a separate section. getSolText clears the shared
 * output fields and image counter first, so it can be called again on the same input.
 */
package sol.model.text;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import sol.model.utility.WebTextUtil;

public abstract class HtmlToSolText {

    private final String inHtml;
    private final ArrayList<TopicBase> topicBases;
    private String solText;
    private String imagePart;
    private int imageCount;
    private HeaderData firstHeaderData;

    public HtmlToSolText(String html) {
        inHtml= html;
        topicBases= new ArrayList<>();
        imagePart= "";
        imageCount= 0;
        firstHeaderData= null;
    }

    protected abstract HeaderData findHeader(String text);
    
    /**
     * Tells whether the input has a header of this converter's kind.
     */
    public boolean hasSuitableHtml() {
        // Also stores the first header found; the answer is true when that header has non-blank
        // content.
        firstHeaderData= findHeader(inHtml);
        return !firstHeaderData.targetText.isBlank();
    }
    
    /**
     * Returns the wrapper text with the topics part and the images part; initLevel is the level
     * above the first emitted topics.
     */
    public String getSolText(int initLevel) {
        
        solText= "";
        topicBases.clear();
        imagePart= "";
        imageCount= 0;
        
        String title= getTitle(inHtml);
        // A non-empty title becomes topic base hLevel 0, so it ranks above any h1.
        if (!title.isEmpty()) addTopicBase(title, 0);

        String bodyText= getBodyText(inHtml);
        // Input without a body element is scanned whole.
        if (bodyText.isEmpty()) bodyText= inHtml;

        createTopicBases(bodyText);
        setTopicBaseLevels(initLevel);
        setTopicText(initLevel);
        
        return "{%sol5-text%}\n" +
                "{%topics%}\n" + solText + "{%/topics%}\n" +
                "{%images%}\n" + imagePart + "{%/images%}\n" +
                "{%/sol5-text%}\n";
    }

    private void createTopicBases(String text) {
        createTopicBases(text, null);
    }

    /**
     * Each call consumes one header and recurses on the text after it, so the recursion depth
     * grows with the number of headers.
     */
    private void createTopicBases(String text, HeaderData headerData) {
        if (headerData == null) headerData= findHeader(text);
            
        if (!headerData.preText.isEmpty()) addTopicBase(headerData.preText);
        
        if (!headerData.targetText.isEmpty()) addTopicBase(headerData.targetText, headerData.hLevel);
        
        if (!headerData.postText.isEmpty()) createTopicBases(headerData.postText);  // recursion
    }

    /**
     * Gives each distinct header level present the next topic level from minLevel, closing gaps.
     * E.g. with h1 and h3 only and minLevel 1, h1 maps to 1 and h3 to 2. Non-header bases keep
     * 999.
     */
    private void setTopicBaseLevels(int minLevel) {
        int[] topicBaseCountsByHLevel= new int[10];
        int[] topicBaseLevelsByHLevel= new int[10];

        for (int i= 0; i < 10; i++) {
            topicBaseCountsByHLevel[i]= 0;     // number of TopicBases having the hLevel
            topicBaseLevelsByHLevel[i]= 999;
        }

        int minHLevel= setTopicBaseCountByHLevel(topicBaseCountsByHLevel);

        // minHLevel < 10 means at least one header exists, which also keeps get(0) off an empty
        // list. A fixed title topic is emitted first and every level pushed down one when the top
        // header level repeats, or when something else comes before it. A single title in first
        // place therefore adds nothing.
        if (minHLevel < 10 &&
            (topicBaseCountsByHLevel[minHLevel] > 1 || topicBases.get(0).hLevel > minHLevel)) {
            addSolTopicText("標題", minLevel);
            minLevel++;
        }

        int level= minLevel;
        for (int i= 0; i < 10; i++) {
            if (topicBaseCountsByHLevel[i] > 0) {
                topicBaseLevelsByHLevel[i]= level;
                level++;
            }
        }

        for (TopicBase topicBase: topicBases) {
            if (topicBase.hLevel < 10) {
                topicBase.topicLevel= topicBaseLevelsByHLevel[topicBase.hLevel];
            }
        }
    }

    /**
     * Headers are emitted at their mapped level. Other text goes one level below the current
     * level, first raised to the next base's level if that base is a deeper header. E.g. at level
     * 2, text followed by a level-3 header is emitted at level 4. Text before any header uses
     * initLevel + 1 as its base.
     */
    private void setTopicText(int initLevel) {
        int level= initLevel + 1;
        for (int i= 0; i < topicBases.size(); i++) {
            if (topicBases.get(i).hLevel < 10) {
                addSolTopicText(topicBases.get(i).topicText, topicBases.get(i).topicLevel);
                level= topicBases.get(i).topicLevel;
            } else {
                if (i < topicBases.size()-1 &&
                    topicBases.get(i + 1).topicLevel < 10 && topicBases.get(i + 1).topicLevel > level) {
                    level= topicBases.get(i + 1).topicLevel;
                }
                addSolTopicTextGroup(topicBases.get(i).topicText, level + 1);
            }
        }
    }

    /**
     * Returns 999 when there is no header, which callers test as "not below 10".
     */
    private int setTopicBaseCountByHLevel(int[] topicBaseCountsByHLevel) {
        int minHLevel= 999;
        for (TopicBase topicBase: topicBases) {
            if (topicBase.hLevel < 10) {
                topicBaseCountsByHLevel[topicBase.hLevel]++;
                if (topicBase.hLevel < minHLevel) minHLevel= topicBase.hLevel;
            }
        }
        
        return minHLevel;
    }

    private void addTopicBase(String text) {
        addTopicBase(text, 999);
    }

    /**
     * Fragments whose parsed visible text is blank are skipped, but the raw HTML is what gets
     * stored.
     */
    private void addTopicBase(String html, int hLevel) {
        Document doc= Jsoup.parse(html);
        String text= doc.text().trim();
        if (text.isEmpty()) return;
        
        TopicBase topicBase= new TopicBase();
        topicBase.topicText= html;
        topicBase.hLevel= hLevel;
        topicBases.add(topicBase);
    }

    private class TopicBase {
        String topicText;
        int hLevel;
        int topicLevel;

        TopicBase() {
            topicText= "";
            hLevel= 999;
            topicLevel= 999;
        }
    }
    
    /**
     * An empty targetText means no header was found; hLevel stays -2 in that case.
     */
    protected class HeaderData {
        String preText;
        String targetText;
        String postText;
        int hLevel;

        HeaderData() {
            preText= "";
            targetText= "";
            postText= "";
            hLevel= -2;
        }
    }
            
    private String getBodyText(String text) {
        // The greedy group runs to the last closing body tag.
        String ptn= "<body(>|\\s[^>]*>)([\\s\\S]*)</body>"; // [^>]= any charactor except >
        
        Pattern pattern= Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
        Matcher matcher= pattern.matcher(text);
        
        if (matcher.find()) return matcher.group(2).trim();
        else return "";
    }

    private String getTitle(String text) {
        // The greedy group runs to the last closing title tag.
        String ptn= "<title(>|\\s[^>]*>)([\\s\\S]*)</title>";   // [^>]= any charactor except >
        
        Pattern pattern= Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
        Matcher matcher= pattern.matcher(text);
        
        if (matcher.find()) return matcher.group(2).trim();
        else return "";
    }
        
    /**
     * Splits the text around pre blocks. Text outside them is emitted at level, and each pre block
     * one level deeper. The loop ends once no pre block is left, because the rest becomes preText
     * with an empty postText.
     */
    private void addSolTopicTextGroup(String bodyText, int level) {
        String ptn= "^([\\s\\S]*?)<pre>([\\s\\S]*?)</pre>";
        Pattern pattern= Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);

        String text= bodyText;
        String preText, preBlockText, postText;

        while (!text.isEmpty()) {
            preText= text;
            preBlockText= "";
            postText= "";
    
            Matcher matcher= pattern.matcher(text);
            if (matcher.find()) {
                String matchedText= matcher.group(0);
                preText= matcher.group(1);
                preBlockText= matcher.group(2);
    
                postText= text.substring(matchedText.length());
            }
            
            // do add parts
            if (!preText.isEmpty()) addSolTopicText(preText, level);

            if (!preBlockText.isEmpty()) addSolTopicTextForPreBlock(preBlockText, level + 1);

            // loop extracting before next "<pre>...</pre>" block
            text= postText;
        }
    }

    private void addSolTopicTextForPreBlock(String preBlockText, int level) {

        // Line breaks become br. Spaces become nbsp, and a full-width space becomes two nbsp
        // around a space. Each nbsp pair is then loosened, e.g. three spaces end as "&nbsp;
        // &nbsp;".
        String preBlockText1= preBlockText.replaceAll("\\r\\n|\\r|\\n", "<br>\n");
        String preBlockText2= preBlockText1.replaceAll(" ", "&nbsp;");
        String preBlockText3= preBlockText2.replaceAll("　", "&nbsp; &nbsp;");
        String preBlockText4= preBlockText3.replaceAll("&nbsp;&nbsp;", "&nbsp; ");

        addSolTopicText(preBlockText4, level);
    }
        
    /**
     * Images are separated before sanitizing; a body that is empty after sanitizing emits no
     * topic.
     */
    private void addSolTopicText(String bodyText, int level) {

        String newBodyText= separateSrcData(bodyText);
  
        newBodyText= WebTextUtil.sanitizeForHtmlToSol(newBodyText).trim();
        if (newBodyText.isEmpty()) return;
        
        String solTopicText= "{%topic%}\n" +
                             "{%topicOptions%}\n" +
                             "level=" + level + "\n" +
                             "{%/topicOptions%}\n";
        solTopicText+= "{%topicBody%}\n" +
                        newBodyText + "\n" +
                        "{%/topicBody%}\n" +
                       "{%/topic%}\n";

        solText+= solTopicText;
    }

    /**
     * Moves each matched src value into the images section and puts a data-img-id in its place.
     * The counter runs across the whole conversion, so ids are unique per getSolText call. E.g.
     * `x<img class="a" src="p.png">` becomes `x <img class="a" data-img-id="image-0"
     * alt="image">`, and p.png becomes an image entry.
     */
    private String separateSrcData(String bodyText) {
        String ptn= "^([\\s\\S]*?)<img\\s([\\s\\S]*?)\\ssrc=\"(.*?)\"([\\s\\S]*)$";
        Pattern pattern= Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);

        String text= bodyText;
        String newBodyText= "";
        while (!text.isEmpty()) {
            Matcher matcher= pattern.matcher(text);
            if (matcher.find()) {
                String newSrcData= " data-img-id=\"image-" + imageCount + "\" alt=\"image\"";
                imagePart+= "{%image%}\n" +
                             matcher.group(3) + "\n" +
                            "{%/image%}\n";
                imageCount++;
                newBodyText+= matcher.group(1) + " <img " + matcher.group(2) + newSrcData;
                text= matcher.group(4);

            } else {
                newBodyText+= text;
                text= "";
            }
        }
        
        return newBodyText;
    }
        
}
