package com.hp.cmomc;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The CMView class implements a view that holds a query.  Views may also receive events and deliver them to
 * consumers.
 */

public class CMView {
	private CMRWLock lock;

	//  The name of this view.
	//
	private String name;

	//  The optional connection to run this query on the server, null to run it on the client.
	//
	private CMConnection connection;

	//  The SQL query text for this query.
	//
	private String queryString;

	private CMScope scope;

	//  A cached list of table names from the from clause of this query.
	//
	private Hashtable fromTableNames;

	//  A cached list of query variable names in this query.
	//
	private Hashtable queryVariableNames;


	//  The context on which to execute this query if it is run on the client.
	//
	private CMContext context;

	//  A flag controlling whether the view results are to be cached or not.
	//
	private boolean cacheResults;

	//  The current data event, containing data and an exception that occured on the last query operation.
	//
	private CMDataEvent currentEvent;

	//  A flag set when this view has been marked as stale.  A stale view will execute a query any time it is
	//  queried.  Views on the client are stale any time that a from table is stale.
	//
	private boolean currentIsStale;

	//  The most recent sequence number for the current query results.
	//
	private int sequence;

	//  A vector of CMViewDataListener classes that is a list of data listeners listening to changes on
	//  this view.
	//
	private Vector listeners;
	private boolean listenersRequireComparison;

	//  This is the event listener that is used when there is a connection for a subscription to
	//  notifications from the server.
	//
	private CMViewEventListener eventListener;

	//  Set from the com.hp.java.cm.doDynamicEventNotification system property to enable dynamic event
	//  notification (DEN).
  private static boolean enableDynamicEventNotification;

	//  This flag is set when this view has requested dynamic event notification (DEN) from the server, and
  //  therefore does not need to re-request again.
  //
  private boolean DENRequested;

  //  The id of the DEN criteria object on the server, cached so that the notification can be
  //  cancelled.
  //
  private String criteriaId;

  //  Set this to true if you want caching turned on for all new views by default.
  //
  private static boolean defaultCacheResults = true;

	private static boolean initialized = false;

  //  Logging facility.
  //
  private static final String logPath = "cmom.view";

	private boolean boostLogging = false;

	private void init() {
		lock = new CMRWLock(this);
		context = null;
		sequence = 0;
		currentEvent = null;
		currentIsStale = true;

		listeners = new Vector();
		eventListener = null;
		DENRequested = false;
		criteriaId = null;

		cacheResults = defaultCacheResults;

		// Logging path registration and reading the DEN property happen once per class, on the
		// first view constructed; later changes to the property are ignored.
		if (!initialized) {
			initialized = true;
			try {
				CMLog.getDefault().addPath(logPath);
			} catch (CMObjectExistsException e) {
			}

			if (boostLogging) {
				try {
					CMLog.getDefault().setPathCategory(logPath, CMLog.TRACE);
				} catch (Exception e) {
				}
			}

			String onoff = null;
			try {
				onoff = System.getProperty("com.hp.java.cm.doDynamicEventNotification");
			} catch (SecurityException se) {}
			// A missing or unreadable property leaves DEN off; any value other than "true",
			// ignoring case, also leaves it off.
			enableDynamicEventNotification = false;
			if (onoff != null) {
				enableDynamicEventNotification =
				Boolean.valueOf(onoff).booleanValue();
			}
		}
	}

