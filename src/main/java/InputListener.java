/**
 * Callback contract for input events with their action commands and for edits to a text buffer.
 */
public interface InputListener {
    void onEvent(int event, ActionCommand[] actionCommands);
    void onTextChanged(byte [] textBuffer);
}
