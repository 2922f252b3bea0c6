package mark.via.homepage;

import android.content.Context;
import android.graphics.Color;
import android.util.Pair;

import app.resources.LayoutDirectionUtils;
import app.resources.Dimens;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.List;

import app.browser.util.UrlUtils;
import app.picker.DataChecker;
import mark.via.gip.R;
import mark.via.util.IconUtils;
import mark.via.util.FileSizeUtil;
import mark.via.home.model.AddressBarLayout;
import mark.via.home.model.BackgroundInfo;
import mark.via.home.model.CustomInfo;
import mark.via.home.model.FavoriteInfo;
import mark.via.home.model.LogoInfo;
import mark.via.backup2.AppConfig;
import mark.via.model.HistoryItem;
import mark.via.viewmodel.AppHolder;
import mark.via.web.HtmlTemplates;

public class HomepageGenerator {
    /**
     * Alternating host and color strings: each host at an even index is followed by its CSS color
     * at the next index.
     */
    private static final String[] siteColors = new String[]{
            "bilibili.com",
            "#fb7299",
            "douban.com",
            "#00b51d",
            "baidu.com",
            "#2932e1",
            "sogou.com",
            "#fe650f",
            "chouti.com",
            "#f49a00",
            "youtube.com",
            "#ff0002",
            "google.com",
            "#4385f4",
            "weibo.com",
            "#e6172d",
            "weibo.cn",
            "#e6172d",
            "weixin.qq.com",
            "#2ba245",
            "csdn.net",
            "#ff4d4d",
            "jianshu.com",
            "#f0715c"
    };

    public static Observable<String> prepareHomepage(final Context context) {
        // Settings
        final HomepageStyle settings = loadSettings(context);

        final File file = new File(context.getFilesDir(), "homepage.css");

        final String cssFilePath = file.getAbsolutePath();
        final File htmlFile = new File(context.getFilesDir(), "homepage2.html");
        final String htmlFilePath = htmlFile.getAbsolutePath();

        return Observable.zip(
                writeStyleAsync(settings, cssFilePath),
                writeHtmlAsync(context, htmlFilePath, cssFilePath),
                (css, html) -> "file://" + html);
    }

    private static Observable<String> writeHtmlAsync(final Context context, final String htmlFilePath, final String cssFilePath) {
        // fromCallable defers writeHtml until subscription, and subscribeOn moves that work to an
        // IO thread.
        return Observable.fromCallable(() -> writeHtml(context, htmlFilePath, cssFilePath)).subscribeOn(Schedulers.io());
    }

    public static String generateHomepage(final Context context) {
        // Settings
        final HomepageStyle settings = loadSettings(context);

        final File file = new File(context.getFilesDir(), "homepage.css");

        final String cssFilePath = file.getAbsolutePath();
        final File htmlFile = new File(context.getFilesDir(), "homepage2.html");
        final String htmlFilePath = htmlFile.getAbsolutePath();

        writeStyle(settings, cssFilePath);
        writeHtml(context, htmlFilePath, cssFilePath);

        return "file://" + htmlFilePath;
    }

    /**
     * Rewrites only the stylesheet. The HTML links to that file, so a reload shows the new rules
     * without a new page. writeStyle still writes nothing unless flag 12 is set or the file is
     * missing.
     */
    public static void updateStyle(final Context context) {
        final HomepageStyle settings = loadSettings(context);

        final File file = new File(context.getFilesDir(), "homepage.css");
        final String cssFilePath = file.getAbsolutePath();

        writeStyle(settings, cssFilePath);
    }

    private static Observable<String> writeStyleAsync(final HomepageStyle settings, final String cssFilePath) {
        // settings and path are wrapped in a Pair so that writeStyle runs inside map, at
        // subscription time and on the IO scheduler, rather than when the Observable is built.
        return Observable.just(new Pair<>(settings, cssFilePath))
                .map(pair -> writeStyle(pair.first, pair.second))
                .subscribeOn(Schedulers.io());
    }

