/* Stand-in for the absent platform: a business event with its id and source text. */
package kd.bos.bec.model;

public class KDBizEvent {
    private final Long eventId;
    private final String source;

    public KDBizEvent(Long eventId, String source) {
        this.eventId = eventId;
        this.source = source;
    }

    public Long getEventId() { return eventId; }

    public String getSource() { return source; }
}
