package obvetor.jms.manager;

class SubscriberList$1
{
} // end class
