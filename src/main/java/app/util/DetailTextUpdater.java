/*
 * Posted to the UI thread by Rs232Sender once all replies are in. It shows the collected text in
 * the sender's cell and, when the cell has a text-change delegate, also prints the text and passes
 * cell and text to it.
 */
package app.util;

public class DetailTextUpdater implements Runnable {
    public final StringBuilder answerString;
    public final Rs232Sender sender;


    public DetailTextUpdater(Rs232Sender rs232Sender, StringBuilder answerString) {
        sender = rs232Sender;
        this.answerString = answerString;
    }

    @Override
    public void run() {
        sender.view.setDetailText(answerString.toString());

        if (sender.view.getDetailTextChangeDelegate() != null) {
            System.out.println(answerString.toString());
            sender.view.getDetailTextChangeDelegate().onText(sender.view, answerString.toString());
        }
    }
}
