/*
 * Downloads a batch of URLs on one background thread, copying each response into its paired output
 * stream. Entries are added in the INIT state into four parallel queues that are walked in step.
 * start spawns the thread, which makes up to the given number of passes over the entries not yet
 * successful, doubling the connect timeout after each incomplete pass. waitForDownload blocks on
 * the state object until run sets DONE and notifies. cancel sets a flag that the copy loop checks
 * after each read.
 */
package se.jaldenex.calwindow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import se.jaldenex.ssl.SslUtils;

public class AsynchronousUrlReader implements Runnable
{
    /**
     * INIT accepts additions, while RUNNING and DONE refuse them, so the entry list is fixed from
     * the first start onward.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_DONE = 2;

    private final AtomicInteger connectTimeout;
    private final AtomicInteger timeout;
    private final AtomicInteger attempts;
    /**
     * The four queues stay index-aligned because add appends to each one. Readers pair them by
     * advancing one iterator per queue together.
     */
    private final ConcurrentLinkedQueue<URL> urls;
    private final ConcurrentLinkedQueue<ProxyManager> proxies;
    private final ConcurrentLinkedQueue<OutputStream> streams;
    private final ConcurrentLinkedQueue<AtomicBoolean> success;
    private final AtomicBoolean cancel;
    private final AtomicInteger state;
    private Thread thread;

    public AsynchronousUrlReader(int connectTimeout, int timeout, int attempts)
    {
        this.connectTimeout = new AtomicInteger(connectTimeout);
        this.timeout = new AtomicInteger(timeout);
        this.attempts = new AtomicInteger(attempts);
        this.urls = new ConcurrentLinkedQueue<URL>();
        this.proxies = new ConcurrentLinkedQueue<ProxyManager>();
        this.streams = new ConcurrentLinkedQueue<OutputStream>();
        this.success = new ConcurrentLinkedQueue<AtomicBoolean>();
        this.cancel = new AtomicBoolean(false);
        this.state = new AtomicInteger(STATE_INIT);
        this.thread = null;
    }

    public void add(URL url, Proxy proxy, OutputStream outputStream)
    {
        // Entries added after the first start are dropped without any error.
        if (state.get() == STATE_INIT)
        {
            urls.add(url);
            proxies.add(new ProxyManager(proxy));
            streams.add(outputStream);
            success.add(new AtomicBoolean(false));
        }
    }

    public boolean hasStarted()
    {
        return state.get() != STATE_INIT;
    }

    public boolean hasEnded()
    {
        return state.get() == STATE_DONE;
    }

    public void start()
    {
        start(connectTimeout.get(), timeout.get(), attempts.get());
    }

    /**
     * Does nothing if every entry has already succeeded (including an empty list) or a run is in
     * progress. After a finished or cancelled run, calling this again retries only the failed
     * entries. The state is RUNNING before the thread starts, so hasStarted and hasEnded describe
     * the new run on return.
     */
    public void start(int connectTimeout, int timeout, int attempts)
    {
        this.connectTimeout.set(connectTimeout);
        this.timeout.set(timeout);
        this.attempts.set(attempts);

        boolean allSuccess = true;

        // Because an empty list counts as all successful, calling start with nothing added leaves
        // hasStarted false.
        for (AtomicBoolean isSuccess : success)
            allSuccess = allSuccess && isSuccess.get();

        if (!allSuccess)
        {
            int currentState = state.get();
            if (currentState != STATE_RUNNING)
            {
                cancel.set(false);
                state.set(STATE_RUNNING);
                thread = new Thread(this);
                thread.start();
            }
        }
    }

    public void waitForDownload()
    {
        synchronized (state)
        {
            // Returns at once in INIT or DONE, so calling it before start does not block. An
            // interrupt also ends the wait early, possibly while still RUNNING.
            if (state.get() == STATE_RUNNING)
            {
                try
                {
                    state.wait();
                }
                catch (InterruptedException exception)
                {
                }
            }
        }
    }

