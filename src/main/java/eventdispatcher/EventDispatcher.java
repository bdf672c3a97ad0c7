package eventdispatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that passes events by type to the listeners added for that type. A listener may remove
 * itself, or all listeners of its type, while it is being notified.
 */
public class EventDispatcher {

    public interface EventListener {
        void handleEvent(String eventType, Object event);
    }

    private static EventDispatcher instance;

    private final Map<String, List<EventListener>> listeners = new HashMap<>();

    public static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
        }
        return instance;
    }

    private EventDispatcher() {
    }

    public synchronized void addListener(String type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(type, list);
        }
        list.add(listener);
    }

    public synchronized void removeListener(String type, EventListener listener) {
        List<EventListener> list = listeners.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    public synchronized void removeListeners(String type) {
        listeners.remove(type);
    }

    /**
     * Notifies the listeners present when the call starts, so that one may add or remove
     * listeners while it is being notified.
     */
    public void notifyListenerEvents(String type, Object event) {
        List<EventListener> snapshot;
        synchronized (this) {
            List<EventListener> list = listeners.get(type);
            if (list == null) {
                return;
            }
            snapshot = new ArrayList<>(list);
        }
        for (EventListener listener : snapshot) {
            listener.handleEvent(type, event);
        }
    }
}
