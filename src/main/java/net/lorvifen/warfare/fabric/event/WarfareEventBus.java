/*
 * Type-keyed event bus whose listeners are added either as serializable lambdas, with the event
 * class recovered from the lambda's metadata, or by scanning @SubscribeEvent methods. Each
 * listener becomes a Binding in one priority-sorted list. post looks up, for each runtime event
 * class, the array of bindings whose type is a supertype of that class, caches the array in
 * dispatch, and runs the bindings in order. Every registration re-sorts the list and clears the
 * cache.
 */
package net.lorvifen.warfare.fabric.event;

import java.io.Serializable;
import java.lang.invoke.MethodType;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.lorvifen.warfare.fabric.platform.WarfareReflection;

public final class WarfareEventBus {
    /**
     * Extending Serializable gives lambdas targeting this interface a writeReplace method, which
     * addListener invokes to find the event type.
     */
    @FunctionalInterface
    public interface Listener<T> extends Consumer<T>, Serializable {
    }

    /**
     * cancelled says whether the binding still runs after a cancellable event has been canceled.
     */
    private record Binding(
            Class<?> type,
            EventPriority priority,
            boolean cancelled,
            Consumer<Object> action
    ) {}

    private final List<Binding> bindings = new ArrayList<>();

    /**
     * Keyed by the event's exact runtime class; post fills a missing key on first use.
     */
    private final ConcurrentHashMap<Class<?>, Binding[]> dispatch =new ConcurrentHashMap<>();

    public <T> void addListener(Listener<T> handler) {
        addListener(EventPriority.NORMAL,false,handler);
    }

    public <T> void addListener(EventPriority priority,final Listener<T> handler) {
        addListener(priority,false,handler);
    }

    public <T> void addListener(EventPriority priority,boolean cancelled,final Listener<T> handler) {
        try {
            // The event type is read from the serialized lambda's instantiated signature
            Method method=WarfareReflection.getDeclaredMethod(handler.getClass(),"writeReplace");
            method.setAccessible(true);
            SerializedLambda lambda=(SerializedLambda) method.invoke(handler);
            String type=lambda.getInstantiatedMethodType();
            // For a lambda taking ExplosionEvent.Detonate, the instantiated type
            // "(Lnet/lorvifen/warfare/fabric/event/ExplosionEvent$Detonate;)V" yields that class,
            // whereas the erased Consumer signature would only yield Object.
            Class<?> clazz=MethodType.fromMethodDescriptorString(type,handler.getClass().getClassLoader())
                    .parameterType(0);
            addListener(priority,cancelled,(Class<T>) clazz,handler);
        }catch (ReflectiveOperationException error){
            throw new IllegalStateException("Unable to bind Warfare policy listener", error);
        }
    }

    public <T> void addListener(EventPriority priority,
                                boolean cancelled,
                                Class<T> type,
                                Consumer<T> handler) {
        bindings.add(new Binding(type, priority, cancelled, (Consumer<Object>) handler));
        // List.sort is stable and enum constants compare by declaration order. Bindings therefore
        // run grouped in EventPriority constant order, and bindings with equal priority keep their
        // registration order.
        bindings.sort(Comparator.comparing(Binding::priority));
        // Cached arrays would miss the new binding, so the whole cache is dropped.
        dispatch.clear();
    }

    public void register(Object target) {
        // Passing a Class registers its methods for invocation with a null receiver; any other
        // object registers its runtime class's methods bound to that instance. getDeclaredMethods
        // excludes inherited methods.
        Class<?> type=target instanceof Class<?> clazz ? clazz : target.getClass();
        for(Method method:type.getDeclaredMethods()) {
            SubscribeEvent subscribe=method.getAnnotation(SubscribeEvent.class);
            if(subscribe==null)continue;
            // An annotated method with zero parameters or several parameters aborts registration
            // with an exception.
            if(method.getParameterCount()!=1)throw new IllegalArgumentException("Invalid Warfare event handler "+method);
            method.setAccessible(true);
            bindings.add(new Binding(
                    method.getParameterTypes()[0],
                    subscribe.priority(),
                    subscribe.receiveCanceled(),
                    event -> {
                        try {
                            // Static handlers are registered by passing the class itself
                            method.invoke(target instanceof Class<?> ? null : target,event);
                        }catch (ReflectiveOperationException exception){
                            throw new IllegalStateException("Warfare listener failed: "+method,exception);
                        }
                    }
            ));
        }
        bindings.sort(Comparator.comparing(Binding::priority));
        dispatch.clear();
    }

    public <T> T post(T event) {
        for (Binding binding:dispatch.computeIfAbsent(
                event.getClass(),
                type -> bindings.stream().filter(b -> b.type.isAssignableFrom(type)).toArray(Binding[]::new)
                )) {
            // Cancellation is checked before each binding, so a listener that cancels the event
            // stops every later binding whose cancelled flag is false. For example, with A
            // registered before B at the same priority and A canceling, B is skipped unless B was
            // added with cancelled true.
            if (event instanceof ICancellableEvent cancellable) {
                if (cancellable.isCanceled() && !binding.cancelled) {
                    continue;
                }
            }
            binding.action.accept(event);
        }
        // Returns the same instance so callers can read what listeners changed, such as the
        // canceled state.
        return event;
    }
}