    /**
     * Matches the stream by identity, not equals, and a stream that was never added gives false.
     */
    public boolean isSuccessful(OutputStream outputStream)
    {
        Iterator<AtomicBoolean> successIterator = success.iterator();

        for (OutputStream stream : streams)
        {
            AtomicBoolean isSuccess = successIterator.next();

            if (stream == outputStream)
                return isSuccess.get();
        }

        return false;
    }

    public boolean isSuccessful()
    {
        boolean allSuccess = true;

        // Also true when nothing was added.
        for (AtomicBoolean isSuccess : success)
            allSuccess = allSuccess && isSuccess.get();

        return allSuccess;
    }

    public void cancel()
    {
        // Ignored unless a run is in progress; start clears the flag before each new run.
        if (state.get() == STATE_RUNNING)
            cancel.set(true);
    }

    public void run()
    {
        // start has set RUNNING before this thread began, so waitForDownload cannot miss the
        // notify at the end.
        // Settings are read once per run. A concurrent start does not change the run already in
        // progress.
        int connectTimeout = this.connectTimeout.get();
        int timeout = this.timeout.get();
        int attempts = this.attempts.get();

        // With attempts of zero or less the loop is skipped, and the run ends DONE with nothing
        // fetched.
        for (int attempt = 0; attempt < attempts; attempt++)
        {
            Iterator<OutputStream> streamIterator = streams.iterator();
            Iterator<ProxyManager> proxyIterator = proxies.iterator();
            Iterator<AtomicBoolean> successIterator = success.iterator();

            boolean allSuccess = true;

            for (URL url : urls)
            {
                OutputStream outputStream = streamIterator.next();
                Proxy proxy = proxyIterator.next().getProxy();
                AtomicBoolean isSuccess = successIterator.next();

                // Entries that already succeeded, in this run or an earlier one, are skipped.
                if (!isSuccess.get())
                {
                    try
                    {
                        URLConnection connection = SslUtils.openConnection(url, proxy);
                        connection.setConnectTimeout(connectTimeout);
                        connection.setReadTimeout(timeout);

                        InputStream inputStream = connection.getInputStream();
                        try
                        {
                            byte[] buffer = new byte[100];
                            int i;
                            // The cancel flag is tested after each read, so a cancel stops a
                            // download midway and the chunk just read is not written.
                            while ((i = inputStream.read(buffer)) != -1 && !cancel.get())
                                outputStream.write(buffer, 0, i);
                        }
                        finally
                        {
                            inputStream.close();
                        }
                        // The caller's output stream is closed by this reader once the copy
                        // finishes or is cancelled.
                        outputStream.close();

                        // On cancel the entry stays unsuccessful and the inner loop stops; the
                        // check after the loop then ends the run.
                        if (!cancel.get())
                            isSuccess.set(true);

                        else
                            break;
                    }
                    catch (IOException exception)
                    {
                        // A failed entry keeps its flag false, the pass moves on to the next
                        // entry, and the failed one is tried again on the next pass.
                        continue;
                    }
                }
            }

            if (cancel.get())
                break;

            // The decision to stop uses every flag, including entries that succeeded in an earlier
            // run.
            allSuccess = true;

            for (AtomicBoolean isSuccess : success)
                allSuccess = allSuccess && isSuccess.get();

            // Otherwise the connect timeout doubles for the next pass: starting from 5000 ms,
            // three attempts use 5000, 10000 and 20000. The read timeout and the stored setting
            // stay unchanged.
            if (allSuccess)
                break;

            else
                connectTimeout = 2 * connectTimeout;
        }

        synchronized (state)
        {
            // Set and notified under the same lock that waitForDownload holds while checking, so a
            // waiter either sees DONE or is woken.
            state.set(STATE_DONE);
            state.notifyAll();
        }
    }

    /**
     * Wraps one proxy per entry so that a null proxy can still be queued, since
     * ConcurrentLinkedQueue rejects null elements.
     */
    private static class ProxyManager
    {
        private final Proxy proxy;

        public ProxyManager(Proxy proxy)
        {
            this.proxy = proxy;
        }

        public Proxy getProxy()
        {
            return proxy;
        }
    }
}
