package app.scripting;

/**
 * One command a page script sends through Android.SI_runCommand. The id and the expected terminal
 * come back with the answer (onSerialInterfaceAnswerReceived); message is logged before sending.
 */
public class SerialCommand {

    public final int commandId;
    public final String command;
    public final String expected;
    public final String message;
    /** Position of this command among those sent in its serial session (the session's sentCount), from 0. */
    public int index;

    public SerialCommand(int commandId, String command, String expected, String message) {
        this.commandId = commandId;
        this.command = command;
        this.expected = expected;
        this.message = message == null ? "" : message;
    }
}
