package com.hp.cmomc;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 *  Reader/writer lock which keeps track of all of the locks, so we
 *  can detect a potential deadlock, and generate a meaningful error
 *  message.
 */
class CMRWLock {

  private String name;
  private int numReaders, numWriters, numWaiting;

  // Thread holding the write lock
  private Thread writerThread;

  // Time of the last unlock that happened while threads were waiting
  private long lastUnlock;

  // Amount of time to wait for a lock before we suspect a 
  // dead lock
  private static final int DEADLOCK_TIMEOUT = 30000;

  // Maps each reading thread (the thread itself, not its name) to its
  // ReaderThread record. Only touched from the synchronized methods
  //   read() unlockRead() write() unlockWrite()
  // and from usesThread().
  private Hashtable readerThreads;
  private static boolean verboseDeadlock = false;

  private static final boolean boostLogging = false;
  private static final boolean superLogging = false;
  private static PrintWriter pw = null;
  private static final String logPath = "cmom.rwlock";
  
  /**
   * Locks registered per owning object, only when verbose deadlock
   * reporting is on. enableVerboseDeadLock() must be called before any
   * CMRWLock is created for the lock to be registered here.
   */
  private static WeakHashMap allLocks = new WeakHashMap();
  static {
    try {
      CMLog  logConfig = CMLog.getDefault();
      logConfig.addPath( logPath );
    } catch ( CMObjectExistsException ex ) {
      // path already registered
    }
  }

  public static void enableVerboseDeadLock(){
    verboseDeadlock = true;
  }

  /**
   * The name is taken from o.toString() once, at construction time.
   */
  CMRWLock(Object o) {
    this.name=o.toString();
    this.numReaders = 0;
    this.numWriters = 0;
    this.numWaiting = 0;
    this.writerThread = null;
    this.lastUnlock=System.currentTimeMillis();
    this.readerThreads = new Hashtable();
    // Locks made before verbose deadlock reporting is switched on are never registered, so they
    // never appear in owned-lock reports.
    if ( verboseDeadlock ){
      addLock( o, this );
    }
  }
  
  private static synchronized void addLock( Object o, CMRWLock rwlock ){
    Vector vect = (Vector) allLocks.get(o);
    if (vect == null) {
      vect = new Vector();
      vect.addElement(rwlock);
      allLocks.put(o, vect);
    } else {
      vect.addElement(rwlock);
    }
  }

  public String toString() { return this.name; }

  // Used internally from synchronized methods
  private String getStateString( boolean boostLogging ) {

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    pw.println( "Reader/Writer lock " + this );

    pw.print( "  readers = " + numReaders + 
	      " writers = " + numWriters + 
	      " waiting = " + numWaiting 
	      );    

    if ( writerThread != null ) {
      if ( writerThread.isAlive() ){
	pw.println();
	pw.print( "  Writing thread " + writerThread);
      }else{
	pw.println();
	pw.print( "  Writing thread " + writerThread + " is dead" );
      }
      if ( boostLogging == true ){
	Vector locks = ownedLocks( writerThread );
	String str = convertLocksToString( locks , false );
	if ( str.length() > 0 ){
	  pw.println();
	  pw.println("   also has the following locks:");
	  pw.print( str );
	}
      } 
    }

    Enumeration e = readerThreads.elements();
    while ( e.hasMoreElements() ) {
      ReaderThread rt = (ReaderThread)e.nextElement();
      if ( rt.thread.isAlive() ) {
	pw.println();
	pw.print( "  Reading thread " + rt.thread );
      } else {
	pw.println();
	pw.print( "  Reading thread " + rt.thread + " is dead" );
      }

      if ( boostLogging == true ){
        Vector locks = ownedLocks( rt.thread );
	String str = convertLocksToString( locks , false );
	if ( str.length() > 0 ){
	  pw.println();
	  pw.println("   also has the following locks:");
	  pw.print( str );
	}
      } 
    }    
    
    return sw.toString();
  }

  // No need to synchronize this because we should only be using 
  // within a synced block of code
  private boolean usesThread(Thread t) {
    // A writer that also holds read locks is found through either check.
    if ( writerThread != null && writerThread == t ){
      return true;
    }
    return t != null && readerThreads.containsKey(t);
  }

  // Return list of all the locks we think we own.  
  private static Vector ownedLocks(Thread t) {
    Collection vects = allLocks.values();
    Object array[] = vects.toArray();
    Vector all = new Vector();

    for ( int i = 0 ; i < vects.size() ; i++ ){
      Vector vect = (Vector) array[i];
      Enumeration e = vect.elements();
      while (e.hasMoreElements()) {
        CMRWLock rwlock = (CMRWLock)e.nextElement();
        if (rwlock.usesThread(t)) {
          all.addElement(rwlock);
        }
      }
    }
    if ( all.size() == 0 ) {
      all = null;
    }
    return all;
  }

  private String convertLocksToString( Vector ownedLocks, boolean boostLogging ){

    if ( ownedLocks == null ) return "";
    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    Enumeration e = ownedLocks.elements();
    while (e.hasMoreElements()) {
      CMRWLock rwlock = (CMRWLock)e.nextElement();
      
      // skip this lock itself
      if ( rwlock != this ){
	pw.println();
	pw.print( rwlock.getStateString(boostLogging) );     
      }
    }
    return sw.toString();
  }

  /**
   * The exception is never thrown out of this class; it is only used to produce a stack trace for
   * the log.
   */
  static class DeadlockException extends Exception {    
    private final CMRWLock owner;

