/*
 * Stand-in for the game engine runner's RunnerJNILib, which these machines lack. It holds only the
 * members that this project calls: DS maps of doubles kept by id, async events posted from any
 * thread into a queue that the host side takes them from in order, and the application context
 * that the host side sets.
 */
package com.yoyogames.runner;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RunnerJNILib {

	/** One posted async event: its type and the map it carries. */
	public static class AsyncEvent {
		public final int type;
		public final Map<String, Double> map;

		AsyncEvent(int type, Map<String, Double> map) {
			this.type = type;
			this.map = map;
		}
	}

	/** Set by the host side before any call that needs it. */
	public static Context applicationContext;

	/** Posted events, oldest first. */
	public static final BlockingQueue<AsyncEvent> events = new LinkedBlockingQueue<AsyncEvent>();

	static final Map<Integer, Map<String, Double>> maps = new ConcurrentHashMap<Integer, Map<String, Double>>();
	static final AtomicInteger nextId = new AtomicInteger();

	public static Context GetApplicationContext() {
		return applicationContext;
	}

	/** Makes a new empty map and returns its id; this project passes no initial entries. */
	public static int jCreateDsMap(String[] keys, String[] values, double[] doubles) {
		int id = nextId.getAndIncrement();
		maps.put(id, new LinkedHashMap<String, Double>());
		return id;
	}

	public static void DsMapAddDouble(int id, String key, double value) {
		maps.get(id).put(key, value);
	}

	/** Hands the map over to one event of the given type; the id is then free. */
	public static void CreateAsynEventWithDSMap(int id, int type) {
		events.add(new AsyncEvent(type, maps.remove(id)));
	}
}
