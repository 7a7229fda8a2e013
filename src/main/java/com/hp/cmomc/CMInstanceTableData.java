package com.hp.cmomc;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class CMInstanceTableData {
	private CMContext context;
	private String name;
	
	// Begin file reading fields:
	private File file;
	private RandomAccessFile raf;
	private CMInstance[] instances;
	private int[] instanceFileIndexes;	// instanceFileIndexes[i] tells you the
										// index of the 0th character of instance
										// i in the file
	private int endOfFileIndex;			// a pointer to one past the last
										// character of the file
	private int numInstances;
	// End file reading fields

	private Vector properties;
	private Thread transactionId;
	private Vector indexes;
	private CMRWLock lock;
	
	private static final int AUTOMATIC_INDEXING_MIN_SIZE = 1;
	
	// Begin file reading fields:
	private Hashtable fileInstanceCache;	// row (Integer) -> CMInstance
	private int fileInstanceCacheSize;
	private static final int FILE_INSTANCE_CACHE_SIZE = 50;
	// End file reading fields
	
	private static boolean initialized = false;
	
	/**
	 * Shared by every constructor. The "cmom.table.index" log path is registered only once per
	 * class through the static flag, and an already-registered path is tolerated.
	 */
	private void init() {
		lock = new CMRWLock(this);
		instances = null;
		properties = new Vector();
		file = null;
		raf = null;
		numInstances = 0;
		if (! initialized) {
			initialized = true;
			try {
				CMLog.getDefault().addPath("cmom.table.index");
			} catch (CMObjectExistsException e) {
				// path already registered
			}
		}
	}
	
	CMInstanceTableData() {
		init();
	}
	
	CMInstanceTableData(String name) {
		this.name = name;
		init();
	}

	/**
	 * Deep copy: each property and each in-memory instance is copied, and each copied instance is
	 * attached to this table. File-backed rows of the source are not copied, because only the
	 * instances array is read.
	 */
	CMInstanceTableData(CMInstanceTableData source) {
		init();
		
		Enumeration props = source.properties.elements();
		while (props.hasMoreElements()) {
			CMProperty property = (CMProperty)props.nextElement();
			properties.addElement(new CMProperty(property));
		}

		if (source.instances != null) {
			instances = new CMInstance[source.instances.length];
			for (int i = 0; i < source.instances.length; i++) {
				instances[i] = new CMInstance(source.instances[i]);
				try {
					instances[i].setInstanceTable(this);
				} catch (CMObjectExistsException e) {
					throw new RuntimeException("Internal Error: " +
							e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Shallow view used for index results: the property Vector is shared with the source, so
	 * property changes on either table show up in both. A null instances array gives an empty
	 * table.
	 */
	CMInstanceTableData(CMInstanceTableData source, CMInstance[] instances) {
		init();

		this.properties = source.properties;
		this.instances = instances;
	}
	
	private File getTmpFile() {
		return new File(file.getParent(), file.getName() + "__tmp");
	}

	/**
	 * Builds the row offset table by scanning raw bytes: a row starts at an 'i' that directly
	 * follows a newline, and ends at "}" then ";" where the "}" itself follows a newline. Offsets
	 * are byte positions, used later with seek(), so each byte is cast to a char rather than
	 * decoded.
	 */
	private void loadFile(File f) throws IOException {
		file = f;
		raf = new RandomAccessFile(file, "r");
		raf.seek(0);
		
		int offset = 0;
		int instanceStartIndex = 0;
		byte[] buffer = new byte[1024];
		boolean inInstance = false;
		char lastChar = '\0';
		char lastChar2 = '\0';
		int num = 0;
		int count;
		
		while ((count = raf.read(buffer)) != -1) {
			for (int i = 0; i < count; i++) {
				char c = (char)buffer[i];
				
				// Any line beginning with 'i' restarts the row, so the table header line also sets
				// a start; it is only recorded if a newline-"}"-";" closer follows before the next
				// 'i' line. A header whose closing brace has no ';' therefore never becomes a row.
				if (c == 'i' && lastChar == '\n') {
					instanceStartIndex = offset;
					inInstance = true;
				} else if (inInstance && c == ';' && lastChar == '}'
						&& lastChar2 == '\n') {
					// The offset array grows 20 slots at a time, so its length can exceed
					// numInstances; only the first numInstances entries are meaningful.
					if (instanceFileIndexes == null) {
						instanceFileIndexes = new int[20];
					} else if (num == instanceFileIndexes.length) {
						int[] grown = new int[instanceFileIndexes.length + 20];
						System.arraycopy(instanceFileIndexes, 0, grown, 0,
								instanceFileIndexes.length);
						instanceFileIndexes = grown;
					}
					instanceFileIndexes[num++] = instanceStartIndex;
					inInstance = false;
				}
				
				lastChar2 = lastChar;
				lastChar = c;
				offset++;
			}
		}
		// Each row spans from its start offset to the next row's start, and the last row runs to
		// endOfFileIndex, so any bytes between a row's "};" and the next row belong to the earlier
		// row.
		numInstances = num;
		endOfFileIndex = offset;
		// Cached rows are keyed by row number, and those numbers may now point at different text,
		// so the cache must be emptied after every reload.
		if (fileInstanceCache != null) {
			fileInstanceCache.clear();
		}
	}
	
	/**
	 * File-backed table: rows live in the file and are parsed on demand, while the property list
	 * is shared with the source, not copied. A cache size of zero or less falls back to
	 * FILE_INSTANCE_CACHE_SIZE (50).
	 */
	CMInstanceTableData(CMInstanceTableData source, File file, int
			fileInstanceCacheSize) throws IOException {
		init();
		
		this.properties = source.properties;
		
		loadFile(file);
		
		if (fileInstanceCacheSize <= 0) {
			this.fileInstanceCacheSize = FILE_INSTANCE_CACHE_SIZE;
		} else {
			this.fileInstanceCacheSize = fileInstanceCacheSize;
		}
		fileInstanceCache = new Hashtable(this.fileInstanceCacheSize);
		
		name = source.name;
	}
	
	/**
	 * @algorithm Calls the close() method
	 */
	protected void finalize() {
		close();
	}
	
	void close() {
		if (file != null) {
			try {
				raf.close();
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			file = null;
		}
	}
	
	/**
	 * @algorithm 	Only continue if the names are not equivalent.
	 * 				Set the name to the input.
	 * 				If a file was provided, rewrite the file accordingly.
	 * 				Throw a RuntimeException if encountering problems.
	 */
	void setName(String newName) {
		// Runs only on a real change, including null to non-null. For a file table the whole file
		// is rewritten, so that the header line carries the new name.
		if (name != null && ! name.equals(newName) ||
				name == null && newName != null) {
			name = newName;
			
			if (file != null) {
				File tmp = getTmpFile();
				
				try {
					// Every rewrite follows the same order: write the temp file, close the reader,
					// delete the old file, rename the temp file, then rescan. The reader must be
					// closed before the delete, and the rescan refreshes the offsets and the
					// cache.
					BufferedWriter tmpwriter = new BufferedWriter(new FileWriter(tmp));
					serializeOut(new CMMOFWriter(tmpwriter), true, true);
					tmpwriter.close();
					
					raf.close();
					
					if (! file.delete()) {
						throw new RuntimeException("Delete of table file failed");
					}
					if (! tmp.renameTo(file)) {
						throw new RuntimeException("Rename of table file failed");
					}
					
					loadFile(file);
				} catch (IOException e) {
					throw new RuntimeException(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * @algorithm Return name.
	 */
	String getName() {
		return name;
	}
	
	/**
	 * @algorithm if a file was provided, then return the number of rows that were
	 * 				determined to exist in the file.
	 * 				else return the length of the instance array.
	 */
	int size() {
		// A file table with zero rows has numInstances 0, so it falls through to the instances
		// array, which is null for file tables, giving 0.
		if (numInstances > 0)
			return numInstances;
		if (instances == null)
			return 0;
		return instances.length;
	}
	
	boolean canAddInstance(CMInstance instance, StringBuffer errorMsg) {
		// An empty instance is always accepted, because addInstance fills it with the table
		// properties.
		if (instance.isEmpty()) {
			return true;
		}
		
		// Both directions are checked, so each table property needs an assignable instance
		// property and each instance property needs a matching table property. With a null
		// errorMsg the first mismatch returns false; otherwise every mismatch is appended.
		if (properties.size() != instance.getPropertyCount()) {
			if (errorMsg != null) {
				errorMsg.append("Properties count do not match.");
			}
			return false;
		}
		
		Enumeration tableProps = properties.elements();
		boolean res = true;
		while (tableProps.hasMoreElements()) {
			CMProperty property = (CMProperty)tableProps.nextElement();

			boolean found = false;

			Enumeration instanceProps = instance.getProperties();
			while (instanceProps.hasMoreElements()) {
				CMProperty curProperty = (CMProperty)instanceProps.nextElement();
				if (property.isAssignable(curProperty)) {
					found = true;
					break;
				}
			}
			if (! found) {
				if (errorMsg != null) {
					errorMsg.append("Property \"" + property.getName() +
					"\" (required by table \"" + name + "\") not found " +
					"in instance ");
					res = false;
				} else {
					return false;
				}
			}
		}

		Enumeration instanceProps= instance.getProperties();
		while (instanceProps.hasMoreElements()) {
			CMProperty property = (CMProperty)instanceProps.nextElement();

			boolean found = false;

			tableProps = properties.elements();
			while (tableProps.hasMoreElements()) {
				CMProperty curProperty = (CMProperty)tableProps.nextElement();
				if (property.isAssignable(curProperty)) {
					found = true;
					break;
				}
			}
			if (! found) {
				if (errorMsg != null) {
					errorMsg.append("Property \"" + property.getName() +
							"\" (found in instance) does " +
							"not exist in table \"" + name + "\"");
					res = false;
				} else {
					return false;
				}
			}
		}
		
		return res;
	}
	
	void setupInstance(CMInstance instance) {
		if (! instance.isEmpty()) {
			throw new RuntimeException("Non-empty instance setup");
		}
		try {
			instance.addProperties(properties);
		} catch (CMObjectExistsException e) {
			throw new RuntimeException(e.getMessage());
		} catch (CMTransactionConflictException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * @algorithm 	Fill an empty instance with the table properties, or check
	 * 				a non-empty one against them when requested.
	 * 				Attach the instance to this table.
	 *				if there's no file,
	 *					if the instances array hasn't already been created, create it.
	 *					else set the instances var to an array made to be big enough for
	 *						the new instance addition.
	 *				else append it to the file, and increase the number of instances
	 *					in the file accordingly.
	 * 				Throw a RuntimeException when encountering I/O difficulties.
	 */
	void addInstance(CMInstance instance, boolean doPropertyCheck)
		throws CMTransactionConflictException, CMObjectExistsException,
				CMObjectNotFoundException
	{
		// Claims the table for the current transaction before any change, so a conflict is thrown
		// with nothing yet modified.
		setTransactionId();
		if (instance.isEmpty()) {
			try {
				instance.addProperties(properties);
			} catch (CMObjectExistsException e) {
				throw new RuntimeException(e.getMessage());
			}
		} else if (doPropertyCheck) {
			StringBuffer propError = new StringBuffer();
			if(!canAddInstance(instance, propError)){
				throw new CMObjectNotFoundException(propError.toString());
			}
		}
		// The instance is attached before it is stored. For a file table it is then only
		// serialized, so the row later read back from the file is a different object.
		instance.setInstanceTable(this);
		if (file == null) {
			if (instances==null) {
				instances = new CMInstance[1];
				instances[0] = instance;
			} else {
				CMInstance[] tmp = new CMInstance[instances.length+1];
				System.arraycopy(instances, 0, tmp, 0, instances.length);
				tmp[instances.length] = instance;
				instances = tmp;
			}
		} else {
			//write the instance to the file, and add an entry for it in the
			// instanceFileIndexes array.
			StringWriter text = new StringWriter();
			CMMOFWriter writer = new CMMOFWriter(new BufferedWriter(text));
			try {
				instance.serializeOut(writer);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			String string = text.toString();
			
			try {
				// The random-access reader is closed while the row is appended and then reopened;
				// the new row starts at the old end-of-file offset.
				raf.close();
				FileWriter fw = new FileWriter(file.getPath(), true);
				fw.write(string);
				fw.close();
				raf = new RandomAccessFile(file, "r");
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
			
			// Unlike loadFile, this copies into an array of exactly numInstances+1 entries.
			int[] tmp = new int[numInstances+1];
			if (numInstances > 0) {
				System.arraycopy(instanceFileIndexes, 0, tmp, 0, numInstances);
			}
			instanceFileIndexes = tmp;
			numInstances++;
			instanceFileIndexes[numInstances-1] = endOfFileIndex;
			// offsets count bytes, as FileWriter wrote them
			endOfFileIndex += string.getBytes().length;
		}
	}
	
	//return the instance associated with the input row.
	private CMInstance getFileInstance(int row) {
		try {
			Integer row_obj = new Integer(row);
			CMInstance inst = (CMInstance)fileInstanceCache.get(row_obj);
			if (inst != null)
				return inst;
			
			raf.seek(instanceFileIndexes[row]);
			int len;
			if (row == numInstances-1) {
				len = endOfFileIndex - instanceFileIndexes[row];
			} else {
				len = instanceFileIndexes[row+1] - instanceFileIndexes[row];
			}
			byte[] buffer = new byte[len];
			raf.read(buffer);
			CMMOFReader reader = new CMMOFReader(new StringReader(new
			String(buffer)));
			inst = new CMInstance();
			try {
				try {
					inst.addProperties(properties);
					inst.setInstanceTable(this);
				} catch (CMObjectExistsException e) {
					throw new RuntimeException(e.getMessage());
				}
				inst.unserializeIn(reader);
				// When the cache is full one entry is evicted in Hashtable key order, which is
				// neither oldest-first nor least-recently-used.
				if (fileInstanceCache.size() >= fileInstanceCacheSize) {
					Enumeration keys = fileInstanceCache.keys();
					fileInstanceCache.remove(keys.nextElement());
				}
				fileInstanceCache.put(row_obj, inst);
				
				return inst;
			} catch (CMTransactionConflictException e) {
				e.printStackTrace();
				throw new RuntimeException("Unexpected Exception");
			} catch (CMBadSyntaxException e) {
				e.printStackTrace();
				throw new RuntimeException("Unexpected Exception");
			}
		} catch (IOException e) {
			throw new RuntimeException("Unexpected IOException");
		}
	}
	
	/*
	 * @return the instance at the position on the table.
	 * @algorithm 	If raf hasn't been instantiated, return the instance at the 
	 * 				index row of the instances array, else return an instance from 
	 * 				the file.
	 * 
	 * @param row the position within the table to retrieve an entry.
	 */
	CMInstance getInstance(int row) throws IndexOutOfBoundsException {
		// A non-null reader means the table is file-backed, and the row must be within
		// 0..numInstances-1.
		if (raf != null) {
			if (row > numInstances-1 || row < 0)
				throw new IndexOutOfBoundsException("File table doesn't " +
						"contain " + (row+1) + " instances");
			return getFileInstance(row);
		}

		if (instances == null)
			throw new IndexOutOfBoundsException(
				"Unable to get instance: array instances is null.");
		if (instances.length == 0)
			throw new IndexOutOfBoundsException(
				"Unable to get instance: array instances is empty.");

		if (row >= 0 && row < instances.length) {
			return instances[row];
		}

		throw new IndexOutOfBoundsException();
	}
	
	/**
	 * @return all instances.
	 * @algorithm Add all instances to a Vector, and return its Enumeration.
	 */
	Enumeration getInstances() {
		Vector v = new Vector();
		// File rows are parsed here, so with more rows than the cache size earlier rows may be
		// evicted while later ones load.
		for (int row=0, len = size(); row < len; row++) {
			v.addElement(getInstance(row));
		}
		return v.elements();
	}
	
	/**
	 * Looks for the row, first among the cached rows and then by equals() over every row. If
	 * nothing matches, nothing happens. If more than one row matches, only the first found is
	 * dropped.
	 */
	private void removeFileInstance(CMInstance instance) {
		if (numInstances == 0)
			return;
		
		int position = -1;
		Enumeration keys = fileInstanceCache.keys();
		while (keys.hasMoreElements()) {
			Integer key = (Integer)keys.nextElement();
			CMInstance inst = (CMInstance)fileInstanceCache.get(key);
			if (instance == inst || instance.equals(inst)) {
				position = key.intValue();
				break;
			}
		}
		
		if (position == -1) {
			for (int i = 0; i < numInstances; i++) {
				CMInstance inst = getInstance(i);
				if (instance.equals(inst)) {
					position = i;
					break;
				}
			}
		}
		if (position == -1)
			return;
		
		File tmp = getTmpFile();
		try {
			BufferedWriter tmpwriter = new BufferedWriter(new FileWriter(tmp));
			CMMOFWriter tmpw = new CMMOFWriter(tmpwriter);
			
			// Writes the header only; the rows are then copied one by one, skipping the matched
			// position.
			serializeOut(tmpw, true, false);
			
			// The rows are read from the old file while the temp file is being written; this works
			// only because the old reader stays open until the loop ends.
			for (int i = 0, size = size(); i < size; i++) {
				if (i == position)
					continue;
				CMInstance inst = getInstance(i);
				inst.serializeOut(tmpw);
			}
			
			tmpwriter.close();
			
			raf.close();
			
			if (! file.delete()) {
				throw new RuntimeException("Delete of table file failed");
			}
			if (! tmp.renameTo(file)) {
				throw new RuntimeException("Rename of table file failed");
			}
			
			loadFile(file);
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	//remove this instance from the instance table.
	void removeInstance(CMInstance instance) 
		throws CMTransactionConflictException
	{
		setTransactionId();
		
		if (file != null) {
			removeFileInstance(instance);
		} else {
			if (instances == null || instances.length == 0)
				return;
			
			// Matching is by identity. When the instance is absent the new array is dropped, and
			// the length check stops it from overflowing.
			CMInstance[] tmp = new CMInstance[instances.length-1];
			
			boolean found = false;
			int j = 0;
			for (int i=0; i < instances.length; i++) {
				if (instances[i] != instance) {
					if (j < tmp.length) {
						tmp[j++] = instances[i];
					}
				} else {
					found = true;
				}
			}

			if (found) {
				instances = tmp;
				try {
					instance.setInstanceTable(null);
				} catch (CMObjectExistsException e) {
					throw new RuntimeException(e.getMessage());
				}

				// Index entries are updated under only the read lock; the write lock guards just
				// the index Vector itself.
				lock.read("removeInstance");
				try {
					if (indexes != null) {
						Enumeration en = indexes.elements();
						while (en.hasMoreElements()) {
							TableIndex index =
								(TableIndex)en.nextElement();
							index.remove(instance);
						}
					}
				} finally {
					lock.unlockRead("removeInstance");
				}
			}
		}
	}
	
	/**
	 * @return the internal instance array.
	 *         Warning: it may be null.
	 */
	CMInstance[] getInstancesForSorting() {
		if (file != null) {
			throw new RuntimeException("Cannot get instance array for a file based instance table yet.");
		}
		return instances;
	}
	
	int getNumProperties() {
		return properties.size();
	}
	
	/**
	 * @return the table property with the name s, or null if there is none.
	 */
	CMProperty getProperty(String s) {
		Enumeration props = properties.elements();
		while (props.hasMoreElements()) {
			CMProperty curProperty = (CMProperty)props.nextElement();
			if (curProperty.name.equals(s)) return curProperty;
		}
		return null;
	}
	
	CMProperty getProperty(int index) {
		if (index >= 0 && index < properties.size()) {
			return (CMProperty)properties.elementAt(index);
		}
		return null;
	}
	
	int getPropertyIndex(String s) {
		int i = 0;
		Enumeration props = properties.elements();
		while (props.hasMoreElements()) {
			CMProperty curProperty = (CMProperty)props.nextElement();
			if (curProperty.name.equals(s)) return i;
			else i++;
		}
		return -1;
	}
	
	/**
	 * @return the properties vector enumeration.
	 */
	Enumeration getProperties() {
		return properties.elements();
	}
	
	/**
	 * @algorithm Make sure that the properties vector doesn't already contain a property
	 * 			  with the same name as the one being added.
	 * 			  Add the property to that vector, and if a file was provided, rewrite
	 * 			  the file.
	 */
	void addProperty(CMProperty property) 
		throws CMObjectExistsException, CMTransactionConflictException
	{
		for (Enumeration i = getProperties(); i.hasMoreElements(); ) {
			if (((CMProperty)i.nextElement()).getName().equals
				(property.getName())) {
			  throw new CMObjectExistsException();
			}
		}
		setTransactionId();
		properties.addElement(property);
		
		property.setContainer(this);
		
		if (file != null) {
			File tmp = getTmpFile();
			try {
				BufferedWriter tmpwriter = new BufferedWriter(new FileWriter(tmp));
				CMMOFWriter tmpw = new CMMOFWriter(tmpwriter);
				
				serializeOut(tmpw, true, false);
				
				// Each row already read from the file gets its own copy of the new property before
				// it is written back, so the rewritten file matches the new table definition. A
				// row read now is built from the new definition and has it already.
				for (int i = 0, size = size(); i < size; i++) {
					CMInstance inst = getInstance(i);
					if (inst.getProperty(property.getName()) == null)
						inst.addProperty(new CMProperty(property));
					inst.serializeOut(tmpw);
				}
				
				tmpwriter.close();
				
				raf.close();
				
				if (! file.delete()) {
					throw new RuntimeException("Delete of table file failed");
				}
				if (! tmp.renameTo(file)) {
					throw new RuntimeException("Rename of table file failed");
				}
				
				loadFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		} else {
			if (instances != null) {
				for (int i = 0; i < instances.length; i++) {
					instances[i].addProperty(new CMProperty(property));
				}
			}
		}
	}
	
	void insertProperty(CMProperty property, int position) 
		throws CMObjectExistsException, CMTransactionConflictException
	{
		if (position < 0) {
			throw new IllegalArgumentException("Unable to insert property at " + position);
		}
	
		for (Enumeration i = getProperties(); i.hasMoreElements(); ) {
			if (((CMProperty)i.nextElement()).getName().equals
				(property.getName())) {
			  throw new CMObjectExistsException();
			}
		}
		setTransactionId();
		// Throws from Vector when position is past the end, after the duplicate check but before
		// any row is changed; the same position is then used inside each instance.
		properties.insertElementAt(property, position);
		
		property.setContainer(this);
		
		if (file != null) {
			File tmp = getTmpFile();
			try {
				BufferedWriter tmpwriter = new BufferedWriter(new FileWriter(tmp));
				CMMOFWriter tmpw = new CMMOFWriter(tmpwriter);
				
				serializeOut(tmpw, true, false);
				
				for (int i = 0, size = size(); i < size; i++) {
					CMInstance inst = getInstance(i);
					inst.insertProperty(new CMProperty(property), position);
					inst.serializeOut(tmpw);
				}
				
				tmpwriter.close();
				
				raf.close();
				
				if (! file.delete()) {
					throw new RuntimeException("Delete of table file failed");
				}
				if (! tmp.renameTo(file)) {
					throw new RuntimeException("Rename of table file failed");
				}
				
				loadFile(file);
			} catch (IOException e) {
				e.printStackTrace();
				throw new RuntimeException(e.getMessage());
			}
		} else {
			if (instances != null) {
				for (int i = 0; i < instances.length; i++) {
					instances[i].insertProperty(new CMProperty(property), position);
				}
			}
		}
	}
	
	/**
	 * @algorithm Removes the property from properties, sets that property's
	 *            containing table property to null, and if a file was provided,
	 *            rewrites it.
	 */
	void removeProperty(CMProperty property) 
		throws CMTransactionConflictException
	{
		// Only a property object that is in this table is removed; others are ignored without any
		// change.
		if (! properties.contains(property)) {
			return;
		}
	
		setTransactionId();
		properties.removeElement(property);
		try {
			property.setContainer(null);
		} catch (CMObjectExistsException e) {
			throw new RuntimeException(e.getMessage());
		}
		// now this property is gone from the table, but its instance values
		//properties in each instance still needs to be deleted.
		
		if (file != null) {
			File tmp = getTmpFile();
			try {
				BufferedWriter tmpwriter = new BufferedWriter(new FileWriter(tmp));
				CMMOFWriter tmpw = new CMMOFWriter(tmpwriter);
				
				serializeOut(tmpw, true, false);
				
				for (int i = 0, size = size(); i < size; i++) {
					CMInstance inst = getInstance(i);
					inst.removeProperty(property.getName());
					inst.serializeOut(tmpw);
				}
				
				tmpwriter.close();
				
				raf.close();
				
				if (! file.delete()) {
					throw new RuntimeException("Delete of table file failed");
				}
				if (! tmp.renameTo(file)) {
					throw new RuntimeException("Rename of table file failed");
				}
				
				loadFile(file);
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		} else {
			// Delete property from each instance
			if (instances != null) {
				for (int i = 0; i < instances.length; ++i) {
					instances[i].removeProperty(property.getName());
				}
			}
		}
	}

	/**
	 * Only the in-memory instances are updated; the file is not rewritten. The index is looked up
	 * after the rename, by the new name.
	 */
	void renameProperty(CMProperty property, String newName) 
		throws CMTransactionConflictException
	{
		setTransactionId();

		property.name = newName;
		
		if (instances != null) {
			// Loop through all instances, take the property value and change
			// its name.
			int index = getPropertyIndex(property.name);
			for (int i = 0; i < instances.length; i++) {
				CMInstance instance = instances[i];
				instance.getPropertyAt(index).name = newName;
			}
		}
	}

	/**
	 * @algorithm If the other table doesn't have any instances, return.
	 *            Setup this table transaction.
	 *            If this table doesn't have any properties, setup its own
	 *            properties based on the properties of the input table.
	 *            Clone each instance to this table.
	 */
	void appendTable(CMInstanceTableData t) 
		throws CMBadTableDefinitionException, CMTransactionConflictException
	{
		// Only the first source row is checked against this table. A table with no properties
		// copies the source's properties first, and later rows are added without checking.
		if (t.size() == 0) return;
		setTransactionId();
		
		// Make sure this instance table has defined properties.
		// If there are no properties, then define them according to
		// other table properties.
		boolean firstInstance = true;
		
		// Each row is copied, so the source rows stay attached to their own table.
		for (int i = 0; i < t.size(); i++) {
			CMInstance newInstance = t.getInstance(i);
			
			if (firstInstance) {
				firstInstance = false;
				StringBuffer errorMsg = new StringBuffer();
				if (properties.size() > 0 && ! canAddInstance(newInstance, errorMsg)) {
					throw new CMBadTableDefinitionException(
						"Cannot append instance table because instances " +
						"do not align. " + errorMsg.toString());
				} else {
					// This is the first instance and everything is fine.  Copy
					// the source instance table property definition to the
					// target table.
					if (properties.size() == 0) {
						Enumeration sourceProps = t.getProperties();
						while (sourceProps.hasMoreElements()) {
							CMProperty property = (CMProperty)sourceProps.
								nextElement();
							try {
								addProperty(new CMProperty(property));
							} catch (CMObjectExistsException e) {
								throw new RuntimeException(e.getMessage());
							}
						}
					}
				}
			}

			try {
				addInstance(new CMInstance(newInstance), false);
			} catch (CMObjectExistsException e) {
				throw new RuntimeException(e.getMessage());
			} catch (CMObjectNotFoundException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
	}
	
	void setContext(CMContext context) throws CMObjectExistsException {
		// A table may belong to only one context; setting null detaches it and drops any
		// transaction claim.
		if (this.context != null && context != null &&
			this.context != context) {
			throw new CMObjectExistsException("Table cannot be in two contexts");
		}
		this.context = context;
		if (this.context == null) {
			transactionId = null;
		}
	}
	
	CMContext getContext() {
		return context;
	}
	
	/**
	 * @algorithm If the CMContext is null, or the current thread is 
	 *            used for the transactionID, return.
	 *            If the context isn't in a transaction, throw an 
	 *            exception for this class.
	 *            Else if the transactionID isn't null, throw an exception for
	 *            this class.
	 */
	void setTransactionId() throws CMTransactionConflictException {
		// Tables outside a context are never transaction-checked. Inside one, the first changing
		// thread claims the table until clearTransactionId, and any other thread then gets a
		// conflict.
		if (context == null) return;
		Thread t = Thread.currentThread();
		if (transactionId == t) return;
		
		if (! context.inTransaction()) {
			context.logTransactionCheck();
			throw new CMTransactionConflictException(
				"Attempting to change table " + name + " without being " +
				"in a transaction");
		} else if (transactionId != null) {
			throw new CMTransactionConflictException(
				"Attempting to change table " + name + " from multiple " +
				"transactions");
		}
		transactionId = t;
	}
	
	void clearTransactionId() {
		if (transactionId == null) {
			throw new RuntimeException("Clearing null transaction id in table");
		}
		transactionId = null;
	}
	
	Thread getTransactionId() {
		return transactionId;
	}

	/**
	 * Reused scratch space across calls, so equals is not safe for concurrent use on the same
	 * table.
	 */
	private boolean[] visitedRows = new boolean[1];

	/**
	 * Compares tables as multisets of rows: each row must match a distinct unused row of the
	 * other. Empty tables instead compare properties by name, in any order. Names are never
	 * compared.
	 */
	boolean equals(CMInstanceTableData t) {
		// Do quick tests first.
		int size = size();
		int size2 = t.size();
		if (size != size2) return false;
		if (size == 0) {
			// The instance table name is not compared.
			if (properties.size() != t.properties.size()) return false;
			for (Enumeration i = properties.elements(); i.hasMoreElements(); ) {
				CMProperty p1 = (CMProperty)i.nextElement();
				CMProperty p2 = t.getProperty(p1.name);
				if (! p1.equals(p2)) return false;
			}
			return true;
		}
		
		// The real, slow, test.
		if (visitedRows.length < size) {
			visitedRows = new boolean[size];
		}
		int row1, row2;
		for (row1 = 0; row1 < size; row1++) {
			visitedRows[row1] = false;
		}
		for (row1 = 0; row1 < size; row1++) {
			CMInstance instance1 = getInstance(row1);
			boolean found = false;
			for (row2 = 0; row2 < size2; row2++) {
				if (visitedRows[row2]) continue;
				
				CMInstance instance2 = t.getInstance(row2);
				if (instance1.equals(instance2)) {
					found = true;
					visitedRows[row2] = true;
					break;
				}
			}
			if (! found) {
				return false;
			}
		}
		return true;
	}
	
	class TableIndex {
		String propertyName;
		/**
		 * Each value maps to every instance holding it; instances with a null value are not
		 * indexed.
		 */
		Hashtable hash;		// CMProperty value -> CMInstance[]
		
		TableIndex(String propertyName) {
			this.propertyName = propertyName;
			redoIndex();
		}
		
		void redoIndex() {
			// Rebuilt from the current rows; for file tables these are cached copies, so
			// identity-based removal may miss them.
			hash = new Hashtable(size());
			for (int i = 0, size = size(); i < size; i++) {
				add(getInstance(i));
			}
		}
		
		CMInstance[] getInstances(Object property) {
			return (CMInstance[])hash.get(property);
		}
		
		void add(CMInstance instance) {
			Object propertyValue = instance.get(propertyName);
			if (propertyValue == null) {
				return;
			}
			
			CMInstance[] instances = (CMInstance[])hash.get(propertyValue);
			if (instances != null) {
				boolean found = false;
				for (int i = 0; i < instances.length; i++) {
					if (instances[i] == instance) {
						found = true;
					}
				}
				if (! found) {
					CMInstance[] tmp = new CMInstance[instances.length+1];
					System.arraycopy(instances, 0, tmp, 0, instances.length);
					tmp[instances.length] = instance;
					hash.put(propertyValue, tmp);
				}
			} else {
				CMInstance[] tmp = new CMInstance[1];
				tmp[0] = instance;
				hash.put(propertyValue, tmp);
			}
		}
		
		/**
		 * Removal is by identity. The new array is kept only when the instance was found, so a
		 * missing instance leaves the entry as it was.
		 */
		void remove(CMInstance instance) {
			Object propertyValue = instance.get(propertyName);
			if (propertyValue == null) {
				return;
			}
			
			CMInstance[] instances = (CMInstance[])hash.get(propertyValue);
			if (instances == null) {
				return;
			}
			if (instances.length == 1) {
				if (instances[0] == instance) {
					hash.remove(propertyValue);
				}
			} else {
				CMInstance[] tmp = new CMInstance[instances.length-1];
				int j = 0;
				boolean found = false;
				for (int i = 0; i < instances.length; i++) {
					if (instances[i] != instance) {
						// the instance is not in this entry; nothing to remove
						if (i == instances.length-1 && ! found) {
							break;
						}
						tmp[j++] = instances[i];
					} else {
						found = true;
					}
				}
				if (found) {
					hash.put(propertyValue, tmp);
				}
			}
		}
	}
	
	/**
	 * @algorithm Look through the indexes for the one on the given property
	 * 			  and return it, or null if there is none.
	 */
	private TableIndex getIndex(String propertyName) {
		boolean found = false;
		TableIndex index = null;
		// An empty index list is returned early and releases the lock on that path too.
		lock.read("getIndex");
		if (indexes == null) {
			lock.unlockRead("getIndex");
			return null;
		}
		try {
			for (Enumeration en = indexes.elements(); en.hasMoreElements(); ) {
				index = (TableIndex)en.nextElement();
				if (index.propertyName.equals(propertyName)) {
					found = true;
					break;
				}
			}
		} finally {
			lock.unlockRead("getIndex");
		}
		if (found) {
			return index;
		} else {
			return null;
		}
	}

	/**
	 * @algorithm 	If the table has no property with the given name, throw an
	 *            	exception.
	 *            	If there is no index on that property yet, create one
	 *            	under the write lock and log it.
	 */
	void createIndex(String propertyName) throws CMObjectNotFoundException {
		CMProperty property = getProperty(propertyName);
		if (property == null) {
			throw new CMObjectNotFoundException("No property called \"" +
				propertyName + "\" in table \"" + getName() + "\"");
		}
		// Check then create is not atomic, so two threads may both add an index on the same
		// property.
		TableIndex index = getIndex(propertyName);
		if (index == null) {
			lock.write("createIndex");
			try {
				if (indexes == null) {
					indexes = new Vector();
				}
				index = new TableIndex(propertyName);
				indexes.addElement(index);
			} finally {
				lock.unlockWrite("createIndex");
			}
			CMLog.getDefault().writemsg("cmom.table.index", CMLog.TRACE, "Created " +
				"index for " + propertyName + " in " + name);
			// Rereads the index after creating it and logs at a higher level if it cannot be
			// found.
			if (getIndex(propertyName) == null) {
				CMLog.getDefault().writemsg("cmom.table.index", CMLog.ERROR, "create index " +
					"didn't stick");
			}
		}
	}

	/**
	 * @algorithm If the table has no property with the given name, throw an
	 *            exception.
	 *            Under the write lock, remove the index on that property
	 *            if there is one, and log the removal.
	 */
	void deleteIndex(String propertyName) throws CMObjectNotFoundException {
		CMProperty property = getProperty(propertyName);
		if (property == null) {
			throw new CMObjectNotFoundException("No property called \"" +
				propertyName + "\" in table \"" + getName() + "\"");
		}
		boolean found = false;
		lock.write("deleteIndex");
		try {
			// Called while holding the write lock and takes the read lock inside, so it depends on
			// CMRWLock letting the writer re-enter.
			TableIndex index = getIndex(propertyName);
			if (index != null) {
				indexes.removeElement(index);
				found = true;
			}
		} finally {
			lock.unlockWrite("deleteIndex");
		}
		if (found) {
			CMLog.getDefault().writemsg("cmom.table.index", CMLog.TRACE, "Deleted " +
				"index for " + propertyName + " in " + name);
		}
	}

	/**
	 * @algorithm 	If there is no index on the property, and the size of the table is
	 * 			  	smaller than one, or the context is not null and automatic indexing
	 *            	isn't enabled, return null.
	 *            	Otherwise create the index; if that fails, return null.
	 *            	Return a new instance table data holding the instances
	 *            	the index maps the value to.
	 */
	CMInstanceTableData reduceByIndex(String propertyName, Object value) {
		// Returns null rather than throwing whenever no index can be used; callers then fall back
		// to other lookups. AUTOMATIC_INDEXING_MIN_SIZE of 1 means any non-empty table may be
		// indexed automatically.
		TableIndex index = getIndex(propertyName);
		if (index == null) {
			if ((context == null || context.isAutomaticIndexingEnabled()) &&
				size() >= AUTOMATIC_INDEXING_MIN_SIZE) {
				// Automatically try to create an index
				try {
					createIndex(propertyName);
				} catch (CMObjectNotFoundException e) {
					return null;
				}
				index = getIndex(propertyName);
				if (index == null) return null;
			} else {
				return null;
			}
		}
		// A value with no entry gives a null array, so the result is an empty table view that
		// shares this table's properties.
		return new CMInstanceTableData(this, index.getInstances(value));
	}

	/**
	 * @algorithm Under the read lock, redo each index in the Vector
	 *            indexes.
	 */
	void redoIndexes() {
		if (indexes != null) {
			lock.read("redoIndexes");
			try {
				Enumeration en = indexes.elements();
				while (en.hasMoreElements()) {
					((TableIndex)en.nextElement()).redoIndex();
				}
			} finally {
				lock.unlockRead("redoIndexes");
			}
		}
	}
	
	/**
	 * @algorithm	If the name of a tableIndex object equals the argument
	 *				propertyName, then redo its index, and exit.
	 */
	void redoIndex(String propertyName) {
		TableIndex index = getIndex(propertyName);
		if (index == null) return;
		index.redoIndex();
	}
	
	/**
	 * @algorithm	Write the properties to the writer.
	 *				Write the values of the instances.
	 */
	void serializeOut(CMMOFWriter writer, boolean writeTableDef,
			boolean writeInstances) throws IOException
	{
		// The header ends with a lone "}" line without a ';', which keeps loadFile from counting
		// it as a row. Writing rows without the definition wraps them in an "instance list" block.
		if (writeTableDef) {
			writer.println("instance table " + name + " {");
			for (Enumeration e = properties.elements(); e.hasMoreElements(); ) {
				CMProperty property = (CMProperty)e.nextElement();
				writer.print(" ");
				property.serializeOut(writer, true);
			}
			writer.println("}");
		}
		
		if (writeInstances) {
			if (! writeTableDef) {
				writer.println("instance list {");
			}
			if (this.size() != 0) {
				for (int j = 0; j < this.size(); j++) {
					CMInstance instance = this.getInstance(j);
					instance.serializeOut(writer);
				}
			}
			if (! writeTableDef) {
				writer.println("}");
			}
		}
	}
}
