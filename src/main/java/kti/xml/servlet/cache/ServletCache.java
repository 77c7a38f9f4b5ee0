package kti.xml.servlet.cache;

import java.util.Hashtable;

/****************************************************************
 * ServletCache.java
 *
 * Holds values that a servlet has read, each with the time it
 * was stored.  A value older than the timeout is no longer held.
 *
 * ****************************************************************/

public class ServletCache {

	long maxTime;

	Hashtable values = new Hashtable();
	Hashtable storeTimes = new Hashtable();

	//Timeout in milliseconds
	public ServletCache(long maxTime) {
		this.maxTime = maxTime;
	}

	//Timeout in seconds
	public long getMaxTime() {
		return maxTime / 1000;
	}

	public boolean isCacheActive() {
		return maxTime > 0;
	}

	public synchronized boolean containsKey(Object key) {
		Long storeTime = (Long) storeTimes.get(key);

		if (storeTime == null) {
			return false;
		}
		if (System.currentTimeMillis() - storeTime.longValue() >= maxTime) {
			values.remove(key);
			storeTimes.remove(key);
			return false;
		}
		return true;
	}

	public synchronized Object get(Object key) {
		return values.get(key);
	}

	public synchronized void subPut(Object key, Object value) {
		values.put(key, value);
		storeTimes.put(key, Long.valueOf(System.currentTimeMillis()));
	}
}
