package cynezo.ui.util;

import java.util.function.Supplier;

import javafx.application.Platform;

import cynezo.util.UncheckedInterruptedException;
import cynezo.util.concurrent.Channel;
import cynezo.util.concurrent.ThreadUtil;

public class PlatformUtil
{

	/**
	 * On the FX thread this runs synchronously, before returning; from any other thread it is only
	 * queued.
	 */
	public static void runNowOrLater(final Runnable runnable)
	{
		if (Platform.isFxApplicationThread())
		{
			runnable.run();
		}
		else
		{
			Platform.runLater(runnable);
		}
	}

	/**
	 * This is the inverse: it never runs the work on the FX thread, and runs it inline when
	 * already off it.
	 */
	public static void runNowOrLaterOffFxThread(final Runnable runnable)
	{
		if (Platform.isFxApplicationThread())
		{
			ThreadUtil.runInNewThread(runnable);
		}
		else
		{
			runnable.run();
		}
	}

	/**
	 * Don't call this after you have stopped the JavaFX application because you'll block forever. This waits until the Runnable has
	 * finished executing. Throws {@link UncheckedInterruptedException} if the thread is interrupted.
	 **/
	public static void runOnFxThreadAndWait(final Runnable runnable)
	{
		try
		{
			runOnFxThreadAndWaitInterruptibly(runnable);
		}
		catch (final InterruptedException interruptedException)
		{
			throw new UncheckedInterruptedException(interruptedException);
		}
	}

	/**
	 * Don't call this after you have stopped the JavaFX application because you'll block forever. This waits until the Runnable has
	 * finished executing.
	 **/
	public static void runOnFxThreadAndWaitInterruptibly(final Runnable runnable) throws InterruptedException
	{
		getValueInterruptiblyFromFxThread(() ->
		{
			runnable.run();
			return true;
		});
	}

	/**
	 * Don't call this after you have stopped the JavaFX application because you'll block forever. Throws
	 * {@link UncheckedInterruptedException} if the thread is interrupted.
	 **/
	public static <V> V getValueFromFxThread(final Supplier<V> supplier)
	{
		try
		{
			return getValueInterruptiblyFromFxThread(supplier);
		}
		catch (final InterruptedException interruptedException)
		{
			throw new UncheckedInterruptedException(interruptedException);
		}
	}

	/**
	 * Don't call this after you have stopped the JavaFX application because you'll block forever. Throws {@link InterruptedException}
	 * if the thread is interrupted while waiting.
	 **/
	public static <V> V getValueInterruptiblyFromFxThread(final Supplier<V> supplier) throws InterruptedException
	{
		// Called on the FX thread, the supplier runs inline, so the value is already in the
		// channel when it is taken and the call cannot wait on itself.
		try (final Channel<V> resultChannel = new Channel<>())
		{
			runNowOrLater(() ->
			{
				try
				{
					final V result = supplier.get();
					resultChannel.put(result);
					resultChannel.close();
				}
				catch (final Throwable e)
				{
					// hand the failure to the waiting caller
					resultChannel.closeDueToError(e);
				}
			});
			return resultChannel.takeInterruptibly();
		}
	}

	/**
	 * Called off the FX thread, the supplier runs in the calling thread. From the FX thread it
	 * runs in a new thread while the caller waits for the result.
	 */
	public static <V> V getValueOffFxThread(final Supplier<V> supplier) throws InterruptedException
	{
		try (final Channel<V> resultChannel = new Channel<>())
		{
			runNowOrLaterOffFxThread(() ->
			{
				try
				{
					final V result = supplier.get();
					resultChannel.put(result);
					resultChannel.close();
				}
				catch (final Throwable e)
				{
					// hand the failure to the waiting caller
					resultChannel.closeDueToError(e);
				}
			});
			return resultChannel.takeInterruptibly();
		}
	}

}
