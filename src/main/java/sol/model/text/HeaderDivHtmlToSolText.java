/*
 * Splits HTML text at its first div whose role attribute is heading, treating that heading as
 * level 2.
 */
package sol.model.text;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HeaderDivHtmlToSolText extends HtmlToSolText {

    public HeaderDivHtmlToSolText(String html) {
        super(html);
    }

    @Override
    protected HeaderData findHeader(String text) {
        HeaderData headerData= new HeaderData();
        headerData.preText= text;

        // The role value may be quoted with single or double quotes, and its content ends at the
        // first closing div tag after the opening one.
        String ptn= "^([\\s\\S]*?)<div\\s[^>]*?role\\s*=\\s*[\"\']heading[\"\'][^>]*>([\\s\\S]*?)</div>([\\s\\S]*)$";
        
        Pattern pattern= Pattern.compile(ptn, Pattern.CASE_INSENSITIVE);
        Matcher matcher= pattern.matcher(text);
        
        if (matcher.find()) {
            headerData.preText= matcher.group(1).trim();
            headerData.hLevel= 2;
            headerData.targetText= matcher.group(2).trim();
            headerData.postText= matcher.group(3).trim();
        }
        
        return headerData;
    }
    
}
