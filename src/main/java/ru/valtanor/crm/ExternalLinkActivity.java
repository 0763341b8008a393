/*
 * Forwards a link carried in the "u" query parameter of the launching intent to another app. The
 * link must be shorter than 2049 characters and free of control characters. It must also be a tel
 * link with a plain phone pattern, use the tg, telegram, vk, whatsapp or geo scheme, or be https
 * on a fixed list of messenger and map hosts. If opening fails, a web equivalent is tried for some
 * schemes. The activity always finishes, with a toast when the link is rejected or nothing handles
 * it.
 */
package ru.valtanor.crm;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import java.util.Locale;

/** External link handoff bridge. */
public class ExternalLinkActivity extends Activity {

    /**
     * Accepts the exact host or any subdomain: "m.vk.com" matches "vk.com", but "notvk.com" does
     * not because the dot is required. Callers pass an already lowercased host.
     */
    public static boolean hostMatches(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Returns false when no activity handles the link or the launch is denied, so the caller can
     * try a fallback.
     */
    public final boolean openExternally(Uri target) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, target)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException
                | SecurityException ignored) {
            return false;
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri incoming = getIntent() == null ? null : getIntent().getData();
        String rawTarget = incoming == null ? null : incoming.getQueryParameter("u");
        Uri target = null;
        // A missing, empty or over-2048-character value leaves target null, which ends in the
        // invalid-link toast.
        if (rawTarget != null && !rawTarget.isEmpty() && rawTarget.length() <= 2048) {
            boolean clean = true;
            for (int i = 0; i < rawTarget.length(); i++) {
                if (Character.isISOControl(rawTarget.charAt(i))) {
                    clean = false;
                    break;
                }
            }
            if (clean) {
                try {
                    target = Uri.parse(rawTarget);
                } catch (Throwable ignored) {
                    target = null;
                }
            }
        }
        if (target == null) {
            Toast.makeText(this, R.string.external_link_invalid, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        String scheme = target.getScheme() == null
                ? "" : target.getScheme().toLowerCase(Locale.ROOT);
        if ("tel".equals(scheme)) {
            String number = target.getSchemeSpecificPart();
            // Allows 2 to 48 characters drawn from digits, +, *, #, parentheses, comma, dot,
            // semicolon, space and hyphen, so any letter makes the link invalid.
            if (number == null
                    || !number.matches("[+0-9*#(),.; -]{2,48}")) {
                Toast.makeText(this, R.string.external_link_invalid, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        } else if (!"tg".equals(scheme) && !"telegram".equals(scheme)
                && !"vk".equals(scheme) && !"whatsapp".equals(scheme)
                && !"geo".equals(scheme)) {
            if (!"https".equals(scheme)) {
                Toast.makeText(this, R.string.external_link_invalid, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // A missing host becomes an empty string, which matches no listed domain.
            String host = target.getHost() == null
                    ? "" : target.getHost().toLowerCase(Locale.ROOT);
            boolean allowedHost = hostMatches(host, "t.me")
                    || hostMatches(host, "telegram.me")
                    || hostMatches(host, "vk.com") || hostMatches(host, "vk.me")
                    || hostMatches(host, "wa.me")
                    || hostMatches(host, "whatsapp.com")
                    || hostMatches(host, "google.com")
                    || hostMatches(host, "google.ru")
                    || hostMatches(host, "maps.google.com")
                    || hostMatches(host, "yandex.ru")
                    || hostMatches(host, "yandex.com")
                    || hostMatches(host, "2gis.ru");
            if (!allowedHost) {
                Toast.makeText(this, R.string.external_link_invalid, Toast.LENGTH_LONG).show();
                finish();
                return;
            }
        }
        if (!openExternally(target)) {
            Uri retry = null;
            // getQueryParameter throws on opaque URIs, so only hierarchical targets and geo links,
            // whose query is read from a hierarchical copy, get a retry.
            if (target.isHierarchical() || "geo".equals(scheme)) {
                if ("https".equals(scheme)) {
                    // No web fallback for https links.
                } else if ("tg".equals(scheme)
                        || "telegram".equals(scheme)) {
                    // A tg link with one valid domain and at most one start value of 1–64
                    // characters from letters, digits, "_" or "-" retries as the web profile page,
                    // with start appended if given. A repeated domain, repeated start or malformed
                    // start leaves retry null. A missing or malformed domain retries the messenger
                    // site root.
                    String domain = target.getQueryParameter("domain");
                    if (domain != null
                            && domain.matches("[A-Za-z0-9_]{3,64}")) {
                        String start = target.getQueryParameter("start");
                        int domains = target.getQueryParameters("domain")
                                .size();
                        int starts = target
                                .getQueryParameters("start").size();
                        String targetUrl = null;
                        if (domains == 1
                                && domain.matches("[A-Za-z0-9_]{3,64}")
                                && starts <= 1) {
                            if (starts == 0) {
                                targetUrl = "https://t.me/" + domain;
                            } else if (starts == 1 && start != null
                                    && start.matches("[A-Za-z0-9_-]{1,64}")) {
                                targetUrl = "https://t.me/" + domain
                                        + "?start=" + start;
                            }
                        }
                        if (targetUrl != null) {
                            retry = Uri.parse(targetUrl);
                        }
                    } else {
                        retry = Uri.parse("https://t.me/");
                    }
                } else if ("whatsapp".equals(scheme)) {
                    String phone = target.getQueryParameter("phone");
                    if (phone != null) {
                        // Non-digits are stripped, so "+7 900 1" becomes "79001". When nothing is
                        // left, the retry is the service's home page.
                        phone = phone.replaceAll("[^0-9]", "");
                    }
                    retry = Uri.parse(phone != null && !phone.isEmpty()
                            ? "https://wa.me/" + phone
                            : "https://www.whatsapp.com/");
                } else if ("vk".equals(scheme)) {
                    retry = Uri.parse("https://vk.com/");
                } else if ("geo".equals(scheme)) {
                    // The q parameter is preferred, otherwise the scheme-specific part is used; it
                    // is URL-encoded into a map search.
                    String query = Uri.parse("geo://" + target.getEncodedSchemeSpecificPart())
                            .getQueryParameter("q");
                    retry = Uri.parse("https://www.google.com/maps/search/?api=1&query=" + Uri.encode(
                            query == null ? target.getSchemeSpecificPart() : query));
                }
            }
            // Shows the no-handler toast when no retry was built or the retry failed as well.
            if (retry == null || !openExternally(retry)) {
                Toast.makeText(this, R.string.external_link_no_handler, Toast.LENGTH_LONG).show();
            }
        }
        finish();
    }

}
