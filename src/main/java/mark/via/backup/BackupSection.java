/*
 * Contract for one backup part: map key, exported string, import.
 */
package mark.via.backup;

public interface BackupSection {
    String getKey();

    String exportData();

    boolean importData(String value);
}
