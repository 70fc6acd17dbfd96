/*
 * Holds one process-wide Guava event bus, created lazily through a holder class. Its subclass
 * records every object registered on it, so that dispose can unregister them all at once.
 */
package com.obrira.koala.application;

import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EventBusFactory {
    private EventBus eventBus;
	private static class SingletonHolder{
		private static final EventBusFactory INSTANCE = new EventBusFactory();
	}
	private EventBusFactory(){
		eventBus = new DisposeEventBus("koala");
	}
	public static final EventBusFactory getInstance() {
		return SingletonHolder.INSTANCE;
	}
	public EventBus getEventBus(){
		return eventBus;
	}
	public void dispose(){
		EventBus eventBus = getEventBus();
		// Only the DisposeEventBus built in the constructor keeps the subscriber list; the check
		// guards the cast.
		if(eventBus instanceof DisposeEventBus) {
			DisposeEventBus bus = (DisposeEventBus)eventBus;
			bus.dispose();
		}
	}
	public final static class DisposeEventBus extends EventBus {
		private List<Object> data = new ArrayList<>();
		public DisposeEventBus(String content) {
			super(content);
		}
		@Override
		public void register(Object object) {
			super.register(object);
			data.add(object);
		}
		@Override
		public void unregister(Object object) {
			super.unregister(object);
			data.remove(object);
		}
		public void dispose(){
			// Calling super::unregister bypasses the override, so the list is not modified while
			// its stream iterates, which would throw ConcurrentModificationException.
			data.stream().forEach(super::unregister);
		}
	}
}
