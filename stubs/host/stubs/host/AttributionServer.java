package stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the attribution (install-tracking) server that the bundled com.talmedex library
 * calls, for runs and tests on this machine; VideServer serves it under /cgi-bin on its own port.
 * notify.pl gives each new install a sid (answered as plain text; "1" when the sid sent is already
 * known), customeventnotify.pl records events, bonusenginegeturl.pl answers the sid's invitation
 * URL, and a GET on that URL marks the caller's address, so the next new install from that address
 * counts as invited by the sid (bonusenginegetinvitedinstalls.pl counts them, up to the given level).
 */
public class AttributionServer {

    private final String mBaseUrl;
    private final Map<String, Install> mInstalls = new LinkedHashMap<>();
    private final Map<String, String> mClicks = new HashMap<>();
    private int mNextSid;

    static final class Install {
        String sid, did, inviter;
        List<String> events = new ArrayList<>();
    }

    AttributionServer(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    public synchronized void reset() {
        mInstalls.clear();
        mClicks.clear();
        mNextSid = 100001;
    }

    /** The sids given out so far, oldest first. */
    public synchronized List<String> sids() {
        return new ArrayList<>(mInstalls.keySet());
    }

    /** The custom events received for the sid, or null for an unknown sid. */
    public synchronized List<String> events(String sid) {
        Install i = mInstalls.get(sid);
        return i == null ? null : new ArrayList<>(i.events);
    }

    synchronized VideServer.Reply handle(VideServer.Req r, String remoteAddress) {
        Install known = mInstalls.get(r.param("sid"));
        switch (r.path) {
            case "/cgi-bin/notify.pl":
                if (known != null) return text(200, "1");
                for (Install i : mInstalls.values()) {
                    if (i.did != null && i.did.equals(r.param("did"))) return text(200, i.sid);
                }
                Install install = new Install();
                install.sid = String.valueOf(mNextSid++);
                install.did = r.param("did");
                install.inviter = mClicks.remove(remoteAddress);
                mInstalls.put(install.sid, install);
                return text(200, install.sid);
            case "/cgi-bin/customeventnotify.pl":
                if (known == null) return text(404, "error: unknown sid");
                known.events.add(r.param("cename"));
                return text(200, "1");
            case "/cgi-bin/bonusenginegeturl.pl":
                return known == null ? text(404, "error: unknown sid") : text(200, mBaseUrl + "/promo/" + known.sid);
            case "/cgi-bin/bonusenginegetinvitedinstalls.pl":
                // an unknown sid has invited nobody
                return text(200, String.valueOf(known == null ? 0 : invited(known.sid, (int) Math.max(1, r.num("level", 1)))));
            default:
                if (r.path.startsWith("/promo/") && mInstalls.containsKey(r.path.substring(7))) {
                    mClicks.put(remoteAddress, r.path.substring(7));
                    return VideServer.Reply.text(200, "text/html", "<html><body>Get Vide!</body></html>");
                }
                return text(404, "error: not found");
        }
    }

    private int invited(String sid, int level) {
        int count = 0;
        for (Install i : mInstalls.values()) {
            if (sid.equals(i.inviter)) count += 1 + (level > 1 ? invited(i.sid, level - 1) : 0);
        }
        return count;
    }

    private static VideServer.Reply text(int status, String body) {
        return VideServer.Reply.text(status, "text/plain", body);
    }
}
