package obvetor.jms.manager;

class Subscribers$1
{
} // end class
