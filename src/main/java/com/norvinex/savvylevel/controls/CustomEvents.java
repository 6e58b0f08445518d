/*
 * A small observer setup: MyEvent keeps a list of MyEventListener objects. On fireEvent it wraps a
 * char in a MyEventClass whose source is that MyEvent, then passes it to each listener in the
 * order they were added. The inner classes are non-static, so creating them needs a CustomEvents
 * instance.
 */
package com.norvinex.savvylevel.controls;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

public class CustomEvents
{
	public class MyEvent
	{
		private List<MyEventListener> listeners = new ArrayList<MyEventListener>();

		public synchronized void addEventListener(MyEventListener listener)  {
			// The list keeps duplicates, so a listener added twice is called twice, and each
			// remove drops one occurrence.
			listeners.add(listener);
		}

		public synchronized void removeEventListener(MyEventListener listener)   {
			listeners.remove(listener);
		}

		public synchronized void fireEvent(char newValue)
		{
			// Firing holds the MyEvent lock while every listener runs, so adds and removes from
			// other threads wait until all handlers return.
			MyEventClass event = new MyEventClass(this, newValue);
			Iterator<MyEventListener> i = listeners.iterator();
			while(i.hasNext())  {
				i.next().handleMyEventClassEvent(event);
			}
		}
	} //end Class MyEvent


	public class MyEventClass extends EventObject
	{
		public char newValue;

		public MyEventClass(Object source, char newValue)
		{
			super(source);
			this.newValue = newValue;
		}
	} //end Class MyEventClass


	public interface MyEventListener
	{
		void handleMyEventClassEvent(MyEventClass event);
	} //end Interface MyEventListener
}