    private static String writeHtml(final Context context, final String htmlFilePath, final String cssFilePath) {
        final AppConfig appConfig = AppConfig.getInstance(context);
        // The page is rebuilt when either DataChecker flag 1 or 13 is set, or when the file does
        // not exist yet. Otherwise the existing file is kept and only its path is returned.
        if (DataChecker.getInstance().isChecked(1)
                || DataChecker.getInstance().isChecked(13)
                || !new File(htmlFilePath).exists()) {
            try {
                // FileWriter opens the file from the start, so the old page is replaced rather
                // than appended to.
                final BufferedWriter writer = new BufferedWriter(new FileWriter(htmlFilePath));
                try {
                    // The stylesheet is linked by its absolute filesystem path, the same path
                    // writeStyle writes to. The title string comes from resources.
                    writer.write(HtmlTemplates.head(context.getString(R.string.ge),
                            "<link rel=\"stylesheet\" href=\"" + cssFilePath + "\">" +
                                    "<style></style>"));
                    // Opens the #content wrapper that the generated CSS positions. It is closed by
                    // the final write below.
                    writer.write("<body><div class='frosted-glass'></div><div id=\"content\">");

                    boolean isMiddleLayout = appConfig.getLayoutMode() == -2 || LayoutDirectionUtils.isWideScreen(context);

                    // Write search part
                    writer.write(searchPartHtml(context));

                    // Write bookmark part
                    final List<HistoryItem> L = AppHolder.getDataStore().listAllEntries();
                    // With no stored entries, the whole bookmark section is left out. Otherwise
                    // boxes appear in the order listAllEntries returns them.
                    if (!L.isEmpty()) {
                        writer.write("<div id=\"bookmark_part\"><div id=\"box_container\">");
                        final Iterator<HistoryItem> iterator = L.iterator();
                        // FavoriteInfo is read once, so every box shares the same hide-color and
                        // hide-image flags.
                        final FavoriteInfo favoriteInfo = appConfig.getFavoriteInfo();
                        while (iterator.hasNext()) {
                            final HistoryItem bookmark = iterator.next();
                            writer.write(boxHtml(bookmark.getUrl(), bookmark.getTitle(),
                                    favoriteInfo.isColorHidden(), favoriteInfo.isImageHidden()));
                        }
                        writer.write("</div></div>");
                    }

                    // The script follows the markup, then #content, body and html are closed in
                    // that order.
                    writer.write(HtmlTemplates.script(HtmlTemplates.homepageScript()));
                    writer.write("</div></body></html>");
                    writer.flush();
                    // Flags are cleared only after everything has been written and flushed. If any
                    // write throws, they stay set and the next call rebuilds the page again.
                    DataChecker.getInstance().uncheck(13);
                    DataChecker.getInstance().uncheck(1);
                } catch (final Throwable th) {
                    // The writer is closed before the original Throwable is rethrown. A failure in
                    // close is swallowed so it cannot replace that error, which the outer catch
                    // then prints.
                    try {
                        writer.close();
                    } catch (Throwable th2) {
                    }
                    throw th;
                }
                writer.close();
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }
        // Returned whether the file was rebuilt, reused or failed to write.
        return htmlFilePath;
    }

    private static String writeStyle(final HomepageStyle settings, final String cssFilePath) {
        try {
            // Rebuilds when DataChecker flag 12 is set or the stylesheet does not exist. Otherwise
            // the file and flag are left untouched.
            if (DataChecker.getInstance().isChecked(12) || !new File(cssFilePath).exists()) {
                final BufferedWriter writer = new BufferedWriter(new FileWriter(cssFilePath));
                try {
                    // Used variables
                    final boolean isRTL = settings.isRtl;
                    // Picks light text (#fafafa) in two cases. With no background image, it is
                    // light when in night mode or lightBackground is off. With an image, it is light
                    // only when lightBackground is off.
                    final boolean useLightText = settings.backgroundImage.isEmpty()
                            ? settings.nightMode || !settings.lightBackground
                            : !settings.lightBackground;
                    // One text color serves the logo, URL captions, suggestion cells and, for a
                    // mostly clear search bar, the bar's text.
                    final String textColor = useLightText ? "#fafafa" : "#1b1b1b";
                    final String colorString = "color: " + textColor + ";";
                    // The tap highlight uses the same light or dark tone as the text, at 10%
                    // opacity.
                    final String tapHighlightColor = useLightText ? "rgba(255, 255, 255, 0.1)" : "rgba(0, 0, 0, 0.1)";
                    // One blur rule is reused by the search bar and the suggestion list so both
                    // blur the same way.
                    final String backdropFilterOption = settings.blurEnabled ? "backdrop-filter:blur(10px);" : "";

                    // Universal
                    writer.append("* {padding:0;margin:0;box-sizing:border-box;}");
                    // The focus ring color is fully transparent. RTL adds direction:rtl to the
                    // whole document.
                    writer.append("html{height:100%;")
                            .append(isRTL ? "direction:rtl;" : "")
                            .append("-webkit-tap-highlight-color:")
                            .append(tapHighlightColor)
                            .append(";-webkit-focus-ring-color: rgba(0, 0, 0, 0);}");

                    // Body
                    writer.append("body{min-height:100%;max-width:100%; width: 600px;")
                            .append("background: translate;")
                            .append("margin: auto;text-align: center;}");

                    // Custom size and position for #content
                    writer.append("#content{position: absolute;max-width: 600px;width: 100%;}");
                    // With the search part shown, #content starts 25% down, then height media
                    // queries set fixed offsets. The last matching rule wins, so a 700px-tall
                    // viewport matches the 250 to 650 rules and gets top 195px.
                    if (settings.showSearchPart) {
                        writer.append("#content{top:25%;transition:0.14s;}" +
                                "@media only screen and (min-height:250px){#content{top:62px}}" +
                                "@media only screen and (min-height:350px){#content{top:87px}}" +
                                "@media only screen and (min-height:450px){#content{top:135px}}" +
                                "@media only screen and (min-height:650px){#content{top:195px}}" +
                                "@media only screen and (min-height:850px){#content{top:255px}}");
                    } else {
                        // With search hidden, #content sits 18px from the top and the search
                        // markup is hidden rather than left out of the page.
                        writer.append("#content{top:18px}.search_part{display:none;}");
                    }

                    // Logo
                    writer.append(".logo{")
                            .append("font-size:")
                            .append(String.valueOf(settings.logoFontSize)).append("px;")
                            .append(settings.logoBold ? "font-weight:bold;" : "")
                            .append(settings.logoItalic ? "font-style:italic;" : "")
                            .append(" white-space: normal; word-wrap: break-word; overflow: auto;")
                            .append("text-decoration:none; ")
                            .append(colorString)
                            .append("}");

                    // Image
                    if (!settings.logoUrl.isEmpty()) {
                        // A zero logo width or height emits no rule for that side, leaving it to
                        // the image. In night mode the logo image is dimmed to 75% brightness.
                        writer.append("img.smaller{")
                                .append(settings.logoWidth == 0 ? "" : "width:" + settings.logoWidth + "px;")
                                .append(settings.logoHeight == 0 ? "" : "height:" + settings.logoHeight + "px;")
                                .append("border-radius:").append(String.valueOf(settings.logoRadius)).append("px;")
                                .append("object-fit: cover;}");
                        if (settings.nightMode) {
                            writer.append("img.smaller{-webkit-filter: brightness(75%);filter: brightness(75%);}");
                        }
                    }

                    // Text span
                    writer.append("span {display: block;overflow: hidden;padding-left:5px;vertical-align:middle;}");

                    // Search part
                    writer.append(".search_part{margin-bottom:20px;}");
                    // When the white bar background is at least half opaque, the icon and input
                    // use dark text. With alpha 0.3 they follow textColor, for example light text
                    // on a dark background.
                    final boolean isBlackIcon = settings.searchBarAlpha >= 0.5;
                    // The magnifier is drawn with CSS alone: a bordered circle rotated -45
                    // degrees, plus a :before bar for the handle, both in currentColor.
                    writer.append(".search.icon {" +
                            "color: " + (isBlackIcon ? "#1b1b1b" : textColor) + "; " +
                            "width: 12px; " +
                            "height: 12px; " +
                            "border: solid 2px currentColor; " +
                            "border-radius: 100%; " +
                            "-webkit-transform: rotate(-45deg); " +
                            "transform: rotate(-45deg); " +
                            "text-align: center; " +
                            "margin: auto; " +
                            "} " +
                            ".search.icon:before {" +
                            "content: ''; " +
                            "position: absolute; " +
                            "top: 10px; " +
                            "left: 3px; " +
                            "height: 5px; " +
                            "width: 2px; " +
                            "background-color: currentColor; " +
                            "}");

                    writer.append(".search_bar{display:table; vertical-align:middle;width:90%;max-width:600px;margin:15px auto 0;}");
                    writer.append("#search_input{height:46px;padding:0 12px;width:100%;outline:none;border:none; ")
                            .append("font-size: 15px;")
                            .append("background-color:transparent;")
                            .append("}");
                    // The submit button is hidden by default and floats to the right of the input,
                    // or to the left under RTL.
                    writer.append("#search_submit{display: none;outline:none;height:46px; width: 56px; float:right;")
                            .append("font-size: 15px;")
                            .append(" font-weight:bold; border:none; background-color:transparent; padding: 0 10px;}");

                    // Only the border's alpha comes from settings. Its tone follows useLightText,
                    // white or black.
                    final String searchBarBorderColor = useLightText ? "rgba(255, 255, 255, " + settings.searchBarBorderAlpha + ")" : "rgba(0, 0, 0, " + settings.searchBarBorderAlpha + ")";
                    // Underline mode draws only a bottom border. With width 1, radius 24 and alpha
                    // 0.8, this emits a 1px solid border, 24px corners and a white background at
                    // 0.8.
                    writer.append(".search_bar{" + (settings.searchBarUnderline ? "border-bottom" : "border") + ":" +
                            settings.searchBarBorderWidth + "px solid " + searchBarBorderColor + "; " +
                            "border-radius: " + settings.searchBarRadius + "px; " +
                            "background: rgba(255, 255, 255, " + settings.searchBarAlpha + ");" +
                            backdropFilterOption + "}");
                    writer.append("#search_input,#search_submit{color:").append(isBlackIcon ? "#1b1b1b" : textColor).append(";}");
                    // Without blur the suggestion list is fully opaque. With blur it takes the
                    // bar's alpha so the blur shows through.
                    final float dropdownAlpha = settings.blurEnabled ? settings.searchBarAlpha : 1;
                    final String bgColor = useLightText ? "rgba(51, 51, 51, " + dropdownAlpha + ")" : "rgba(255, 255, 255, " + dropdownAlpha + ")";
                    final String borderColor = useLightText ? "rgba(255, 255, 255, 0.15)" : "rgba(0, 0, 0, 0.15)";
                    // .bdSug_wpr scrolls and is capped at 30% height. It has a 1px border only
                    // without blur, and only its bottom corners are rounded, to the search bar's
                    // radius.
                    writer.append(".bdSug_wpr{overflow-y: scroll !important;max-height:30% !important;" +
                            "background:" + bgColor + " !important;" +
                            backdropFilterOption +
                            "border:" + (settings.blurEnabled ? 0 : 1) + "px solid !important; " +
                            "border-color:" + borderColor + " !important; " +
                            "border-radius:0 0 " + settings.searchBarRadius + "px " + settings.searchBarRadius + "px;" +
                            "}");
                    // Table and cells are made transparent so the wrapper's background shows.
                    // .bdSug_sd is collapsed to zero height and .bdSug_app is hidden.
                    writer.append(".bdSug_wpr table{background:none !important;}" +
                            ".bdSug_wpr td{margin:4px !important;padding:10px !important;color:" + textColor + "; background:none; }" +
                            ".bdSug_sd{height: 0px !important;}" +
                            ".bdSug_app{display:none !important;}");

                    // Bookmark part
                    writer.append("#bookmark_part {text-align: center; max-width:600px; background-color: transparent; margin: 0 auto; padding: 0; border-radius: 0px;}");
                    // font-size 0 removes the gaps that whitespace would leave between the
                    // inline-block boxes. Left alignment is flipped to right under RTL below.
                    writer.append("#box_container{text-align:left;margin:0 auto;font-size: 0;}");

                    // One box
                    writer.append(".box {margin: 4px 9px 4px; width: ").append(String.valueOf(settings.boxWidth)).append("px;border: 0; position:relative; display: inline-block;text-align: center;}");
                    // Each box is given 9px side margins, so it takes boxWidth + 18 px per row.
                    // The anchor is stretched over the whole box so any part of it opens the link.
                    writer.append(".box a {width: 100%;height: 100%;position: absolute;left: 0;top: 0;}");
                    // The overlay carries the favicon background from boxHtml. It matches the
                    // title square's size and radius and sits over it.
                    writer.append(".overlay {position: absolute;left: 0;top: 0;border-radius: ").append(String.valueOf(settings.boxRadius)).append("px;width:")
                            .append(String.valueOf(settings.boxWidth)).append("px;height: ").append(String.valueOf(settings.boxHeight)).append("px;}");
                    // The letter is white on the hashed color, or textColor when box colors are
                    // hidden. Line-height equal to the box height centers it vertically.
                    writer.append(".title {border-radius: ").append(String.valueOf(settings.boxRadius)).append("px; color: ").append(!settings.hideBoxColor ? "#ffffff" : textColor)
                            .append("; width:").append(String.valueOf(settings.boxWidth)).append("px; line-height:").append(String.valueOf(settings.boxHeight))
                            .append("px; height: ").append(String.valueOf(settings.boxHeight)).append("px; ")
                            .append("font-size: 15px;")
                            .append("}");
                    // The caption under each box is one 20px line and clips overflow, so long
                    // titles are cut off.
                    writer.append(".url {" +
                            "margin:2px 0 0;" +
                            "width: " + settings.boxWidth + "px; " +
                            "height: 20px;" +
                            "line-height: 20px;" +
                            "white-space: normal;" +
                            "word-wrap: break-word;" +
                            "overflow: hidden;" +
                            "text-overflow: clip;" +
                            "-o-text-overflow: clip;" +
                            "ms-text-overflow: clip;" +
                            "" +
                            "").append(colorString).append("font-size: 10px;").append("}");

                    // Width of all boxes
                    final int boxSize = settings.boxWidth + 18;
                    // boxSize is one box plus its margins. For width 54: boxSize 72 and maxNum =
                    // 540/72 = 7, so at most seven boxes share a row.
                    final int maxNum = 540 / boxSize;
                    final int addNumEachLine = settings.showSearchPart ? 1 : 0;
                    // Each rule sets the container to exactly i boxes. With search shown, rule i
                    // needs room for i+1 boxes: for boxSize 72, rule 1 needs 144px and rule 7
                    // needs 576px for a 504px container.
                    for (int i = 1; i <= maxNum; i++) {
                        writer.append("@media only screen and (min-width:").append(String.valueOf((i + addNumEachLine) * boxSize)).append("px){#box_container{width:")
                                .append(String.valueOf(boxSize * i)).append("px}}");
                    }

                    // RTL layout
                    if (isRTL) {
                        // RTL right-aligns the boxes and moves the submit button to the left side.
                        writer.append("#box_container{text-align:right;}#search_submit{float:left;}");
                    }
                    writer.append(".sort-ghost {opacity: 0.3;}");

                    // Custom CSS comes last so its rules win over generated rules of equal
                    // specificity.
                    writer.append(settings.customCss);

                    writer.flush();
                    // Flag 12 is cleared only after a full write and flush. If anything throws, it
                    // stays set for the next call.
                    DataChecker.getInstance().uncheck(12);
                } catch (Throwable th2) {
                    try {
                        writer.close();
                    } catch (Throwable th3) {
                    }
                    throw th2;
                }
                writer.close();
            }
        } catch (Exception e) {
            // Errors are only printed. The path below is returned whether or not the file was
            // written.
            e.printStackTrace();
        }
        return cssFilePath;
    }

    /**
     * Adds a fully opaque alpha byte to the 24-bit RGB from hashColor, giving an Android ARGB int:
     * 0x96D95A becomes 0xFF96D95A.
     */
    public static int opaqueColor(final String url) {
        return 0xFF000000 | HomepageGenerator.hashColor(url);
    }

    private static String boxHtml(final String url, final String title, final boolean hideColor, final boolean hideImage) {
        // Tags are stripped with a non-greedy match: "<b>News</b> Today" becomes "News Today".
        final String _title = title.replaceAll("<.*?>", "");
        final String boxColor = hexColor(url);
        // A '%' in the host becomes "%25" before IconUtils builds the icon URL from it.
        final String logoUrl = "background: url('" + IconUtils.getIconUrl(UrlUtils.getHost(url, false).replace("%", "%25")) + "') no-repeat;" +
                "background-size: cover;" +
                "background-position:center center;";
        // The colored square shows the first character of the trimmed title, escaped; a blank
        // title leaves it empty. The title, caption and href are all escaped, since they go into
        // text and quoted attributes.
        String sb = "<div class=\"box\">" +
                "<p class=\"title\"" +
                (hideColor ? "" : " style=\"background:" + boxColor + ";\"") +
                ">" +
                (_title.trim().length() >= 1 ? escapeHtml(_title.trim().substring(0, 1)) : "") +
                "</p>" +
                "<div class=\"overlay\"" +
                (hideImage ? "" : " style=\"" + logoUrl + "\"") +
                "></div>" +
                "<p class=\"url\">" +
                escapeHtml(_title) +
                "</p>" +
                "<a href=\"" + escapeHtml(url) + "\" title=\"" + escapeHtml(_title) + "\"></a>" +
                "</div>";
        return sb;
    }

    // Escapes text so it can be placed in HTML content or a quoted attribute
    private static String escapeHtml(final String text) {
        // '&' is replaced first so the entities added by later steps are not escaped again: "<"
        // ends as "&lt;", not "&amp;lt;".
        return text.replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    private static String hexColor(final String url) {
        // Each component is at least 90, so the red byte is never zero and toHexString always
        // gives six digits, a full CSS hex color.
        return "#" + Integer.toHexString(hashColor(url));
    }

    private static HomepageStyle loadSettings(final Context context) {
        // Fills a fresh HomepageStyle from AppConfig. Unset (zero) sizes get the defaults worked
        // out below.
        AppConfig appConfig = AppHolder.getConfig();
        final HomepageStyle settings = new HomepageStyle();
        settings.nightMode = appConfig.isNightMode();
        settings.isRtl = LayoutDirectionUtils.isRtl(context);
        settings.backgroundColor = appConfig.getBackgroundColor();
        settings.backgroundImage = appConfig.getBackgroundImage();

        // Favorite specs
        final FavoriteInfo favoriteInfo = appConfig.getFavoriteInfo();
        settings.boxHeight = favoriteInfo.getHeight();
        final int boxWidth = favoriteInfo.getWidth();
        settings.boxWidth = boxWidth;
        // A zero height takes the width, or 54 if both are zero. A zero width then takes the
        // height: width 0 and height 40 gives a 40x40 box.
        if (settings.boxHeight == 0) {
            settings.boxHeight = boxWidth == 0 ? 54 : boxWidth;
        }
        if (boxWidth == 0) {
            settings.boxWidth = settings.boxHeight;
        }
        // The radius setting is a percentage of half the shorter side, halved with integer
        // division first: 54x54 at 50% gives 27 * 0.5 = 13.5, cast to 13.
        settings.boxRadius = (int) ((Math.min(settings.boxWidth, settings.boxHeight) / 2) * (favoriteInfo.getRadius() / 100f));

        settings.hideBoxColor = favoriteInfo.isColorHidden();

        // Icon specs
        final LogoInfo logoInfo = appConfig.getLogoInfo();
        settings.logoHeight = logoInfo.getHeight();
        settings.logoWidth = logoInfo.getWidth();
        // Only when both logo sides are zero does the height become 72. The width stays 0, so
        // writeStyle sets no CSS width.
        settings.logoHeight = (settings.logoWidth == 0 && settings.logoHeight == 0) ? 72 : settings.logoHeight;
        // A percentage of half the longer side: height 72, width 0 and radius 50 give 36 * 0.5 =
        // 18.
        settings.logoRadius = (int) ((Math.max(settings.logoHeight, settings.logoWidth) / 2) * (logoInfo.getRadius() / 100f));

        // Logo specs
        settings.logoFontSize = logoInfo.getTextSize();
        settings.logoBold = logoInfo.isBold();
        settings.logoItalic = logoInfo.isItalic();

        // Search box specs
        final AddressBarLayout searchBox = appConfig.getAddressBarLayout();
        settings.searchBarUnderline = searchBox.isUnderline();
        // Underline mode forces a fully transparent bar, which in writeStyle also keeps the icon
        // on textColor. Otherwise config percentages become 0 to 1.
        settings.searchBarAlpha = settings.searchBarUnderline ? 0 : searchBox.getAlpha() / 100f;
        settings.searchBarBorderAlpha = searchBox.getBorderAlpha() / 100f;
        settings.searchBarBorderWidth = searchBox.getBorderWidth();
        // The radius percentage applies to the border width plus 23: 100% with a 1px border gives
        // 24px. Underline mode has no radius.
        settings.searchBarRadius = settings.searchBarUnderline ? 0 : (int) ((searchBox.getRadius() / 100f) * (settings.searchBarBorderWidth + 23));

        final CustomInfo customInfo = appConfig.getCustomInfo();
        settings.showSearchPart = !customInfo.isSearchHidden();
        settings.blurEnabled = customInfo.isBlurEnabled();
        // The mask alpha is capped at 0.8, so a setting of 95 becomes 0.8.
        settings.maskAlpha = Math.min(0.8f, customInfo.getMaskAlpha() / 100f);
        final BackgroundInfo bgSetting = appConfig.getBackgroundInfo();
        // Night mode always counts as not light. Otherwise an explicit light-mode override wins,
        // and failing that the background color's lightness decides.
        settings.lightBackground = !settings.nightMode && (bgSetting.hasLightModeOverride() ? bgSetting.isLightMode() : Dimens.isLightColor(settings.backgroundColor));

        settings.customCss = appConfig.getCustomCss();
        return settings;
    }

    public static int hashColor(final String url) {
        // Takes three hex digits from the start, the three ending at the middle, and the last
        // three of the MD5 of the URL. Each is reduced to 90..217: "fff" = 4095 % 128 + 90 = 217,
        // "abc" = 2748 % 128 + 90 = 150.
        final String md5S = FileSizeUtil.md5(url);
        final String rStr = md5S.substring(0, 3);
        final String gStr = md5S.substring(md5S.length() / 2 - 3, md5S.length()/ 2);
        final String bStr = md5S.substring(md5S.length() - 3);
        final int r = Integer.parseInt(rStr, 16) % 128 + 90;
        final int g = Integer.parseInt(gStr, 16) % 128 + 90;
        final int b = Integer.parseInt(bStr, 16) % 128 + 90;
        return (((r << 16) | (g << 8)) | b);
    }

    private static String logoHtml(final Context context) {
        final AppConfig appConfig = AppConfig.getInstance(context);
        // A configured logo is inserted into the page as raw HTML. An empty one falls back to the
        // bundled SVG image.
        return appConfig.getLogo().isEmpty() ? "<img class=\"smaller\" src=\"file:///android_asset/logo.svg\" />" : appConfig.getLogo();
    }

    private static String searchPartHtml(final Context context) {
        // Clicking the logo calls window.via.cmd(257). The form, button and input call the page
        // script functions search(), showButton() and hideButton().
        return "<div class=\"search_part\">" +
                "<a class=\"logo\" onclick=\"window.via.cmd(257);\" title=\"" + context.getString(R.string.g) + "\">" +
                logoHtml(context) +
                "</a>" +
                "<form onsubmit=\"return search()\" class=\"search_bar\" title=\"" + context.getString(R.string.kf) + "\">" +
                "<button onclick=\"search()\" id=\"search_submit\" value=\"\" aria-label=\"" + context.getString(R.string.ip) + "\"><div class=\"search icon\"></div></button>" +
                "<span><input class=\"search\" onfocus=\"showButton()\" onblur=\"hideButton()\" type=\"text\" value=\"\" autocomplete=\"off\" id=\"search_input\" title=\"" +
                context.getString(R.string.kf) + "\"></span>" +
                "</form>" +
                "</div>";
    }

    /**
     * Mutable holder passed from loadSettings to writeStyle. Field defaults apply only where
     * loadSettings leaves a field unassigned.
     */
    private static class HomepageStyle {
        // Background
        public boolean isRtl = false;
        public boolean nightMode = false;
        public int backgroundColor = Color.BLUE;
        public String backgroundImage = "";
        public float maskAlpha = 1.0f;
        public boolean blurEnabled = false;
        public boolean lightBackground = false;

        // Favorite box
        public int boxWidth = 54;
        public int boxHeight = 54;
        /**
         * Initializers run in order, so this uses the default height 54 and starts at 27, as does
         * logoRadius below.
         */
        public int boxRadius = boxHeight / 2;
        public boolean hideBoxColor = false;

        // Logo image
        public String logoUrl = "file:///android_asset/logo.svg";
        public int logoWidth = 0;
        public int logoHeight = 54;
        public int logoRadius = logoHeight / 2;

        // Logo text
        public int logoFontSize = 28;
        public boolean logoBold = true;
        public boolean logoItalic = false;

        // Address bar
        public int searchBarRadius = 100;
        public float searchBarAlpha = 0f;
        public int searchBarBorderWidth = 1;
        public float searchBarBorderAlpha = 0.5f;
        public boolean searchBarUnderline = false;

        /**
         * These two have no initializer. loadSettings assigns both before writeStyle reads them.
         */
        public boolean showSearchPart;
        public String customCss;
    }
}
