/*
 * Gives session beans a context built on EjbObjectContext, with beanManaged passed through
 * unchanged. The local, web-service and business-interface accessors throw IllegalStateException
 * instead of returning a value.
 */
package obvetor.ejb;

import javax.ejb.EJBLocalObject;
import javax.ejb.SessionContext;
import javax.ejb.SessionSynchronization;
import javax.xml.rpc.handler.MessageContext;

/**
 * The SessionContext handed to generated session beans.
 */
public class EjbSessionContext extends EjbObjectContext implements SessionContext {

  /**
   * beanManaged is forwarded as given, unlike the entity context, which always passes false.
   */
  public EjbSessionContext(HomeObject h, EjbSessionObject o, SessionSynchronization s, boolean beanManaged) {
    super(h, o, s, beanManaged);
  }

  public EJBLocalObject getEJBLocalObject() {
    throw new IllegalStateException("No local interface");
  }

  public MessageContext getMessageContext() {
    throw new IllegalStateException("Not a web service call");
  }

  public Object getBusinessObject(Class businessInterface) {
    throw new IllegalStateException("No business interface");
  }

  public Class getInvokedBusinessInterface() {
    throw new IllegalStateException("No business interface");
  }
}
