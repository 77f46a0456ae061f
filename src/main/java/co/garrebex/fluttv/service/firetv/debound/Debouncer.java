package co.garrebex.fluttv.service.firetv.debound;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Debouncer {
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final ConcurrentHashMap<Object, Future<?>> delayedMap = new ConcurrentHashMap<>();

    public void debounce(Object key, Runnable runnable, long delay, TimeUnit unit) {
        // Each call replaces the pending task for its key and cancels the old one, interrupting it
        // if it is running, so only the last call within the delay runs. A finished task removes
        // only its own entry, never a newer call's.
        Future<?>[] scheduled = new Future<?>[1];
        Future<?> previous = delayedMap.put(key, scheduled[0] = scheduler.schedule(() -> {
            try {
                runnable.run();
            } finally {
                delayedMap.remove(key, scheduled[0]);
            }
        }, delay, unit));
        if (previous != null) {
            previous.cancel(true);
        }
    }

    public void shutdown() {
        scheduler.shutdownNow();
    }
}
