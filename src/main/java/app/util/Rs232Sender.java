/*
 * Sends the commands list one at a time over the serial link and collects the replies into the
 * given TextDetailCell. Each received chunk is filtered to printable ASCII and joined into
 * receivedLines at the current commandIndex. A chunk ending in hex 11 closes that reply, after
 * which the next command is sent on the UI thread. After the last reply the dialog closes and the
 * filtered lines go to the cell through DetailTextUpdater. informationLevel, taken from the cell,
 * decides how much appears in the log.
 */
package app.util;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.RootViewActivity;
import de.infonova.ifas.R;

import app.aggregation2.TextDetailCell;
import app.model.enums.SyncState;

import java.util.ArrayList;
import java.util.List;

public class Rs232Sender extends Rs232Connection {

    public final TextDetailCell view;
    /**
     * Commands sent in order; the list must be set before the first sendCommand, which reads its
     * size.
     */
    public List<String> commands;
    /**
     * Holds one entry per command reply, at the same index as the command, built from one or more
     * received chunks.
     */
    public final List<String> receivedLines = new ArrayList<>();
    /**
     * Index of the command whose reply is being collected; it advances when a reply ends.
     */
    public int commandIndex;
    public Rs232Sender(TextDetailCell view) {
        this.view = view;

        informationLevel = view.getRs232InformationLevel();
    }

    /**
     * Clears the sent count, marks the link connected and closes the dialog; the dialog must
     * already exist.
     */
    @Override
    public void onFinished() {
        sentCount = 0;
        connected = true;

        dialog.dismiss();
    }

    @Override
    public void onReady() {
        // nothing to do
    }

    /**
     * Only a connected report tries the first command; a disconnected report sends nothing.
     */
    @Override
    public void onConnectionStateChanged(boolean connected) {
        // you can send the first line here; without a connection nothing is sent

        if (connected) sendCommand(0);
    }

    @Override
    public void onDataReceived(byte[] data) {

        try {

            StringBuilder answerBuilder = new StringBuilder();

            // Keeps only bytes 32 to 126. Example: bytes for 'O', 'K', a carriage return and hex
            // 11 give "OK".
            for(int i = 0; i < data.length; ++i) {

                // nur druckbare ASCII-Zeichen übernehmen
                if (data[i] >= 32 && data[i] <= 126) {
                    answerBuilder.append(new String(data, i, 1));
                }
            }
            String answerString = answerBuilder.toString();

            String status = DashfaceApplication.instance.getString(R.string.rs232_recieved_data);

            // The received text goes into the log only for the two levels that include received
            // values; otherwise only the status label is logged.
            if (informationLevel == SyncState.SENT_AND_RECEIVED || informationLevel == SyncState.RECEIVED_VALUES) {
                status = status + ":\n" + answerString;
            }

            appendLog(status);

            // If an entry for the current command already exists, this chunk is appended to it.
            // Example: at index 0, chunk "12" adds ["12"]; the next chunk "34" finds size-1 == 0
            // and replaces it with "1234".
            if (receivedLines.size() - 1 ==  commandIndex) {
                answerString = receivedLines.get(commandIndex) + answerString;

                receivedLines.remove(commandIndex);
            }

            receivedLines.add(answerString);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // A chunk whose last byte is hex 11 ends the reply to the current command; chunks without
        // it keep adding to the same entry.
        if (data[data.length - 1] == com.hoho.android.usbserial.util.HexDump.hexStringToByteArray("11")[0]) {

            commandIndex++;

            // After the last reply, the dialog closes, and the lines that are non-empty and do not
            // start with ".Y" are joined with newlines and shown through DetailTextUpdater on the
            // UI thread.
            if (commandIndex >= commands.size()) {
                dialog.dismiss();

                StringBuilder answerBuilder = new StringBuilder();

                for(String line : receivedLines) {

                    if (line.equals("") || line.startsWith(".Y")) {
                        continue;
                    }

                    answerBuilder.append(line);
                    answerBuilder.append("\n");
                }

                RootViewActivity activity = (RootViewActivity) DashfaceApplication.instance.currentActivity;
                activity.runOnUiThread(new DetailTextUpdater(this, answerBuilder));
            } else {

                // Otherwise the next command is sent from the UI thread of the dialog's activity.
                dialog.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        sendCommand(commandIndex);
                    }
                });

            }
        }
    }

    public final void sendCommand(int index) {

        if (connected) {
            return;
        }

        // An index past the end of the list ends the sequence without sending.
        if (index >= commands.size()) {
            return;
        }

        // At level NOTHING the log is cleared before each command, so only the latest status line
        // stays.
        if (informationLevel == SyncState.NOTHING) {
            clearLog();
        }

        // The status shows position and total. Example: index 0 of 3 commands passes 1 and 3 to
        // the string.
        String sendString = DashfaceApplication.instance.getString(R.string.rs232_sent_count, index + 1, commands.size());

        // The command text is added only for the levels that include sent commands.
        if (informationLevel == SyncState.SENT_AND_RECEIVED || informationLevel == SyncState.SENT_COMMANDS) {
            sendString = sendString + ": " + commands.get(index);
        }

        appendLog(sendString);

        sendLine(commands.get(index));
    }
}
