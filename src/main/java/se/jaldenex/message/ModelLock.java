/*
 * Wraps one fair read-write lock so callers can take shared read access or exclusive write access,
 * either blocking until the lock is granted or trying once without waiting. Each call takes a
 * reason object whose class name is printed to standard output when debug is on. Acquire methods
 * report failure by returning false instead of throwing, and each true result must be matched by
 * the matching release on the same thread.
 */
package se.jaldenex.message;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ModelLock {
    /**
     * Fair mode hands the lock out roughly in arrival order, so a steady stream of readers cannot
     * keep a waiting writer out forever.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock(true);

    private final ReentrantReadWriteLock.ReadLock readLock;
    private final ReentrantReadWriteLock.WriteLock writeLock;

    /**
     * When true, every method calls reason.getClass(), so reason must then be non-null.
     */
    private final boolean debug;

    public ModelLock() {
        this(false);
    }

    public ModelLock(final boolean debug) {
        readLock = lock.readLock();
        writeLock = lock.writeLock();
        this.debug = debug;
    }

    public boolean readLock(final Object reason) {
        if (debug)
            System.out.println("readLock        : "
                    + reason.getClass().getName() + ": before");
        try {
            // If the thread is interrupted while waiting, the InterruptedException is caught
            // below, false is returned and the interrupt status is left cleared.
            readLock.lockInterruptibly();
            if (debug)
                System.out.println("readLock        : "
                        + reason.getClass().getName() + ": after");
            return true;
        } catch (final Exception e) {
            if (debug)
                System.out.println("readLock        : "
                        + reason.getClass().getName() + ": failed");
            return false;
        }
    }

    public boolean tryReadLock(final Object reason) {
        if (debug)
            System.out.println("tryReadLock     : "
                    + reason.getClass().getName() + ": before");
        // tryLock without a timeout takes the lock at once if it is free, even ahead of threads
        // already queued, ignoring fairness.
        final boolean lock = readLock.tryLock();
        if (debug)
            if (lock)
                System.out.println("tryReadLock     : "
                        + reason.getClass().getName() + ": locked");
            else
                System.out.println("tryReadLock     : "
                        + reason.getClass().getName() + ": failed");
        return lock;
    }

    public boolean writeLock(final Object reason) {
        if (debug)
            System.out.println("writeLock       : "
                    + reason.getClass().getName() + ": before");
        try {
            // Upgrading is not supported: a thread holding only the read lock blocks here until it
            // is interrupted.
            writeLock.lockInterruptibly();
            if (debug)
                System.out.println("writeLock       : "
                        + reason.getClass().getName() + ": after");
            return true;
        } catch (final Exception e) {
            if (debug)
                System.out.println("writeLock       : "
                        + reason.getClass().getName() + ": failed");
            return false;
        }
    }

    public boolean tryWriteLock(final Object reason) {
        if (debug)
            System.out.println("tryWriteLock    : "
                    + reason.getClass().getName() + ": before");
        final boolean lock = writeLock.tryLock();
        if (debug)
            if (lock)
                System.out.println("tryWriteLock    : "
                        + reason.getClass().getName() + ": locked");
            else
                System.out.println("tryWriteLock    : "
                        + reason.getClass().getName() + ": failed");
        return lock;
    }

    public void releaseReadLock(final Object reason) {
        if (debug)
            System.out.println("releaseReadLock : "
                    + reason.getClass().getName());
        // unlock throws IllegalMonitorStateException if this thread does not hold the read lock,
        // so release only after a true acquire.
        readLock.unlock();
    }

    public void releaseWriteLock(final Object reason) {
        if (debug)
            System.out.println("releaseWriteLock: "
                    + reason.getClass().getName());
        writeLock.unlock();
    }
}
