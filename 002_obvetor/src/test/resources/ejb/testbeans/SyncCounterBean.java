package testbeans;

import javax.ejb.SessionSynchronization;

/** The stateful test bean, told where its transactions begin and end */
public class SyncCounterBean extends CounterBean implements SessionSynchronization
{
	public void afterBegin() {}
	public void beforeCompletion() {}
	public void afterCompletion(boolean committed) {}
}
