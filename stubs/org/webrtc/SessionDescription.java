// Stand-in for org.webrtc (no native engine), for unit tests only.
package org.webrtc;

import java.util.Locale;

public class SessionDescription {
    public enum Type {
        /**
         * Lacks the ROLLBACK value that org.webrtc's enum has, so "rollback" throws here instead
         * of parsing.
         */
        OFFER, PRANSWER, ANSWER;

        public String canonicalForm() { return name().toLowerCase(Locale.ROOT); }
        public static Type fromCanonicalForm(String canonical) { return valueOf(canonical.toUpperCase(Locale.ROOT)); }
    }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) {
        this.type = type;
        this.description = description;
    }
}
