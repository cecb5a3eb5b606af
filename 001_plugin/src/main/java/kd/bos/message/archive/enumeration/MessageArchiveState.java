/*
 * Four archive service states; getValue gives the lowercase text stored in fstate and matched by
 * the state filters and queries.
 */
package kd.bos.message.archive.enumeration;

/**
 * The states of an archive service.
 */
public enum MessageArchiveState {

    ARCHIVEWILL("waiting"),
    ARCHIVEING("running"),
    ARCHIVED("finished"),
    ARCHIVEFAILED("failed");

    private final String value;

    MessageArchiveState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
