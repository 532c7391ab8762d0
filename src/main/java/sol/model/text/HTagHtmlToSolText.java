/*
 * Splits HTML text at its first h1 to h9 heading into the text before it, the heading's level and
 * content, and the text after it.
 */
package sol.model.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTagHtmlToSolText extends HtmlToSolText {

    public HTagHtmlToSolText(String html) {
        super(html);
    }

    @Override
    protected HeaderData findHeader(String text) {
        HeaderData headerData= new HeaderData();
        headerData.preText= text;

        // The backreference makes the closing tag match the opening digit. E.g. "a<h2
        // id=x>T</h2>b" gives preText "a", level 2, target "T" and postText "b". With no match,
        // preText stays the whole text and the target stays empty.
        String ptn= "^([\\s\\S]*?)<h([0-9])(>|\\s.*?>)([\\s\\S]*?)</h\\2>([\\s\\S]*)$";
        
        Pattern pattern= Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
        Matcher matcher= pattern.matcher(text);
        
        if (matcher.find()) {
            headerData.preText= matcher.group(1).trim();
            headerData.hLevel= Integer.parseInt(matcher.group(2));
            headerData.targetText= matcher.group(4).trim();
            headerData.postText= matcher.group(5).trim();
        }
        
        return headerData;
    }
    
}
