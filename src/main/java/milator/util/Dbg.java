package milator.util;

import android.content.Context;

import timber.log.Timber;

/**
 * A helper class to control logging. Contrary to what the class name suggests,
 * there is _no_ additional debugging-code in here.
 */
public class Dbg {

    public static final boolean IF_LEGACY_DEBUGS = false;
    /**
     * Uprooting first stops every tree planted earlier. After the hollow tree is planted, every
     * Timber call is a no-op.
     */
    public static void disableAllTimberMessages()
    {
        // Completely disable log messages from Timbers
        Timber.uprootAll();
        Timber.plant(new MyHollowTree());
        return;
    }

    /**
     * Intentionally does nothing, as does ToastMessage.
     */
    public static void println(final String s) {
	}

	public static void ToastMessage(Context context, String msg)
    {
    }

    // Tree that discards every log message
    private static class MyHollowTree extends Timber.Tree
    {
        @Override
        protected void log(int priority, String tag, String message, Throwable t)
        {
        }

        /**
         * Overriding e and i directly skips Timber's message formatting for those levels. Other
         * levels still end in the empty log.
         */
        @Override
        public void e(String message, Object... args)
        {
        }

        @Override
        public void e(Throwable t, String message, Object... args)
        {
        }

        @Override
        public void i(String message, Object... args)
        {
        }

        @Override
        public void i(Throwable t, String message, Object... args)
        {
        }
    }
}
