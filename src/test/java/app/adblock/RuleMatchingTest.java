/*
 * Tests AdBlocker end to end with custom filter rules. Each test builds a blocker from rule lines
 * and then queries URLs against a page URL. It covers URL patterns, rule options, exception rules,
 * element-hiding CSS and subscription entries. Rule building happens on BackgroundTaskRunner, so
 * tests wait on a latch before querying and again after any change.
 */
package app.adblock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.adblock.rule.FilterRule;
import mark.via.util.BackgroundTaskRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleMatchingTest {

    /**
     * A fresh directory named by nanoTime keeps each blocker's subscription file apart. Rules are
     * joined with a literal backslash-n inside the JSON string, so parsing turns them back into
     * separate lines. Quotes are escaped, so ##a[href="x,y"] survives as one rule. The latch task
     * is queued after the import, so the wait proves the build is done only if the runner runs
     * tasks in order.
     */
    private static AdBlocker blocker(String... rules) throws InterruptedException {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules" + System.nanoTime());
        dir.mkdirs();
        AdBlocker blocker = AdBlocker.create(RuntimeEnvironment.getApplication(), new File(dir, "subs.txt").getPath(), "", true);
        blocker.importSettings("{\"custom\":\"" + String.join("\\n", rules).replace("\"", "\\\"") + "\"}");
        CountDownLatch built = new CountDownLatch(1);
        BackgroundTaskRunner.execute(built::countDown);
        assertTrue(built.await(5, TimeUnit.SECONDS));
        return blocker;
    }

    /**
     * The page the requests come from, used as the first-party document for most checks.
     */
    private static final String PAGE = "https://www.site.com/page";

    @Test
    public void patternsAnchorsAndSeparators() throws InterruptedException {
        // ||ads.net^ matches the domain and its subdomains in any case, but not badads.net, and
        // not ads.network because ^ needs a separator after "net". A leading | anchors at the URL
        // start and a trailing | at its end. In banner*728^ the 9 after 728 is no separator. The
        // /…/ rule is a regex that matches case-insensitively. A bare * is dropped.
        AdBlocker b = blocker("||ads.net^", "|https://start.org/x", "/end.gif|", "banner*728^", "/\\/ad[0-9]+\\.png/", "*");
        assertTrue(b.shouldBlockUrl("https://ads.net/a.js", PAGE));
        assertTrue(b.shouldBlockUrl("http://cdn.ADS.net", PAGE));
        assertFalse(b.shouldBlockUrl("https://badads.net/a.js", PAGE));
        assertFalse(b.shouldBlockUrl("https://ads.network/a.js", PAGE));
        assertTrue(b.shouldBlockUrl("https://start.org/xyz", PAGE));
        assertFalse(b.shouldBlockUrl("http://other.com/?u=https://start.org/x", PAGE));
        assertTrue(b.shouldBlockUrl("https://a.com/img/end.gif", PAGE));
        assertFalse(b.shouldBlockUrl("https://a.com/img/end.gif?x", PAGE));
        assertTrue(b.shouldBlockUrl("https://a.com/banner_300x728/", PAGE));
        assertFalse(b.shouldBlockUrl("https://a.com/banner_300x7289", PAGE));
        assertTrue(b.shouldBlockUrl("https://a.com/AD12.png", PAGE));
        assertFalse(b.shouldBlockUrl("https://a.com/ad.png", PAGE));
        assertFalse("a bare * is skipped", b.shouldBlockUrl("https://a.com/", PAGE));
    }

    @Test
    public void optionsLimitWhatMatches() throws InterruptedException {
        AdBlocker b = blocker("/Track.js$match-case", "||img.net^$image", "||noimg.net^$~image", "||third.net^$third-party",
                "||first.net^$~third-party", "||dom.net^$domain=site.com|~www.site.com", "||dom2.net^$domain=site.com",
                "||odd.net^$unknown-option", "||pop.net^$document");
        assertTrue(b.shouldBlockUrl("https://a.com/Track.js", PAGE));
        assertFalse(b.shouldBlockUrl("https://a.com/track.js", PAGE));
        assertTrue(b.shouldBlockUrl("https://img.net/a.png", PAGE));
        assertFalse(b.shouldBlockUrl("https://img.net/a.js", PAGE));
        assertTrue(b.shouldBlockUrl("https://noimg.net/a.js", PAGE));
        assertFalse(b.shouldBlockUrl("https://noimg.net/a.jpg", PAGE));
        assertTrue(b.shouldBlockUrl("https://third.net/a", PAGE));
        assertFalse(b.shouldBlockUrl("https://cdn.third.net/a", "https://third.net/"));
        assertTrue(b.shouldBlockUrl("https://first.net/a", "https://www.first.net/"));
        assertFalse(b.shouldBlockUrl("https://first.net/a", PAGE));
        assertFalse(b.shouldBlockUrl("https://dom.net/a", PAGE));
        assertTrue(b.shouldBlockUrl("https://dom.net/a", "https://m.site.com/"));
        assertTrue(b.shouldBlockUrl("https://dom2.net/a", PAGE));
        assertFalse(b.shouldBlockUrl("https://dom2.net/a", "https://other.com/"));
        assertFalse("unknown options skip the rule", b.shouldBlockUrl("https://odd.net/a", PAGE));
        assertFalse("document only on exceptions", b.shouldBlockUrl("https://pop.net/a", PAGE));
    }

    @Test
    public void exceptionsAllowRequestsAndPages() throws InterruptedException {
        // The $script exception allows a.js but not a.png. The $document exception on trusted.com
        // allows everything loaded from that page. genericblock on shop.com turns off rules
        // without a domain= option but keeps spec.net's domain-specific one. matchUrl returns null
        // when no rule matches at all.
        AdBlocker b = blocker("||ads.net^", "@@||ads.net/ok/$script", "@@||trusted.com^$document",
                "||gen.net^", "||spec.net^$domain=shop.com", "@@||shop.com^$genericblock");
        assertTrue(b.matchUrl("https://ads.net/ok/a.js", PAGE).isAllowed());
        assertTrue(b.shouldBlockUrl("https://ads.net/ok/a.png", PAGE));
        assertFalse(b.shouldBlockUrl("https://ads.net/x.js", "https://trusted.com/"));
        assertNull(b.matchUrl("https://clean.org/x.js", PAGE));
        assertFalse(b.shouldBlockUrl("https://gen.net/a", "https://shop.com/"));
        assertTrue(b.shouldBlockUrl("https://spec.net/a", "https://shop.com/"));
        // addException rebuilds in the background, hence the second latch. It is stored as a
        // document exception rule for the domain. Once disabled, matchUrl returns null even for a
        // URL a rule covers.
        b.addException("site.com");
        CountDownLatch built = new CountDownLatch(1);
        BackgroundTaskRunner.execute(built::countDown);
        assertTrue(built.await(5, TimeUnit.SECONDS) && !b.shouldBlockUrl("https://ads.net/x.js", PAGE));
        assertTrue(b.hasRule("@@||site.com^$document"));
        b.setEnabled(false);
        assertNull(b.matchUrl("https://ads.net/x.js", "https://a.org/"));
    }

    @Test
    public void hidingRulesWithDomainsAndExceptions() throws InterruptedException {
        AdBlocker b = blocker("##.ad", "site.com,other.org##.promo", "~site.com##.everywhere", "site.com#@#.ad",
                "##.gone", "#@#.gone", "##div:has-text(x)", "##a[href=\"x,y\"]", "##.x,.y", "ab,shop.com##.short",
                "@@||quiet.com^$elemhide", "##.generic", "loud.com##.own", "@@||loud.com^$generichide");
        assertEquals(Set.of(".ad", ".everywhere", ".x", ".y", ".generic"), hidden(b.getHidingCss("other.com")));
        assertEquals(Set.of(".promo", ".x", ".y", ".generic"), hidden(b.getHidingCss("www.site.com")));
        assertEquals(Set.of(".ad", ".everywhere", ".x", ".y", ".generic", ".short"), hidden(b.getHidingCss("shop.com")));
        assertEquals("", b.getHidingCss("quiet.com"));
        assertEquals(".own{display: none !important}", b.getHidingCss("loud.com"));
    }

    /**
     * Splits the single CSS rule back into selectors and also on commas, so ".x,.y" yields both
     * pieces. An empty string fails the endsWith check, so an empty result is tested with
     * assertEquals instead.
     */
    private static Set<String> hidden(String css) {
        assertTrue(css.endsWith("{display: none !important}"));
        return new HashSet<>(Arrays.asList(css.split("\\{display: none !important}|,")));
    }

    @Test
    public void subscriptionEntriesRoundTrip() {
        // A subscription survives serialize/deserialize enabled. Equality ignores the case of
        // scheme and host. An empty or non-URL string gives null.
        FilterRule rule = FilterRule.deserialize(new FilterRule("https://lists.example/a.txt").serialize());
        assertEquals("https://lists.example/a.txt", rule.getUrl());
        assertTrue(rule.isEnabled());
        assertEquals(rule, new FilterRule("HTTPS://LISTS.example/a.txt"));
        assertNull(FilterRule.deserialize(""));
        assertNull(FilterRule.deserialize("not a url"));
    }
}
