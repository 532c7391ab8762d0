/*
 * Lets callers edit a SolBody's inner HTML as a string with no image sources in it: a clone of the
 * body has its img sources moved into a list, the rest becomes the HTML string, and setHtml writes
 * a string into the real body, restores the saved sources and sets the inner mouse events again.
 * The one-body constructor pairs with setHtml(String). The two-body constructor joins both bodies,
 * each wrapped in a div, for setHtml() to write into the first body.
 */
package sol.model.utility;

import java.util.ArrayList;

import org.w3c.dom.NodeList;

import sol.model.SolBody;

public class HtmlReplacer{
    private String htmlWithoutSrc;
    private ArrayList<String> imageSrcs;
    private final SolBody targetBody;
    
    //--------------------------------------constructor
    public HtmlReplacer(SolBody body){
      targetBody = body;
      imageSrcs = new ArrayList<String>();

      // Working on a clone leaves the live body untouched until setHtml runs.
      SolBody cloned = body.cloneBody();

      NodeList imgs = cloned.element.getElementsByTagName("img");
      if(imgs.getLength() == 0){
        //imgが見つからないときはそのままSET
        htmlWithoutSrc = JsoupHandler.getInnerHtml( cloned.element );
      }
      else {
        //その上でimgを処理して保留...setHtmlにcloneBodyは不要
        imageSrcs = cloned.escapeImageSrc(imageSrcs);
        htmlWithoutSrc = JsoupHandler.getInnerHtml( cloned.element );
      }
    }
    public String getHtml() { return htmlWithoutSrc; }
    public void setHtml(String html) {
      //html without image sources; they are restored here
      JsoupHandler.setInnerHtml( targetBody.element, html );
      // Sources are restored only if any were captured, so bodies without images skip that step.
      if(!imageSrcs.isEmpty()) targetBody.resumeImageSrc(imageSrcs);
      targetBody.setInnerMouseEvents();
    }

    public HtmlReplacer(SolBody body1, SolBody body2){ 
      targetBody = body1;
      SolBody[] bodies = new SolBody[] {body1, body2};
      imageSrcs = new ArrayList<String>();
      htmlWithoutSrc = "";
      // The same imageSrcs list is passed through each body and replaced by the result, so sources
      // from both bodies gather in order, first body then second.
      for(SolBody body : bodies){
        SolBody cloned = body.cloneBody();

        NodeList imgs = cloned.element.getElementsByTagName("img");
        if(imgs.getLength() == 0){
          //imgが見つからないときはそのままSET     
          //each body is wrapped in a div
          htmlWithoutSrc += "<div>" + JsoupHandler.getInnerHtml(cloned.element) + "</div>";
        }
        else {
          //その上でimgを処理して保留...setHtmlにcloneBodyは不要
          imageSrcs = cloned.escapeImageSrc(imageSrcs);
          //each body is wrapped in a div
          htmlWithoutSrc += "<div>" + JsoupHandler.getInnerHtml(cloned.element) + "</div>";
        }
      }
    }
    public void setHtml() { 
      //always "htmlWithoutSrc"
      JsoupHandler.setInnerHtml( targetBody.element, htmlWithoutSrc );
      if(!imageSrcs.isEmpty()) targetBody.resumeImageSrc(imageSrcs);
      targetBody.setInnerMouseEvents();      
    }

}
