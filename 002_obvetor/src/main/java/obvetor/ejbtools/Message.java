package obvetor.ejbtools;

import java.awt.Frame;

/**
 * The tools' message box (obvetor.tools.Message) for the EJB tools and the admin UI.
 */
public class Message extends obvetor.tools.Message
{
    public Message(Frame parent, String title, String text)
    {
        super(parent, title, text);
    }
}
