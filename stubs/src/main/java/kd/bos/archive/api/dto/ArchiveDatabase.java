/* Stand-in for the archive service's database zone: its number and route key. */
package kd.bos.archive.api.dto;

public class ArchiveDatabase {

    private final String number;
    private final String archiveRouteKey;

    public ArchiveDatabase(String number, String archiveRouteKey) {
        this.number = number;
        this.archiveRouteKey = archiveRouteKey;
    }

    public String getNumber() {
        return number;
    }

    public String getArchiveRouteKey() {
        return archiveRouteKey;
    }
}
