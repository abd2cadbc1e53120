/*
 * Plain holder filled through setters with no checks, so any field may be null; the notification
 * code takes its route, title and body.
 */
package cn.com.garnolio.common.push.model;

/**
 * The parts of a push message the app uses: an in-app route and the notification text.
 */
public class FcmMsgData {
    private String route;
    private String title;
    private String body;
    private String messageId;

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    @Override
    public String toString() {
        // Prints every field, null ones as the word null, e.g. FcmMsgData{route='null',
        // title='Hi', body='x', messageId='7'}.
        return "FcmMsgData{route='" + route + "', title='" + title + "', body='" + body
                + "', messageId='" + messageId + "'}";
    }
}
