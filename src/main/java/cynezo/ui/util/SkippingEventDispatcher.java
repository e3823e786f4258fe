/*
 * Wraps a BasicEventDispatcher and runs the usual three dispatch phases (capturing filters, the
 * rest of the chain, then bubbling handlers) while a predicate can suppress events. Each phase is
 * guarded separately, so an event that is skipped or consumed at one stage also bypasses the later
 * ones.
 */
package cynezo.ui.util;

import com.sun.javafx.event.BasicEventDispatcher;

import java.util.function.Predicate;

import javafx.event.Event;
import javafx.event.EventDispatchChain;
import javafx.event.EventDispatcher;

/**
 * A special EventDispatcher that skips some Events according to the provided Predicate.
 */
public class SkippingEventDispatcher
	implements
		EventDispatcher
{

	private final BasicEventDispatcher originalDispatcher;
	private final Predicate<Event> skipPredicate;

	public SkippingEventDispatcher(final BasicEventDispatcher originalDispatcher, final Predicate<Event> skipPredicate)
	{
		this.originalDispatcher = originalDispatcher;
		this.skipPredicate = skipPredicate;
	}

	@Override
	public Event dispatchEvent(Event event, final EventDispatchChain tail)
	{
		// Each phase may return a different event object, so the next phase and the predicate see
		// that returned event.
		event = filter(event);
		event = dispatchToTail(event, tail);
		event = handle(event);
		// Returning null tells the caller that the event was consumed.
		return isConsumed(event) ? null : event;
	}

	private Event filter(Event event)
	{
		if (shouldntSkip(event))
		{
			event = originalDispatcher.dispatchCapturingEvent(event);
		}
		return event;
	}

	private Event dispatchToTail(Event event, final EventDispatchChain tail)
	{
		if (shouldntSkip(event))
		{
			event = tail.dispatchEvent(event);
		}
		return event;
	}

	private Event handle(Event event)
	{
		if (shouldntSkip(event))
		{
			event = originalDispatcher.dispatchBubblingEvent(event);
		}
		return event;
	}

	private boolean shouldntSkip(final Event event)
	{
		// The predicate is tested again before each phase, up to three times per event.
		return (!isConsumed(event) && !skipPredicate.test(event));
	}

	private boolean isConsumed(final Event event)
	{
		// A null event is treated as consumed.
		return event == null || event.isConsumed();
	}
}
