package obvetor.jms.manager;

import java.awt.Frame;

/**
 * The tools' message box (obvetor.tools.Message) for the JMS manager, with its fixed title.
 */
public class Message extends obvetor.tools.Message
{
    public Message(Frame parent, String text)
    {
        super(parent, "JMS Manager", text);
    }
}
