/*
 * Builds fragments of the app's own HTML pages as plain strings that callers join together. Only
 * the title is escaped; extraHead and script bodies go in verbatim, so callers must pass markup
 * that is already well-formed.
 */
package mark.via.web;

/**
 * Pieces of the app's generated pages.
 */
public final class HtmlTemplates {
    private HtmlTemplates() {
    }

    /**
     * Document start up to and including the open head's end; extraHead goes inside the head.
     */
    public static String head(String title, String extraHead) {
        // The head is closed but no body is opened, so the caller appends the body. A null title
        // gives an empty title element.
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,maximum-scale=1,user-scalable=no\">" +
                "<title>" + escape(title) + "</title>" + extraHead + "</head>";
    }

    public static String script(String js) {
        return "<script>" + js + "</script>";
    }

    /**
     * The homepage's functions: search() hands the typed text to the "via" bridge, which opens it
     * as a URL or a search. The button's click and the form's submit both call it, so the input is
     * emptied on the first call and the second finds nothing to send. showButton/hideButton show the submit button while the input has
     * focus.
     */
    public static String homepageScript() {
        // hideButton waits 200 ms because tapping the submit button first blurs the input. Hiding
        // at once would remove the button before its click lands. Returning false lets an onsubmit
        // handler cancel the form's own navigation.
        return "function search(){" +
                "var input=document.getElementById('search_input');var q=input.value.trim();" +
                "input.value='';" +
                "if(q.length>0&&window.via){window.via.search(q);}" +
                "return false;}" +
                "function showButton(){document.getElementById('search_submit').style.display='block';}" +
                "function hideButton(){setTimeout(function(){" +
                "document.getElementById('search_submit').style.display='none';},200);}";
    }

    /**
     * & is replaced first so the & of the later entities is not escaped again: "a<b&c" becomes
     * "a&lt;b&amp;c". Quotes are left alone, which is enough inside a title element.
     */
    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
