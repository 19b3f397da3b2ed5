package obvetor.tools.blxpack;

import java.awt.Frame;
import java.awt.TextField;

/**
 * Asks for the application's name, which names the web application and its archive.
 */
public class GetAppName extends FieldDialog {
  TextField appName;

  public GetAppName(Frame parent) {
    super(parent, "Application Name", new String[] {"Application name:"}, new int[] {-1});
    appName = fields[0];
  }
}
