/*
 * Immutable heartbeat value that pairs a user-agent string with its list of date strings and
 * extends the Firebase heartbeat result type. Both parts are required at construction. Equality,
 * hashing and the text form are built from just these two values.
 */
package app.heartbeat;

import java.util.List;

final class HeartBeatResult extends com.google.firebase.heartbeatinfo.HeartBeatResult {
    private final String userAgent;
    private final List<String> usedDates;

    /**
     * Checks for a null user agent first, then for a null dates list, and throws a
     * NullPointerException with its own message for each; the list reference is stored as given.
     */
    HeartBeatResult(String userAgent, List<String> usedDates) {
        if (userAgent != null) {
            this.userAgent = userAgent;
            if (usedDates != null) {
                this.usedDates = usedDates;
                return;
            }
            throw new NullPointerException("Null usedDates");
        }
        throw new NullPointerException("Null userAgent");
    }

    @Override
    public List<String> getUsedDates() {
        return this.usedDates;
    }

    @Override
    public String getUserAgent() {
        return this.userAgent;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof com.google.firebase.heartbeatinfo.HeartBeatResult) {
            com.google.firebase.heartbeatinfo.HeartBeatResult heartBeatData = (com.google.firebase.heartbeatinfo.HeartBeatResult) obj;
            // Matches any firebase HeartBeatResult with an equal user agent and an equal dates list,
            // not only another instance of this class.
            if (this.userAgent.equals(heartBeatData.getUserAgent()) && this.usedDates.equals(heartBeatData.getUsedDates())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the two hashes in a fixed order: the user-agent hash is XORed with 1000003,
        // multiplied by 1000003 with int overflow wrapping, then XORed with the dates hash, so
        // equal pairs give equal codes.
        return ((this.userAgent.hashCode() ^ 1000003) * 1000003) ^ this.usedDates.hashCode();
    }

    @Override
    public String toString() {
        return "HeartBeatResult{userAgent=" + this.userAgent + ", usedDates=" + this.usedDates + "}";
    }
}
