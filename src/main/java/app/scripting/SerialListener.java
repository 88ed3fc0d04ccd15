/*
 * Serial-link handler that turns RS232 events into JavaScript call strings passed to the scripting
 * controller's report. Incoming bytes are filtered to printable ASCII and appended to receivedData
 * until a chunk ends with the byte parsed from hex "11". The collected text is then reported with
 * the current request's id, command and expected value, so request must be set before a reply
 * arrives.
 */
package app.scripting;

import com.hoho.android.usbserial.util.HexDump;

import de.bralevel.dashface.DashfaceApplication;
import de.infonova.ifas.R;

import app.util.Rs232Connection;

public class SerialListener extends Rs232Connection {
    public final int timeout;
    public SerialCommand request;
    public String receivedData;
    public final boolean binary;

    @Override
    public void onFinished() {
        sentCount=0;
        connected=true;
        dialog.dismiss();
        callback.report("onSerialInterfaceUserCancelled()");
    }

    @Override
    public void onReady() {
        close();
        callback.report("onSerialInterfaceCancelled()");
    }

    @Override
    public void onDataReceived(byte[] data) {
        try {
            StringBuilder chunk = new StringBuilder();
            // Keeps bytes 32 to 126 only; CR, LF, the terminator and bytes above 127, which are
            // negative as Java bytes, never enter receivedData.
            for (int i=0;i<data.length;i++){
                if((int)data[i]>=32&&(int)data[i]<=126){
                    chunk.append(new String(data,i,1));
                }
            }
            receivedData= receivedData + chunk.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Tests the raw chunk, not the filtered text, because the terminator is dropped above.
        if((int)data[data.length-1]== HexDump.hexStringToByteArray("11")[0]){
            // response complete
            appendLog(DashfaceApplication.instance.getString(R.string.rs232_recieved_data));
            callback.report(String.format("onSerialInterfaceAnswerReceived(%d,\"%s\",\"%s\",\"%s\")",
                    Integer.valueOf(request.commandId), escapeJsString(request.command),
                    escapeJsString(receivedData), escapeJsString(request.expected)));
        }
    }

    private static String escapeJsString(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                default:
                    if (c < 32 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }

    @Override
    public void onConnectionStateChanged(boolean isConnected) {
        callback.report(String.format("onSerialInterfaceInitialized(%b)", Boolean.valueOf(isConnected)));
    }

    public final WebScriptingController callback;

    public SerialListener(WebScriptingController callback, boolean binary, int timeout) {
        this.callback=callback;
        this.binary=binary;
        this.timeout=timeout;
    }
}