	/**
	 * Constructor: Create a view with a given name and query string (it is assumed that the input string is
	 * a valid query, starting with the keyword 'select').  The optional connection to run the query on is
	 * given, or null for the query to be run on the client.  An optional scope is also given.
	 */
	CMView(String name, CMConnection connection, String query, CMScope scope) {

		this.name = name;
		init();

		this.connection = connection;
		this.queryString = query;
		this.scope = scope;
		// Caching also parses and caches the table and variable names, which the notification
		// checks rely on.
		this.setCaching(defaultCacheResults);

		CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
			"Created view " + name + " with " + query);
	}

	/**
	 * Constructor:  Create a view by parsing a view definition of the form
	 * <pre>
	 * [connection ConnectionName] as
	 *	query
	 *
	 *	query begins with the keyword 'select'.
	 * </pre>
	 */

	CMView(CMContext context, String name, String viewdest)
	throws CMBadSyntaxException, CMObjectNotFoundException {

		CMMOFReader reader = new CMMOFReader(new StringReader(viewdest));
		StringBuffer sb = new StringBuffer();
		CMConnection viewConnection = null;

		try {
			reader.skipWhitespace();
			while (reader.startsWithIgnoreCase("connection")) {

				if (viewConnection != null)
					throw new CMBadSyntaxException("Syntax error in create view: multiple CONNECTIONs");
				reader.skipWhitespace();

				sb.setLength(0);
				if (!reader.readToken(sb, CMMOFReader.WHITESPACE_STR, ","))
					throw new CMBadSyntaxException("Syntax error in create view: unable to read connection name");

				// Mapping name to connection string is not suported yet.
				if(sb.toString().length() > 0)
					throw new RuntimeException("use of connection mapped to a name is not supported yet.");

				reader.skipWhitespace();
			}

			// The As clause is required
			if (!reader.startsWithIgnoreCase("as")) 
				throw new CMBadSyntaxException("Syntax error in create view: missing \"AS\" keyword");

			reader.skipWhitespace();

			sb.setLength(0);
			// A token read that ends at end of input still succeeds if it collected text; the rest
			// of the input after AS is taken as the query.
			if (!reader.readToken(sb, "", null) && sb.length() == 0)
				throw new CMBadSyntaxException("Syntax error in create view: unable to read select command");

		} catch (IOException e) {
			throw new RuntimeException("Unexpected IOException when creating a view");
		}

		this.name = name;
		init();

		this.connection = viewConnection;
		this.queryString = sb.toString();
		this.scope = null;

		CMQuery query = new CMQuery(context, new CMStringParser(queryString));
		try {
			// Parsing here rejects bad syntax at creation, which is why the later parse in
			// getFromTables treats a syntax error as unexpected.
			query.parseQuery();
		} catch (CMUnsetQueryVariableException e) {
			// Unset query variables are allowed in a view definition
		}
		this.setCaching(defaultCacheResults);

		CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
			"Created view " + name + " with " + queryString);
	}

	/**
	 * Retrieve the name of this view.
	 */

	public String getName() {
		return this.name;
	}

	/**
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */

	public String toString() {
		return "CMView " + name;
	}

	/**
	 * This routine returns a string for the given view for debugging purposes.  This uses the same routine
	 * as CMInstanceTable.toString().
	 */

	public String toCompleteString() {

		String results = "CMView (" + name + ": " + queryString + ") = ";
		if (null == currentEvent) {
			return results + "null event";
		}
		CMInstanceTable table = currentEvent.getCurrentTable();
		if (null == table) {
			return results + "null table";
		}
		if (0 == table.size()) {
			return results + "empty table";
		}

		results += table.toString();
		return results;
	}

	final CMConnection getConnection() {
		return this.connection;
	}

	final CMScope getScope() {
		return this.scope;
	}

	/**
	 * This routine sets or resets the context for the view.  If the context is set to null all listeners
	 * are removed and the view is marked as stale.
	 */

	void setContext(CMContext c) {
		lock.write("setContext");
		try {
			this.context = c;
			if (c == null) {
				CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
					"Removed view " + name + " from context, removing listeners");
				// remove all listeners
				while (listeners.size() > 0) {
					// Each call removes index 0 and the loop rechecks the size, so the list
					// empties even though removal also reorders it.
					removeDataListener(((CMViewDataListener)listeners.elementAt(0)).listener);
				}
				setStale();
				return;
			}
		} finally {
			lock.unlockWrite("setContext");
		}
	}

	/**
	 * Return true if this view is stale.
	 */

	final boolean isStale() {
		return currentIsStale;
	}

	/**
	 * Mark the current view as stale.
	 */

	private void setStale() {
		currentIsStale = true;
	}

	/**
	 * Set the current query results and exception that occured on the last query operation.  The last query
	 * operation is identified by the sequence number.
	 */

	private void setTable(CMInstanceTable table, Exception ex) {
		// Every call advances the sequence, even for a failed query, so each event has a unique
		// number that listeners use to order and de-duplicate their queues.
		sequence++;

		if (currentEvent == null) {
			currentEvent = new CMDataEvent(this, table, null, sequence);
		} else {
			// The previous current table becomes the new event's previous table; the first event
			// has no previous table.
			currentEvent = new CMDataEvent(this, table, currentEvent.getCurrentTable(), sequence);
		}

		if (ex != null)
			currentEvent.setException(ex);
		currentIsStale = false;

		CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
			"Updated view " + name + " sequence " + sequence);

		// add an event to all listener
		Enumeration e = listeners.elements();
		boolean lastTableDuplicatedCurrentTable = false;

		// Determine if the last event is a dupe
		if ((currentEvent.getCurrentTable() != null) &&
			listenersRequireComparison &&
			(currentEvent.getPreviousTable() != null) &&
			(currentEvent.getCurrentTable().equals(currentEvent.getPreviousTable())))
			lastTableDuplicatedCurrentTable = true;
		
		while (e.hasMoreElements()) {
			CMViewDataListener l = (CMViewDataListener) e.nextElement();
			// Listeners without comparison get every event; comparing listeners skip an event
			// whose table equals the previous one.
			if (l.wantTableComparison == false)
				l.addEvent(currentEvent);
			else if (!lastTableDuplicatedCurrentTable)
				l.addEvent(currentEvent);
		}
	}

	/**
	 * Return the current table for the view if one is cached, otherwise run the query and cache the results.
	 * Notice that this can return null in some cases, such as when the view is not attached to a context,
	 * or if the table lookup fails (i.e. a syntax error, or no connection, or no current root class).
	 */

	CMInstanceTable getTable() {
		return getTable(true);
	}

	/**
	 * Return the current table for the view.  If the cache flag is false, a current table is returned even
	 * when caching is turned off.
	 */

	private CMInstanceTable getTable(boolean cache) {
		if (boostLogging)
			CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Getting view " + name);

		CMInstanceTable table = null;
		CMContext c = null;
		int l_sequence;

		// The read lock is dropped while the query runs; the loop retries when another thread
		// advanced the sequence in the meantime, so an older result never overwrites a newer one.
		while (true) {
			try {
				lock.read("getTable() Read");
				if (c == null) {
					if (context == null) {
						// A detached view records an error event with no table, so listeners see
						// the failure and the view stops being stale.
						setTable(null, new CMObjectNotFoundException("No context to getTable from view \""
							+ name + ":" + queryString + "\""));
						return null;
					}
					c = context;
				}
				l_sequence = sequence;

				// With caching off, the public getTable always runs the query; callers passing
				// false may still reuse a fresh cached table.
				if (cache == false || cacheResults == true) {
					if (currentEvent != null && currentIsStale == false)
						table = currentEvent.getCurrentTable();
				}
			} finally {
				lock.unlockRead("getTable() Read");
			}
			if (table != null)
				return table;

			if (boostLogging)
				CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Running view " + name);
			Exception ex = null;
			try {
				// The query runs without holding the lock so listeners and other readers are not
				// blocked by a slow context or server call.
				table = c.execSQL(connection, queryString, scope, 0L, null);
			} catch (RuntimeException e) {
				table = null;
				CMLog.getDefault().writemsg(logPath, CMLog.ERROR, e.getMessage() + ": " + queryString);
				ex = e;
			} catch (Exception e) {
				table = null;
				CMLog.getDefault().writemsg(logPath, CMLog.ERROR, e.getMessage() + ": " + queryString);
				ex = e;
			}

			try {
				lock.write("getTable() Write");

				// A changed sequence means setTable ran while the query was executing (for example
				// from an event), so this result is discarded and the cached or re-queried table
				// is used instead.
				if (sequence != l_sequence) {
					table = null;
					continue;
				}

				if (table != null)
					table.setName(this.name);

				// Also check the stale flag here, in case there was a data change that we didn't catch
				// in getTable()
				//

				if (currentIsStale) {
					setTable(table, ex);
				}

				return table;
			} finally {
				lock.unlockWrite("getTable() Write");
			}
		}
	}

	/**
	 * Return the current event for the view.  If no table has been computed yet, run a query to compute
	 * the table and an event will be created.  Notice that this can return null in some cases, such as when
	 * the view is not attached to a context, or if the table lookup fails (i.e. a syntax error, or no
	 * connection, or no current root class).
	 */

	private CMDataEvent getCurrentEvent() {
		if (boostLogging)
			CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Getting view " + name + " event");

		CMDataEvent event = null;
		lock.read("getCurrentEvent");
		try {
			if (currentEvent != null && currentIsStale == false) {
				event = currentEvent;
			}
		} finally {
			lock.unlockRead("getCurrentEvent");
		}
		if (event != null)
			return event;

		// If there is no current event, then run a query to generate an event
		//
		getTable(true);
		return currentEvent;
	}

	/**
	 * Return true if this view caches results, otherwise return false if this view always executes a query
	 * against the context when the view is queried.
	 */

	public boolean isCaching() {
		return (this.cacheResults);
	}

	/**
	 * Set the caching flag that controls whether or not the query results are cached.  This flag is set to
	 * true by default, causing the view to run it's query only if it has no query results cached.  If this
	 * flag is set to false, then the query is run every time a get is attempted on the view.
	 */

	public void setCaching(boolean cacheResults) {
		lock.write("setCaching");
		try {
			this.cacheResults = cacheResults;

			if (this.cacheResults) {
				getFromTables();
				getQueryVariables();
			}
		} finally {
			lock.unlockWrite("setCaching");
		}
	}

	/**
	 * Clear the cache.  This will invalidate the view - i.e. mark it as "stale".
	 */

	public void clearCache() {
		lock.write("clearCache");
		try {
			setStale();
		} finally {
			lock.unlockWrite("clearCache");
		}
	}

	/**
	 * Extract the from table names from the query text, and cache the enumeration of table names.
	 */

	private void getFromTables() {
		Enumeration tables = null;

		if (this.fromTableNames != null)
			return;

		try {
			tables = CMQuery.parseFromTableNames(this.queryString);
		} catch (CMBadSyntaxException e) {
			throw new RuntimeException ("Unexpected syntax error on pre-checked view");
		}

		fromTableNames = new Hashtable(5);
		while (tables.hasMoreElements()) {
			String name = (String)tables.nextElement();
			fromTableNames.put(name, name);
		}
	}

	/**
	 * Extract the query variable names from the query text, and cache the list of variable names.
	 */

	private void getQueryVariables() {
		Enumeration names = null;

		if (this.queryVariableNames != null)
			return;

		try {
			names = CMQuery.parseQueryVariableNames(this.queryString);
		} catch (CMBadSyntaxException e) {
			throw new RuntimeException ("Unexpected syntax error on pre-checked view");
		}

		queryVariableNames = new Hashtable(2);
		// A null name enumeration leaves an empty map, so later variable lookups find nothing
		// instead of failing.
		if (names == null)
			return;

		while (names.hasMoreElements()) {
			String name = (String)names.nextElement();
			queryVariableNames.put(name, name);
		}
	}

	/**
	 * Add a new data listener.  Notice that the view must be attached to a context for the listener to be
	 * delivered notifications.
	 */

  public void addDataListener(CMDataListener l) {
    addDataListener(l, true, false);
  }

	public void addDataListener(CMDataListener l, boolean notifyImmediately) {
    addDataListener(l, true, false, notifyImmediately);
	}

	public void addDataListener(CMDataListener l, boolean wantTableComparison, boolean deliverPreviousTable)
	throws IllegalStateException {
		addDataListener(l, wantTableComparison, deliverPreviousTable, true);
	}

	public void addDataListener(CMDataListener l, boolean wantTableComparison, boolean deliverPreviousTable, boolean notifyImmediately)
	throws IllegalStateException {
		CMViewDataListener vl = null; 

		lock.write("addDataListener");
		try {
			if (context == null)
				throw new IllegalStateException("Can't add a listener to a view that isn't in a CMContext");
			vl = new CMViewDataListener(l, deliverPreviousTable, wantTableComparison);
			listeners.addElement(vl);
			if (wantTableComparison)
				listenersRequireComparison = true;
			if (boostLogging)
				CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Added listener " + l + " with " + vl);

			if (connection == null) {
				getFromTables();
			}
			getQueryVariables();
		} finally {
			lock.unlockWrite("addDataListener");
		}

		// Deferred listeners are only flagged and the context is asked to notify the view later;
		// notifyListeners then delivers through deliverEvents.
		if (!notifyImmediately) {
			vl.needInitialNotification = true;
			lock.read("addDataListener1");
			try {
				if (context == null)
					throw new IllegalStateException("Can't add a view for notification to a context that is removed");
				context.addViewForNotification(this);
			} finally {
				lock.unlockRead("addDataListener1");
			}
		} else {
			setupNotification(deliverPreviousTable);
			CMDataEvent event = getCurrentEvent();
			if (event != null) {
				lock.write("addDataListener2");
				try {
					// Add pre-existing cached event to new listener.  If add fails then there is already one
					// there and this can be skipped.
					//
					if (vl.pendingEvents.size() == 0) {
						vl.addEvent(event);
					}
				} finally {
					lock.unlockWrite("addDataListener2");
				}
				// Deliver this data to the listeners, this may be some who are new...depends on if the cached event
				// was added above or has already been delivered above.
				//
				vl.deliverEvents();
			}
		}
	}

	/**
	 * Remove a data listener from this view.
	 */

	public void removeDataListener(CMDataListener l) {
		lock.write("removeDataListener");
		try {
			boolean found = false;

			// Walk through listeners until we find the listener or we don't need to find it anymore
			//
			// A copy is walked, so the removal below skips no listener.
			Enumeration e = ((Vector) listeners.clone()).elements();
			// Assume no comparisons are necessary then test for a need for comparison
			listenersRequireComparison = false;
			while (e.hasMoreElements()) {
				CMViewDataListener vl = (CMViewDataListener) e.nextElement();
				// We can stop this test if we've found the listener we are looking for and we now
				// have determined we need a comparison
				if (found && listenersRequireComparison)
					break;
				if (vl.wantTableComparison)
					listenersRequireComparison = true;
				if (vl.listener == l) {
					listeners.removeElement(vl);
					vl.flush();
					found = true;
				}
			}

			if (!found) {
				CMLog.getDefault().writemsg(logPath, CMLog.ERROR, "removeDataListener(): listener does not exist");
				return;
			}

			// The server subscription is cancelled with the last listener.
			if (listeners.size() == 0)
				removeNotification();

		} finally {
			lock.unlockWrite("removeDataListener");
		}
	}

	/**
	 * Set up DEN notifications so that it communicates with the server and pass through the deliverPreviousTable flag value.
	 */

	private void setupNotification(boolean deliverPrevious) throws IllegalStateException {
		// DEN is used only when the system property enabled it, the view runs on a server
		// connection, and no subscription is active yet.
		if (!enableDynamicEventNotification || connection == null || connection.getServer() == null || DENRequested)
			return;

		// create the event listener as needed
		if (eventListener == null) {
			eventListener = new CMViewEventListener();
		}

		try {
			int options = 0;
			if (deliverPrevious)
				options |= CMContext.DELIVER_PREV_TABLE;
			String id =
			connection.requestQueryNotification(
				name,
				new CMSQLString(queryString),
				scope,
				eventListener,
				options,
				null);

			// It would have been nice to get back an instance table from requestQueryNotification,
			//  but it only returns an id.
			String notificationQuery = "select * from OMEventCriteriaLogicalConsumerConnection where id = \"" + id + "\"";

			CMInstanceTable it = null;
			try {
				it = connection.execSQL(notificationQuery, null, 30L, CMLog.getDefault());
			} catch (Exception ex) {
				CMLog.getDefault().writeException(logPath, CMLog.ERROR, ex);
				return;
			}
			if (it == null) {
				CMLog.getDefault().writemsg(
					logPath,
					CMLog.ERROR,
					notificationQuery + " returned null" + " instance table");
				return;
			} else if (it.size() == 0) {
				CMLog.getDefault().writemsg(
					logPath,
					CMLog.ERROR,
					notificationQuery + " returned empty" + " instance table");
				return;
			} else if (it.size() != 1) {
				CMLog.getDefault().writemsg(
					logPath,
					CMLog.ERROR,
					"one instance expected: " +
					notificationQuery +
					" returned " +
					it.size() +
					" instances");
				return;
			}

			// The criteria id is required later by removeNotification; on any earlier failure
			// DENRequested stays false so the next listener retries.
			criteriaId = (String)it.getInstanceAt(0).get("objectId1");

		} catch (Exception e) {
			CMLog.getDefault().writeException(logPath, CMLog.ERROR, e, null);
			return;
		}
		// Reached only after the criteria id was stored.
		DENRequested = true;
	}

	/**
	 * If DEN is enabled, unsubscribe this view from the eventListener.
	 */

	private void removeNotification() {
		if (DENRequested) {
			try {
				// If cancellation throws, DENRequested and criteriaId stay set, so a later removal
				// tries again.
				connection.cancelNotification(new CMIdString(criteriaId), eventListener, null);
				criteriaId = null;
				DENRequested = false;
			} catch (Exception e) {
				CMLog.getDefault().writeException(logPath, CMLog.ERROR, e, null);
			}
		}
	}


	/**
	 * This returns the view listener that needs to be notified.
	 */

	private CMViewDataListener getNextListenerNeedingNotification() {
		lock.write("getNextListenerNeedingNotification");
		try {
			Enumeration e = listeners.elements();
			CMViewDataListener listener = null;
			while (e.hasMoreElements()) {
				listener = (CMViewDataListener)e.nextElement();
				if (listener.pendingEvents.size() > 0 || listener.needInitialNotification)
					return listener;
				listener = null;
			}
			return listener;
		} finally {
			lock.unlockWrite("getNextListenerNeedingNotification");
		}
	}


	/**
	 * Deliver queued events for all listeners.
	 */

	private void deliverEvents() {
		if (boostLogging)
			CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Delivering events for view " + name);

		CMViewDataListener listener;
		// The listener is looked up again after each delivery because delivery runs unlocked and
		// listeners can be added, removed or given new events meanwhile.
		while ((listener = getNextListenerNeedingNotification()) != null) {
			if (listener.needInitialNotification) {
				setupNotification(listener.deliverPreviousTable);
				CMDataEvent event = getCurrentEvent();
				if (event!= null) {
					listener.addEvent(event);
				}
			}
			listener.deliverEvents();
		}
		if (boostLogging)
			CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Done delivering events for view " + name);
	}

	/**
	 * Return true if this view cares about table notification, by having table notification turned on it
	 * needs to know when there are table changes so that it can regenerate itself and deliver an accurate
	 * update.
	 */

	private boolean caresAboutNotification() {
		if (listeners.size() == 0 && cacheResults == false)
			return false;
		return true;
	}

	/**
	 * If the view caches results, then this view changes in response to table notifications.  This routine
	 * is called when a table with the given name has changed.
	 */

	boolean checkForTableNotification(String tableName) {

		// If the view is attached to a connection, then the server will send an event when this
		// table is changed
		//

		if (connection != null)
			return false;

		boolean notify = false;
		lock.write("checkForTableNotification");
		try {
			if (caresAboutNotification() || isCaching()) {
				// fromTableNames is filled whenever caching is on or a client-side listener was
				// added, which covers the cases that reach this lookup.
				if (fromTableNames.get(tableName) != null) {
					if (boostLogging)
						CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
							"Table/view " + tableName + " changed in view " + name);
					notify = true;
				}
			}

			if (notify) {
				setStale();
			}
		} finally {
			lock.unlockWrite("checkForTableNotification");
		}
		return notify;
	}

	/**
	 * If the view caches results, then this view changes in response to query variable notifications.
	 * This routine is called when a query variable with the given name has changed.
	 */

	boolean checkForQueryVariableNotification(String varName) {
		boolean notify = false;
		lock.write("checkForQueryVariableNotification");
		try {
			if (caresAboutNotification() || isCaching()) {
				if (queryVariableNames.get(varName) != null) {
					if (boostLogging)
						CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
							"query variable " + varName + " changed in view " + name);
					notify = true;
				}
			}

			if (notify) {
				setStale();
			}
		} finally {
			lock.unlockWrite("checkForQueryVariableNotification");
		}
		return notify;
	}

	/**
	 * Notify all listeners who are registered to the context, if the context is the context for this view.
	 */

	void notifyListeners(CMContext c) {

		// Notify only if this view is attached to context "c"
		//
		if (context != c) {
			CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
				"View " + name + " removed from context before " + "notification could be delivered");
			return;
		}

		// The event is computed first so listeners still waiting for an initial notification find
		// a current event to receive.
		getCurrentEvent(); // make sure there is an event to deliver
		this.deliverEvents();
	}

	/**
	 * This routine writes the text representation of this view.
	 */

	void serializeOut(CMMOFWriter mofOut) throws IOException {
		lock.read("serializeOut");
		try {
			mofOut.println("view " + name + " {");
			if (connection != null) {
				mofOut.println("connection = " + connection.toString());
			}
			mofOut.println("query = " + queryString);
			mofOut.println("}");
		} finally {
			lock.unlockRead("serializeOut");
		}
	}


	//-------------------------------------------------------------------------------------------------
	//  Inner classes of CMView.

	/**
	 * The CMViewDataListener class holds an individual data listener on a view, along with an event queue.
	 * Events that need to be delivered to listeners are queued, then delivered iteratively to minimize
	 * lock contention.
	 */

	class CMViewDataListener {
		CMDataListener listener;
		boolean deliverPreviousTable;
		boolean wantTableComparison;
		boolean needInitialNotification;

		Vector pendingEvents;

		CMViewDataListener(CMDataListener listener,	boolean deliverPreviousTable,
			boolean wantTableComparison) {
			this.listener = listener;
			this.deliverPreviousTable = deliverPreviousTable;
			this.wantTableComparison = wantTableComparison;
			pendingEvents = new Vector();
		}

		/**
		 * Remove all queued events.
		 */

		synchronized void flush() {
			pendingEvents.removeAllElements();
		}

		/**
		 * Add an event to the pending event queue.
		 */

		synchronized void addEvent(CMDataEvent event) {
			// Events are kept sorted by ascending sequence and an event with a sequence already
			// queued is dropped, so adding the same cached event twice delivers it once.
			int insert = 0;
			while (insert < pendingEvents.size()) {

				// Insert the event in the queue ordered by sequence number
				//  If we find an event with this same sequence number we are done (this event is already
				//  in the queue
				//
				CMDataEvent cur = (CMDataEvent)pendingEvents.elementAt(insert);
				if (cur.getSequence() == event.getSequence())
					// The event is already queued.  Nothing to do
					return;
				if (cur.getSequence() > event.getSequence())
					break;
				insert++;
			}

			pendingEvents.insertElementAt(event, insert);

			// this was added so that the user's data listener will be notified of events
			// even if the user calls addDataListener with notifyImmediately flag set to false
			needInitialNotification = false;
			if (boostLogging)
				CMLog.getDefault().writemsg(logPath, CMLog.TRACE, "Added event to view listener " + this);
		}

		private synchronized CMDataEvent getNextEvent() {
			if (pendingEvents.size() == 0)
				return null;
			CMDataEvent e = (CMDataEvent) pendingEvents.firstElement();
			pendingEvents.removeElementAt(0);
			return e;
		}

		void deliverEvents() {
			// Deliver events to each listener while there are events in the queue
			// New listeners may get added later, but they will be added after the current sequence,
			// so the cumulative state of all events will be the most recent state
			CMDataEvent evt;
			// Each event is taken under the listener's monitor but dataChange runs without it and
			// without the view lock, so a callback may call back into the view.
			while ( (evt = getNextEvent()) != null) {
				if (boostLogging)
					CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
					"Delivering event for view " + name + " listener " + listener);
				listener.dataChange(evt);
				if (boostLogging)
					CMLog.getDefault().writemsg(logPath, CMLog.TRACE,
					"Done delivering event for view " + name + " listener " + listener);
			}
		}
	} // End of Inner class CMViewDataListener


	/**
	 * CMViewEventListener is the inner class that subscribes to a DEN service via the CMConnection.
	 * This subscription model expects to receive a callback on eventArrived().  When it receives an event
	 * it stores the event's table as this view's current table and delivers it to the listeners.
	 */

	class CMViewEventListener implements CMEventListener {

		/**
		 * eventArrived is a callback from the CMConnection object in response to a query view event
		 * (DEN).  It expects a CMQueryEvent which includes the table for view of the query view.
		 */

		public void eventArrived(CMEvent e) {
			CMInstanceTable table = ((CMQueryEvent)e).getCurrentTable();

			lock.write("eventArrived");
			try {
				// A server event replaces the cached table directly, bypassing the query, and is
				// then delivered to every listener.
				setTable(table, null);
			} finally {
				lock.unlockWrite("eventArrived");
			}
			deliverEvents();
		}
	}
}