    DeadlockException(CMRWLock owner, String msg) {
      super(msg);
      this.owner=owner;
    }
  }

  private void potentialDeadlock(float waitTime) {

    StringWriter sw = new StringWriter();
    PrintWriter pw = new PrintWriter( sw );
    DeadlockException ede=null;
    try {
      throw new DeadlockException( this, "Potential Reader/Writer deadlock " +
				   "after waiting at most " +
				   (waitTime/1000.0f) + 
				   " seconds");
    } catch (DeadlockException e) {
      ede=e;
    }
    
    // The exception is only created to capture the current stack trace
    Throwable t = ede;
    Thread thread = Thread.currentThread();
    
    pw.println( t.getMessage() );
    pw.println( "  current thread " + thread );
    t.printStackTrace( pw );
    if ( verboseDeadlock ){
      Vector locks = ownedLocks(writerThread);
      String str = convertLocksToString( locks, false );
      if ( str.length() > 0 ){
	pw.println();
	pw.println("   also has the following locks:");
	pw.print( str );
      }
      pw.print( this.getStateString(true) );
    }
    CMLog.getDefault().writemsg( logPath , 
				 CMLog.ERROR, 
				 sw.toString() );
  }
   
  /**
   * Must be called while holding this monitor. A deadlock is only suspected when no unlock
   * happened during the full 30 s wait (30000 ms). An interrupt cuts the wait short and is
   * swallowed, and the caller's loop then waits again.
   */
  private void waitForStateToChange() {
    numWaiting++;    
    try {            
      long lastLock = lastUnlock;         
      wait( DEADLOCK_TIMEOUT );      
      if ( lastUnlock == lastLock ){    
        float waitTime = (System.currentTimeMillis()-lastUnlock);  	   
        if ( waitTime>=DEADLOCK_TIMEOUT ){
          potentialDeadlock(waitTime);
        }
      }
    } catch (InterruptedException ex) {
    }
    numWaiting--;
  }

  private void logStateChange(String action, String location){
  }

  /**
   * Re-entrant: the thread holding the write lock may also take read locks. Readers get in
   * whenever no other thread holds the write lock, even if writers are waiting.
   */
  synchronized void read(String loc) {
    Thread t = Thread.currentThread();

    // Wait while another thread holds the write lock
    while ( numWriters > 0 && writerThread != t) {
      waitForStateToChange();
    }

    numReaders++;
    ReaderThread rt = 
      (ReaderThread)readerThreads.get(t);
    if (rt == null ) {
      rt = new ReaderThread( t );
      readerThreads.put( t, rt);
    }    
    rt.numReadLocks++;
    logStateChange("read locked",loc);
  }
  
  synchronized void write(String loc) {
    Thread t = Thread.currentThread();
    // The write lock is granted only when no other thread writes and the caller is the only
    // reader. This lets a lone reader upgrade; two readers that both try to upgrade wait on each
    // other until the deadlock timeout is reported.
    while ((numWriters > 0 && writerThread!=t) ||
           (numReaders > 0 &&
	    (readerThreads.size() != 1 ||
	     !readerThreads.containsKey(t)))) {
      waitForStateToChange();
    }
    // Write locks are counted, so each write() needs its own unlockWrite().
    numWriters++;
    if (writerThread == null) {
      writerThread = t;
    }
    logStateChange("write locked",loc);
  }
  
  synchronized void unlockWrite(String loc) {
    Thread t = Thread.currentThread();
    if (numWriters>0) {
      if (writerThread!=t) {
	throw new RuntimeException("Unlocking writer for " + this + " from " +
				   "wrong thread :  " + t.getName() +
				   " Expected thread was : " +
				   writerThread.getName());
      }
      numWriters--;
      // Waiting threads are woken only when the last nested write lock is released.
      if (numWriters==0) {
	writerThread = null;
      	notifyAll();
      }
      if (numWaiting>0) {
	lastUnlock = System.currentTimeMillis();
      }

      logStateChange("unlocked (in write mode) ",loc);
    }else {
      throw new RuntimeException("unlockWrite() called, without acquiring " +
				 "lock");
    }
  }

  synchronized void unlockRead( String loc) {
    Thread t =Thread.currentThread();
    if (numReaders>0) {
      ReaderThread rt = (ReaderThread)readerThreads.get(t);
      if ( rt == null ) {
        throw new RuntimeException( "Unlocking reader for " + this + 
				    " from wrong thread " +
				    t.getName() );
      }
      rt.numReadLocks--;
      // The entry is removed when its count reaches zero, so readerThreads.size() counts only
      // threads that still hold read locks, which write() relies on.
      if ( rt.numReadLocks == 0 ) {
        readerThreads.remove( t );
      }
      numReaders--;
      // A lone remaining reader may be waiting to take the write lock.
      if (numReaders==0 || readerThreads.size() == 1) {
        notifyAll();
      }

      if ( numWaiting > 0) {
	lastUnlock =  System.currentTimeMillis();
      }
      logStateChange("unlocked (in read mode.) ",loc);
    } else {
      throw new RuntimeException("unlockRead() called, without acquiring " +
				 "lock");
    }
  }

  /**
   * Class to track statistics for each reading thread
   * NOT THREADSAFE
   */
  private class ReaderThread {
    Thread thread;
    
    // Re-entrant read lock count
    int numReadLocks; 

    ReaderThread ( Thread t ) {
      thread = t;
      this.numReadLocks = 0;
    }        
  }
}
