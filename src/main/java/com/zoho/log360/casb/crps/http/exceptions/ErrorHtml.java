/*
 * Renders a complete, self-contained HTML error page as one string: inline CSS, a centered block
 * with an image, heading and message, a fixed contact line, a footer and a small script. Every
 * caller-supplied value passes through escapeHtml before it is spliced into text or an attribute.
 * The three-argument getHtml delegates with a null reason, which leaves out the collapsible
 * details section. With a reason, a Show More link runs the script, which toggles the block's open
 * class, and the CSS shows the details box only while that class is set.
 */
package com.zoho.log360.casb.crps.http.exceptions;

import java.util.Objects;

public class ErrorHtml {

    /**
     * Produces the same page as the four-argument form with no reason, so there is no Show More
     * link, divider or details box.
     */
    public static String getHtml(String base64Image, String heading, String message) {
        return getHtml(base64Image, heading, message, null);
    }

    /**
     * Builds the page top to bottom: head with title and styles, the error block, the optional
     * details section, the contact line, the footer, then the toggle script.
     */
    public static String getHtml(String base64Image, String heading, String message, String reason) {
        // Fragments are appended with no newline between them, so the whole document comes out on
        // one line and the indentation inside each string survives only as runs of spaces; the
        // order of appends is the document order.
        StringBuilder errorHtml = new StringBuilder();

        errorHtml.append("<!DOCTYPE html>");
        errorHtml.append("<html lang=\"en\">");
        errorHtml.append("<head>");
        errorHtml.append("    <meta charset=\"utf-8\">");
        errorHtml.append("    <meta http-equiv=\"X-UA-Compatible\" content=\"IE=edge\">");
        errorHtml.append("    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");
        // The heading is escaped here and again for the h2 below; a null heading makes escapeHtml
        // return null, and string concatenation then writes the text null.
        errorHtml.append("    <title>" + escapeHtml(heading) + "</title>");
        errorHtml.append("    <style>");
        errorHtml.append("        .error-webpage-block {");
        errorHtml.append("            max-width: 425px;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            right: 0;");
        errorHtml.append("            margin-left: auto;");
        errorHtml.append("            margin-right: auto;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            position: fixed;");
        errorHtml.append("            top: 18%;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .error-webpage-image {");
        errorHtml.append("            max-width: 80%;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block h2 {");
        errorHtml.append("            font-size: 24px;");
        errorHtml.append("            margin: 19px 0 10px 0;");
        errorHtml.append("            color: #333;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block p {");
        errorHtml.append("            color: #666666;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .show-more {");
        errorHtml.append("            background-color: #fff;");
        errorHtml.append("            z-index: 2;");
        errorHtml.append("            position: relative;");
        errorHtml.append("            display: inline-block;");
        errorHtml.append("            padding: 0 10px;");
        errorHtml.append("            font-size: 10px;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .show-more+hr {");
        errorHtml.append("            position: absolute;");
        errorHtml.append("            right: 0;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            margin: -7px 0 0 0;");
        errorHtml.append("            border-bottom: 1px solid #DEDEDE;");
        errorHtml.append("            z-index: 1;");
        errorHtml.append("        }");
        // The details box is hidden by default; the .error-webpage-block.open .well rule further
        // down is the only one that displays it, and showMoreClicked adds or removes that open
        // class.
        errorHtml.append("        .error-webpage-block .well {");
        errorHtml.append("            display: none;");
        errorHtml.append("            border: 1px solid #D1D1D1;");
        errorHtml.append("            border-radius: 5px;");
        errorHtml.append("            margin-top: 10px;");
        errorHtml.append("            color: #666;");
        errorHtml.append("            padding: 10px 13px;");
        errorHtml.append("            line-height: 20px;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            word-wrap: break-word;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block .well .bottom-line {");
        errorHtml.append("            border-top: 1px solid #E7E7E7;");
        errorHtml.append("            margin: 10px -13px -10px -13px;");
        errorHtml.append("            padding: 2px 0;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-block.open .well {");
        errorHtml.append("            display: block;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-info {");
        errorHtml.append("            color: #7F7F7F;");
        errorHtml.append("            font-size: 11px -1;");
        errorHtml.append("            font-size: 11px -1;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            position: fixed;");
        errorHtml.append("            bottom: 60px;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            right: 0;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-footer {");
        errorHtml.append("            border-top: 1px solid #EEE;");
        errorHtml.append("            padding: 12px 0;");
        errorHtml.append("            margin: 0 15px;");
        errorHtml.append("            text-align: center;");
        errorHtml.append("            position: fixed;");
        errorHtml.append("            bottom: 0;");
        errorHtml.append("            left: 0;");
        errorHtml.append("            right: 0;");
        errorHtml.append("            background-color: #fff;");
        errorHtml.append("        }");
        errorHtml.append("        .error-webpage-footer>small {");
        errorHtml.append("            color: #BEBEBE;");
        errorHtml.append("            font-size: 11px;");
        errorHtml.append("            margin: 0 5px;");
        errorHtml.append("        }");
        errorHtml.append("        .well {");
        errorHtml.append("            min-height: 20px;");
        errorHtml.append("            padding: 19px;");
        errorHtml.append("            margin-bottom: 20px;");
        errorHtml.append("            background-color: #f6f6f6;");
        errorHtml.append("            border: 1px solid #e3e3e3;");
        errorHtml.append("            border-radius: 0px;");
        errorHtml.append("        }");
        errorHtml.append("        body {");
        errorHtml.append("            font-family: \"Verdana\", Helvetica Neue, Helvetica, Arial, sans-serif;");
        errorHtml.append("            font-size: 11px;");
        errorHtml.append("            line-height: 1.42857143;");
        errorHtml.append("            color: #000;");
        errorHtml.append("            background-color: #fff;");
        errorHtml.append("        }");
        errorHtml.append("        h2 {");
        errorHtml.append("            font-weight: 500;");
        errorHtml.append("            line-height: 1.1;");
        errorHtml.append("            color: inherit;");
        errorHtml.append("        }");
        errorHtml.append("        a {");
        errorHtml.append("            color: #017fbe;");
        errorHtml.append("            text-decoration: none;");
        errorHtml.append("        }");
        errorHtml.append("        a:hover, a:focus {");
        errorHtml.append("            color: #014c72;");
        errorHtml.append("            text-decoration: underline;");
        errorHtml.append("            cursor: pointer;");
        errorHtml.append("            outline: none;");
        errorHtml.append("            outline-offset: -2px;");
        errorHtml.append("        }");
        errorHtml.append("    </style>");
        errorHtml.append("</head>");
        errorHtml.append("<body>");
        errorHtml.append("    <div class=\"error-webpage-block\">");
        errorHtml.append("        ");
        // Escaping keeps a double quote in the image value from ending the src attribute early;
        // everything else in the value is passed through unchanged as the image source.
        errorHtml.append("        <img src=\"" + escapeHtml(base64Image) + "\" class=\"error-webpage-image\" alt=\"webpage blocked\">");
        errorHtml.append("        <h2>" + escapeHtml(heading) + "</h2>");
        errorHtml.append("        <p id=\"m1\">");
        // StringBuilder.append of a null String writes the word null, so a null message shows that
        // word in the paragraph.
        errorHtml.append(escapeHtml(message));
        errorHtml.append("        </p>");
        // Only a non-null reason adds the details section, and an empty string still adds it with
        // an empty box; the showmore id and its onclick handler exist only in this branch.
        if (Objects.nonNull(reason)) {
            errorHtml.append("        <a class=\"show-more\" id=\"showmore\" onclick=\"showMoreClicked()\">Show More");
            errorHtml.append("        </a>");
            errorHtml.append("        <hr>");
            errorHtml.append("        <div class=\"well\">");
            // The escaped reason is followed by an empty div with id custom inside the same box.
            errorHtml.append(escapeHtml(reason) + "<div id='custom'></div>");
            errorHtml.append("        </div>");
        }
        // Closes the error block; the contact line and the footer sit outside it, fixed at 60px
        // above and at the bottom of the viewport.
        errorHtml.append("    </div>");
        errorHtml.append("    <div class=\"error-webpage-info\">");
        errorHtml.append("        Contact your sysadmin for more information");
        errorHtml.append("    </div>");
        errorHtml.append("    <div class=\"error-webpage-footer\">");
        errorHtml.append("        <strong> ManageEngine Log360Cloud</strong> <small>|</small> <span>Cloud Protection Reverse Proxy Server</span>");
        errorHtml.append("    </div>");
        // The script is emitted even without a reason, but it runs only from the link's onclick,
        // so it is never called when the link is absent. It reads the current state before
        // toggling and sets the label to match the new state: closed becomes open with Show Less,
        // open becomes closed with Show More.
        errorHtml.append("    <script>");
        errorHtml.append("        function showMoreClicked() {");
        errorHtml.append("                    const errorWebpageBlock = document.getElementById(\"showmore\").closest('div.error-webpage-block');");
        errorHtml.append("                    if (errorWebpageBlock.classList.contains('open')) {");
        errorHtml.append("                        document.getElementById(\"showmore\").textContent = 'Show More';");
        errorHtml.append("                    } else {");
        errorHtml.append("                        document.getElementById(\"showmore\").textContent = 'Show Less';");
        errorHtml.append("                    }");
        errorHtml.append("                    errorWebpageBlock.classList.toggle('open');");
        errorHtml.append("        }");
        errorHtml.append("    </script>");
        errorHtml.append("</body>");
        errorHtml.append("</html>");

        return errorHtml.toString();
    }

    /**
     * Escapes the five characters that matter in text and in quoted attributes. Null returns null.
     * Each character is handled once, so "&lt;" becomes "&amp;lt;" and nothing is escaped twice.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        // The builder starts at the input length and grows as entities lengthen the output. For
        // example, a<"b" becomes a&lt;&quot;b&quot;.
        StringBuilder escaped = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&' -> escaped.append("&amp;");
                case '<' -> escaped.append("&lt;");
                case '>' -> escaped.append("&gt;");
                case '"' -> escaped.append("&quot;");
                case '\'' -> escaped.append("&#39;");
                // All other characters, including non-ASCII text, are copied unchanged; the page
                // declares UTF-8 in its meta tag.
                default -> escaped.append(c);
            }
        }
        return escaped.toString();
    }
    
}
