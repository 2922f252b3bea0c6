/*
 * Mutable holder with no validation or locking: all four fields start at zero until set, and
 * toString prints each pair as score:time, first pair before second.
 */
package mark.via.web.chrome;

/**
 * Holds two score/time pairs. In every accessor, true selects the second pair and false selects the
 * first.
 */
public class JsAlertRecord {

    private long firstTime;
    private int firstScore;

    private long secondTime;
    private int secondScore;

    public int getScore(boolean second) {
        return second ? secondScore : firstScore;
    }

    public long getTime(boolean second) {
        return second ? secondTime : firstTime;
    }

    public void setScore(boolean second, int score) {
        if (second) {
            secondScore = score;
        } else {
            firstScore = score;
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
        return "JsAlertRecord{" + firstScore + ":" + firstTime + ", " + secondScore + ":" + secondTime + "}";
    }
}
