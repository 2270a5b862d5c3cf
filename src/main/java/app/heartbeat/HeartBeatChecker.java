/*
 * Declares a check that maps a string to one of four heartbeat kinds, each carrying a fixed
 * integer code from 0 to 3.
 */
package app.heartbeat;

public interface HeartBeatChecker {

    public enum HeartBeatType {
        NONE(0),
        SDK(1),
        GLOBAL(2),
        COMBINED(3);
        
        private final int code;

        private HeartBeatType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    HeartBeatType checkHeartBeat(String str);
}
