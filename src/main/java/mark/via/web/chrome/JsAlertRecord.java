package mark.via.web.chrome;

/**
 * Holds two id/time pairs. In every accessor, true selects the second pair and false selects the
 * first.
 */
public class JsAlertRecord {

    private long firstTime;
    private int firstId;

    private long secondTime;
    private int secondId;

    public int getId(boolean second) {
        return second ? secondId : firstId;
    }

    public long getTime(boolean second) {
        return second ? secondTime : firstTime;
    }

    public void setId(boolean second, int id) {
        if (second) {
            secondId = id;
        } else {
            firstId = id;
        }
    }

    public void setTime(boolean second, long time) {
        if (second) {
            secondTime = time;
        } else {
            firstTime = time;
        }
    }

    @Override
    public String toString() {
        return "JsAlertRecord{" + firstId + ":" + firstTime + ", " + secondId + ":" + secondTime + "}";
    }
}
