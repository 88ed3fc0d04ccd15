/*
 * Receives a load result; the undelivered loader passes a null notification.
 */
package app.push;

public interface NotificationCallback
{
    public void onComplete(boolean success, PushNotification notification);
}
