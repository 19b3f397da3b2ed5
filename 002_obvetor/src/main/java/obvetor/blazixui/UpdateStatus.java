package obvetor.blazixui;

/**
 * Receives the progress of a server job: its message lines and whether it succeeded.
 */
public interface UpdateStatus
{
    void addMessage(String msg);

    void setStatus(boolean ok);
}
