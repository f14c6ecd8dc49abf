// Stand-in for the gateway's server-sent event: one event of a text/event-stream body.
package io.elbetix.common.sse;

/**
 * An event as read from the stream; {@code text} is the form it came in, written out again while
 * the event is unchanged.
 */
public record ServerEvent(String id, String event, String data, String text) {

    static ServerEvent parse(String text) {
        String id = null;
        String event = null;
        String data = null;
        for (String line : text.split("\n")) {
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1).replaceFirst("^ ", "");
            switch (field) {
                case "id" -> id = value;
                case "event" -> event = value;
                case "data" -> data = data == null ? value : data + "\n" + value;
                default -> {
                    // comments (": ...") and other fields are not kept
                }
            }
        }
        return new ServerEvent(id, event, data, text);
    }

    public ServerEvent withData(String data) {
        return new ServerEvent(id, event, data, null);
    }

    @Override
    public String toString() {
        if (text != null) {
            return text;
        }
        StringBuilder out = new StringBuilder();
        if (id != null) {
            out.append("id: ").append(id).append('\n');
        }
        if (event != null) {
            out.append("event: ").append(event).append('\n');
        }
        if (data != null) {
            for (String line : data.split("\n", -1)) {
                out.append("data: ").append(line).append('\n');
            }
        }
        return out.append('\n').toString();
    }
}
