/* Stand-in for the platform's hyperlink click in a list: the list control and the field clicked. */
package kd.bos.form.events;

public class HyperLinkClickEvent {

    private final Object source;
    private final String fieldName;

    public HyperLinkClickEvent(Object source, String fieldName) {
        this.source = source;
        this.fieldName = fieldName;
    }

    public Object getSource() {
        return source;
    }

    public String getFieldName() {
        return fieldName;
    }
}
