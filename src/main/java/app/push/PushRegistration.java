/*
 * Per-channel callback surface: events arrive for messages, command results, notification arrival
 * and click, and the registration id, which getRegId reads back.
 */
package app.push;

public interface PushRegistration {
    void onReceiveMessage( PushMessage pushMessage);
    void onCommandResult( CommandResult commandResult);
    void onRegistered( String regId);
    void onNotificationArrived( PushMessage pushMessage);
    void onNotificationClicked( PushMessage pushMessage);

    String getRegId();
}
