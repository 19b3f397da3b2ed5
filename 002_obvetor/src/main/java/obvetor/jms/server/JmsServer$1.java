package obvetor.jms.server;

class JmsServer$1
{
} // end class
