/*
 * Runs one file-system job per thread, picked by the task type: listing roots or a folder, opening
 * a chosen folder, reading a file, creating and entering a folder, deleting, or downloading a URL
 * into the current folder. Browsing state lives in static fields, so the rows one listing thread
 * builds are what openEntry reads; openEntry moves currentPath and starts a new listing thread.
 * The list kind selects a mode: opening saved pages, choosing a file to upload, or choosing a save
 * folder. writeFile creates files from streams; openFile reads a saved page back or packs a file
 * into an upload request.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

final class FileBrowserTask extends Thread {
	/**
	 * List kinds, i.e. the browser mode; the value in effect is the static listKind, which every
	 * constructor overwrites, so the newest task's mode governs all static helpers.
	 */
	private static final byte FILE_BROWSER_OPEN = 0;
	private static final byte FILE_BROWSER_UPLOAD = 1;
	private static final byte FILE_BROWSER_SAVE = 2;

	/**
	 * Chooses the branch run executes; the values are the TASK_ constants below.
	 */
	private byte taskType = TASK_LIST_FOLDER;
	private static byte listKind = FILE_BROWSER_OPEN;
	/**
	 * Rows shown by the last listing, in display order; openEntry reads the row at selectedIndex,
	 * and entryCount counts the rows buildListing added.
	 */
	private static Vector entries = new Vector(); 
	private static int entryCount = 0;
	
	
	/**
	 * Checked before every byte read in writeFile's copy loop and reset to false when the loop
	 * ends, so one request cancels one copy.
	 */
	public static boolean cancelRequested = false;
	/**
	 * Row chosen in the listing; in open mode it also picks pair number selectedIndex in
	 * Persistence.sessionFiles, whose name sits at index selectedIndex*2.
	 */
	public static int selectedIndex = 0;
	
	/**
	 * Task types dispatched by run, each handled by one branch.
	 */
	private static final byte TASK_LIST_FOLDER = 0;
	private static final byte TASK_OPEN_ENTRY = 1;
	private static final byte TASK_OPEN_FILE = 2;
	private static final byte TASK_ENTER_FOLDER = 3;
	private final static byte TASK_DELETE_SELECTED = 4;
	public static final byte TASK_CHECK_WRITE_FILE = 5;
	private final static byte TASK_DOWNLOAD_URL = 6;
	
	/**
	 * A path ending in '/' is listed as a folder, "/" lists the file system roots, and any other
	 * path is opened as a file by listCurrentDirectory.
	 */
	private static String currentPath = "/"; 
	/**
	 * Display name paired with the written path when writeFile finishes in open mode.
	 */
	public static String savedFileName = null;
	public static boolean listingFlag = false;
	/**
	 * Appended to currentPath, followed by '/', by the enter-folder task.
	 */
	public String folderName = null;
	/**
	 * Opened by whichever branch runs and closed in run's finally block.
	 */
	private FileConnection currentConnection = null;
	public static Button uploadButton;
	/**
	 * Header version read by openFile; 0 means the older one-byte header.
	 */
	public static byte formatVersion = 0;

	FileBrowserTask(int taskType, byte listKind) {
		this.taskType = (byte) taskType;
		FileBrowserTask.listKind = listKind;
	}

	public final void run() {
		try {
			if (taskType == TASK_LIST_FOLDER) {
				listCurrentDirectory();
			}
			if (taskType == TASK_OPEN_ENTRY) {
				try {
					// Opening a folder as the destination requires both read and write access;
					// otherwise the permission message is shown and nothing else happens.
					currentConnection = (FileConnection) Connector
							.open("file://" + currentPath);
					if (!currentConnection.canRead()
							|| !currentConnection.canWrite()) {
						MessageDialog.show(Strings.get(58),
								Strings.get(10), 1, 0,
								0);
						return;
					}
					listingFlag = false;
					if (listKind == FILE_BROWSER_OPEN) {
						String[] items;

						Persistence.currentDirectory = currentPath;
						indexBltFiles(currentConnection);
						// sessionFiles holds pairs, display name at an even index and full path
						// after it, so size>>1 counts pairs and i<<1 finds the name of pair i; for
						// example a size of 6 gives names from indexes 0, 2 and 4.
						items = new String[Persistence.sessionFiles.size() >> 1];

						for (int i = 0; i < items.length; i++) {
							items[i] = (String) Persistence.sessionFiles.elementAt(i << 1);
						}
						new ChoiceList(items, Strings.get(6),
								0, 21)
								.refresh();
					} else if (THJava.hasFileConnectionCopy
							&& listKind == FILE_BROWSER_SAVE) {
						// Save mode records the chosen folder as the save path and offers three
						// choices.
						Persistence.savePath = currentPath;
						new ChoiceList(new String[] {
								Strings.get(51),
								Strings.get(61),
								Strings.get(5) }, Strings
								.get(218),
								0, 28)
								.show();
					}

				} catch (SecurityException e) {
					MessageDialog.show(Strings.get(58),
							Strings.get(10), 1, 0, 0);
				} catch (Exception e) {
				}
			} else if (taskType == TASK_OPEN_FILE) {
				openFile();
			} else if (taskType == TASK_ENTER_FOLDER) {
				try {
					// Opens currentPath plus folderName as a folder, creating it when missing,
					// then hands over to openEntry, which acts on the row at selectedIndex.
					currentConnection = (FileConnection) Connector.open("file://"
							+ currentPath + folderName + '/');
					if (!currentConnection.exists())
						// create folder
						currentConnection.mkdir();
					openEntry();
				} catch (SecurityException e) {
					MessageDialog.show(Strings.get(58),
							Strings.get(10), 1, 0, 0);
				} catch (Exception e) {
				}
			} else if (taskType == TASK_DELETE_SELECTED) {
				deleteSelected();
			}

			else if (taskType == TASK_CHECK_WRITE_FILE) {
				// No data to copy: length 0, so the copy loop reads nothing.
				writeFile(listKind, null, currentPath, 0);
			} else if (taskType == TASK_DOWNLOAD_URL) {
				downloadUrl();
			}
		} catch (Exception e) {
		} finally {
			// Closes the connection any branch left open; close errors are ignored and the field
			// is cleared so this instance does not close it again.
			try {
				if (currentConnection != null) {
					currentConnection.close();
				}
			} catch (Exception e) {
			}
			currentConnection = null;
		}
	}

	public static void setCurrentPath(String path) {
		currentPath = path;
	}

	public static String getCurrentPath() {
		return currentPath;
	}

	public static void startTask(byte listKind) {
		// Does nothing without file connection support; otherwise the listing runs on a new thread
		// and this call returns at once.
		if (THJava.hasFileConnection) {
			FileBrowserTask.listKind = listKind;
			new FileBrowserTask(TASK_LIST_FOLDER,
					FileBrowserTask.listKind).start();
		}
	}

	/**
	 * Copies inputStream into a new file; a length of -1 means read until end of stream. If
	 * targetPath already exists, the first free name in currentPath, "prefix-N" followed by
	 * suffix, is used instead.
	 */
	public static void writeFile(byte kind, InputStream inputStream,
			String targetPath, long length) {
		final int BUFFER_SIZE = 1024;
		OutputStream os = null;
		FileConnection fc = null;
		listKind = kind;

		try {
			// A null or empty target returns before any file is opened, so the finally block has
			// nothing to close.
			if (targetPath == null || targetPath.equals(""))
				return;

			// The last path component, used for numbering and in the progress text.
			String fileName = targetPath.substring(targetPath.lastIndexOf('/') + 1);

			// check if file exist
			fc = (FileConnection) Connector.open("file://" + targetPath);
			// For an existing target a free numbered name is sought among the entries of
			// currentPath that start with the prefix.
			if (fc.exists()) {
				fc.close();
				fc = null;
				fc = (FileConnection) Connector.open("file://" + currentPath);

				// Splits at the first '.', so "a.b.blt" gives "a" and ".b.blt", and a free name
				// would be "a-1.b.blt"; a name without a '.' gives "a-1".
				int dot = fileName.indexOf('.');
				if (dot == -1)
					dot = fileName.length();
				String prefix = fileName.substring(0, dot);
				String suffix = fileName.substring(dot);

				Enumeration enu = fc.list(prefix + "*", false);
				Vector files = new Vector();
				while (enu.hasMoreElements()) {
					files.addElement((String) enu.nextElement());
				}
				fc.close();
				// Tries numbers from 1 up to the count of matches and takes the first whose name
				// is absent; with "page.blt" and "page-1.blt" listed, 1 is taken and 2 is free,
				// giving "page-2.blt".
				for (int number = 1; number <= files.size(); number++) {
					int i = 0;
					while (i < files.size()) {
						if (((String) files.elementAt(i)).equals(prefix + '-' + number + suffix))
							break;

						i++;
					}
					// This number's name exists already, so the next one is tried.
					if (i != files.size())
						continue;

					fileName = prefix + '-' + number + suffix;
					targetPath = currentPath + fileName;
					fc = (FileConnection) Connector.open("file://" + targetPath);

					break;
				}
			}
			// fc and targetPath are either the original path, which did not exist, or the
			// numbered name picked above.
			fc.create();
			os = fc.openOutputStream();
			String size = null;
			// Open mode writes a two-byte header, version 21 then the font level; openFile reads a
			// first byte of 20 or more as this version.
			if (kind == FILE_BROWSER_OPEN) {
				// format version, then font level
				os.write(21);
				os.write(Settings.fontLevel);

			} else if (THJava.hasFileConnectionCopy && kind == FILE_BROWSER_SAVE) {
				if (BrowserCanvas.activeTask != null) {
					BrowserCanvas.activeTask.stop();
					BrowserCanvas.taskRunning = false;
				}
				size = Clock.formatSize(length);
				MessageDialog.showProgress(Strings.get(58),
						Strings.get(219) + " " + fileName + "\n 0/" + size, "", Strings.get(27)); 
			}
			long copied = 0;
			byte[] buffer = new byte[BUFFER_SIZE];
			int bufferPos = 0;
			int data;
			// The read comes last in the condition, so no byte is consumed once length is reached
			// or a cancel is set, and a null stream with length 0 is never read; length -1 copies
			// until end of stream.
			while ((copied < length || length == -1) && !cancelRequested
					&& ((data = inputStream.read()) != -1)) {
				buffer[bufferPos++] = (byte) data;
				// Writes and reports progress once per full 1024-byte buffer; copied is incremented
				// after this block, so the shown count is one byte behind.
				if (bufferPos == buffer.length) {
					os.write(buffer, 0, bufferPos);
					bufferPos = 0;
					// update progress
					if (THJava.hasFileConnectionCopy && kind == FILE_BROWSER_SAVE) {
						MessageDialog.progress.updateText(Strings.get(219)
								+ " " + fileName + "\n" + Clock.formatSize(copied)
								+ "/" + size, false); 
					}
				}
				copied++;
			}
			// Reset so the next copy is not cancelled by this request.
			cancelRequested = false;
			// Writes what remains after the last full buffer; 2500 bytes give two 1024-byte writes
			// in the loop and 452 here.
			if (bufferPos > 0) {
				os.write(buffer, 0, bufferPos);
			}
			os.flush();
			os.close();

			// listKind equals kind, set at the start. The new name and path are added as a pair;
			// when the folder differs from the recorded directory, that folder's .blt files are
			// indexed too.
			if (listKind == FILE_BROWSER_OPEN) {
				Persistence.sessionFiles.addElement(savedFileName);
				Persistence.sessionFiles.addElement(targetPath);

				if (!currentPath.equals(Persistence.currentDirectory)) {
					indexBltFiles(null);
				}

				Persistence.currentDirectory = currentPath;
			} else if (THJava.hasFileConnectionCopy && listKind == FILE_BROWSER_SAVE) {
				Persistence.savePath = currentPath;

				// On success the progress dialog keeps a single command and shows the completion
				// text with the size.
				if (MessageDialog.progress != null) {
					MessageDialog.progress.setCommands("", Strings.get(92)); 
					MessageDialog.progress.updateText(Strings.get(220) + " "
							+ fileName + "\n" + "File size = " + size, true); 
				}
			}

		} catch (SecurityException e) {
			MessageDialog.show(Strings.get(58),
					Strings.get(10), 1, 0, 0);

		} catch (Exception e) {
			
			// Any other failure, such as a stream or connection error, reports a generic write
			// error.
			MessageDialog.show(Strings.get(58), Strings.get(221), 1, 0, 0); 
		} finally {
			// Runs on every path, so early returns and exceptions still release the stream and
			// connection.
			try {
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
			}
			try {
				if (fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Deletes whatever currentPath names, if it exists; a negative selectedIndex skips the whole
	 * method.
	 */
	private void deleteSelected() {
		if (selectedIndex >= 0) {
			try {
				currentConnection = (FileConnection) Connector.open("file://" + currentPath);
				if (currentConnection.exists())
					currentConnection.delete();

				switch (listKind) {
				case FILE_BROWSER_OPEN:
					String[] items;

					// Removing twice at the same index drops the whole pair, since the first
					// removal shifts the path down; for selectedIndex 1 this removes the entries
					// at 2 and 3.
					Persistence.sessionFiles.removeElementAt(selectedIndex << 1);
					Persistence.sessionFiles.removeElementAt(selectedIndex << 1);
					items = new String[Persistence.sessionFiles.size() >> 1];

					for (int i = 0; i < items.length; i++) {
						items[i] = (String) Persistence.sessionFiles.elementAt(i << 1);
					}
					new ChoiceList(items, Strings.get(6),
							0, 21)
							.refresh();
				default:
				}
			} catch (SecurityException e) {
				MessageDialog.show(Strings.get(58),
						Strings.get(10), 1, 0, 0);

			} catch (Exception e) {
			}
		}
	}

	public static void stopTransfer() {
		Request.busy = true;
		THJava.sendRaw("<ST>\r\n");
		if (Request.last != null) {
			Request.last.storeToFile = true;
		}
	}

	/**
	 * Bit 2 of BrowserCanvas.fileFlags allows only one download at a time; it is cleared on both
	 * the normal and the exception path.
	 */
	private static void downloadUrl() {
		// Without copy support the busy flag is left untouched.
		if (!THJava.hasFileConnectionCopy)
			return;

		// if already processing
		if ((BrowserCanvas.fileFlags & 2) == 2)
			return;

		// Set before any network work; both the success and exception paths below clear it.
		BrowserCanvas.fileFlags |= 2;

		HttpConnection httpc = null;
		InputStream inputStream = null;

		try {
			// open connection
			httpc = (HttpConnection) Connector.open(HandlerUI.QueryTheUrl(Browser.downloadAddress));																		
			// add headers to connection
			if (Browser.downloadHeaders != null) {
				String line;
				int delimPos;
				int colonPos;
				String rawHeaders = Browser.downloadHeaders;
				Browser.downloadHeaders = null;

				while (rawHeaders.length() > 0
						&& (delimPos = rawHeaders.indexOf("\r\n")) != -1) {
					line = rawHeaders.substring(0, delimPos);
					rawHeaders = rawHeaders.substring(delimPos + 2);
					if ((colonPos = line.indexOf(':')) != -1) {
						httpc.setRequestProperty(line
								.substring(0, colonPos), line
								.substring(colonPos + 2));
					}
				}
			}
			String filename = null;
			// open socket connection and send a request
			HandlerUI.Request(httpc);
			// check if we have server-suggested file name
			String disposition = httpc.getHeaderField("content-disposition");
			// The name is everything after "filename=", including any later parameters; a quoted
			// value loses its quotes when they become spaces and are trimmed below.
			final String search = "filename=";
			int startPos;
			if (disposition != null
					&& ((startPos = disposition.indexOf(search)) != -1)) {
				filename = disposition.substring(startPos + search.length());
			}
			// ok.So we have got the file.
			// time to check actual response code - if it is valid then
			// save that file
			if (httpc.getResponseCode() == HttpConnection.HTTP_OK) {
				inputStream = httpc.openInputStream();
				int pos;
				// if server does not suggest filename - use URL name
				if (filename == null || filename.length() == 0) {
					// Falls back to the last URL segment without its query, so ".../d/f.zip?x=1"
					// gives "f.zip".
					filename = Browser.downloadAddress.substring(Browser.downloadAddress.lastIndexOf('/') + 1);
					if ((pos = filename.indexOf('?')) != -1) {
						filename = filename.substring(0, pos);
					}
				}
				// if still empty - call it 'default'
				if (filename == null || filename.length() == 0)
					filename = "default";
				else {
					filename = filename.replace('"', ' ').trim();
				}
				// Decoding first means an encoded slash is also stripped below; "..%2Fx.txt"
				// becomes "../x.txt" and then "x.txt".
				filename = decodePercent(filename);
				// keep only the last name component so the file stays in the current folder
				filename = filename.substring(filename.lastIndexOf('/') + 1);
				filename = filename.substring(filename.lastIndexOf('\\') + 1).trim();
				// Names that are empty or refer to a folder itself fall back to "default".
				if (filename.length() == 0 || filename.equals(".")
						|| filename.equals(".."))
					filename = "default";
				// HttpConnection.getLength returns -1 when the length is unknown, which writeFile
				// treats as copying until end of stream.
				writeFile(FILE_BROWSER_SAVE, inputStream, currentPath
						+ filename, httpc.getLength());
			}

			BrowserCanvas.fileFlags &= ~2;
		} catch (Exception ex) {
			BrowserCanvas.fileFlags &= ~2;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (httpc != null) {
					httpc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Decodes "%XX" as one char from two hex digits, so "a%20b" gives "a b"; invalid digits keep
	 * the two chars and drop the '%' ("%zz" gives "zz"), and a '%' too near the end is dropped
	 * ("50%" gives "50"). Each escape becomes its own char, so multi-byte sequences are not
	 * combined.
	 */
	private static String decodePercent(String encoded) {
		StringBuffer result = new StringBuffer();
		int len = encoded.length();
		char ch;
		for (int i = 0; i < len; i++) {
			ch = encoded.charAt(i);
			if (ch == '%' && i + 2 < len) {
				try {
					ch = (char) Integer
							.parseInt(encoded.substring(i + 1, i + 3), 16);
					result.append(ch);
				} catch (NumberFormatException e) {
					result.append(encoded.charAt(i + 1));
					result.append(encoded.charAt(i + 2));
				}
				i += 2;
			} else if (ch != '%') {
				result.append(ch);
			}
		}
		return result.toString();
	}

	/**
	 * Adds a pair for each *.blt file in currentPath whose full path is not already among the
	 * pairs present at the start; a passed connection is left open, one opened here is closed.
	 */
	private static void indexBltFiles(FileConnection fc) {
		boolean closeFcAfter = false;

		try {
			if (fc == null) {
				fc = (FileConnection) Connector.open("file://" + currentPath);
				closeFcAfter = true;
			}

			int pos;
			final int size = Persistence.sessionFiles.size() >> 1;

			String path = currentPath;
			boolean add;
			Enumeration enu;
			if ((enu = fc.list("*.blt", false)) != null) {
				while (enu.hasMoreElements()) {
					String filename = (String) enu.nextElement();
					String fullname = path + filename;
					add = true;

					for (pos = 0; pos < size; pos++) {
						if (fullname.equals((String) Persistence.sessionFiles
								.elementAt((pos << 1) + 1))) {
							add = false;

							break;
						}
					}

					if (add) {
						Persistence.sessionFiles.addElement(filename);
						Persistence.sessionFiles.addElement(fullname);
					}

					path = currentPath;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (closeFcAfter && fc != null) {
					fc.close();
				}
			} catch (Exception e) {
			}
		}
	}

	public static synchronized void openEntry() {
		String filename;

		filename = (String) entries.elementAt(selectedIndex);
		// The Strings.get(1) row maps to an empty name, which relists the current folder.
		if (filename.equals(Strings.get(1)))
			filename = "";

		if (filename.equals("..")) {
			// remove last folder from path
			int pos = currentPath.lastIndexOf('/', currentPath.length() - 2);
			if (pos != -1) {
				currentPath = currentPath.substring(0, pos + 1);
			} else {
				currentPath = "/";
			}
			startTask(listKind);
			return;
		}

		// Rows at or beyond entryCount are ignored; otherwise the row text is appended to the
		// path, which is listed again, or opened as a file when it lacks a trailing '/'.
		if (selectedIndex < entryCount) {
			currentPath = currentPath + filename;

			startTask(listKind);
		}
	}

	/**
	 * A failure other than a security error leaves the previous rows in place.
	 */
	private synchronized void listCurrentDirectory() {
		try {
			Enumeration contents = null;
			if (currentPath.equals("/")) {
				contents = FileSystemRegistry.listRoots();
				buildListing(contents, true);
			} else if (currentPath.endsWith("/")) {
				currentConnection = (FileConnection) Connector.open("file://" + currentPath);
				if (currentConnection != null)
					contents = currentConnection.list();

				buildListing(contents, false);
			} else
				openFile();

		} catch (SecurityException e) {
			MessageDialog.show(Strings.get(58), Strings.get(10), 1, 0, 0); 
		} catch (Exception e) {
		}
	}

	/**
	 * A null enumeration keeps the previous listing. In a folder, upload mode gets a ".." row,
	 * while open and save modes get a path label, "..", and the Strings.get(1) row that openEntry
	 * maps to the current folder; roots get no header rows.
	 */
	private static synchronized void buildListing(Enumeration contents, boolean root) {
		if (contents == null)
			return;

		entries.removeAllElements();
		int i;
		entryCount = 0;
		selectedIndex = 0;

		if (!root) {
			if (listKind == FILE_BROWSER_UPLOAD) {
				entries.addElement("..");
				entryCount += 1;
			} else if (listKind == FILE_BROWSER_OPEN
					|| listKind == FILE_BROWSER_SAVE) {
				entries.addElement(Strings.get(2) + currentPath);
				entryCount += 1;
				entries.addElement("..");
				entryCount += 1;
				entries.addElement(Strings.get(1));
				entryCount += 1;
			}
		}

		while (contents.hasMoreElements()) {
			String filename = (String) contents.nextElement();
			// The upload mode shows files and folders; other modes show folders only, in enumeration
			// order after the headers.
			if (listKind == FILE_BROWSER_UPLOAD || filename.endsWith("/")) {
				// Inserting at entryCount is the same as appending, since every row added counts
				// toward entryCount.
				entries.insertElementAt(filename, entryCount);
				entryCount += 1;
			}
		}

		String[] items = new String[entries.size()];
		for (i = 0; i < items.length; i++) {
			items[i] = (String) entries.elementAt(i);
		}

		// Each mode shows its own title and list id; save mode appears only with copy support.
		if (listKind == FILE_BROWSER_OPEN)
			new ChoiceList(items, Strings.get(4), selectedIndex, 
					20).show();
		else if (listKind == FILE_BROWSER_UPLOAD)
			new ChoiceList(items, Strings.get(61),
					selectedIndex, 22).show();
		else if (THJava.hasFileConnectionCopy && listKind == FILE_BROWSER_SAVE)
			new ChoiceList(items, Strings.get(218),
					selectedIndex, 29)
					.show();
	}

	private void openFile() {
		DataInputStream inputStream = null;
		try {
			currentConnection = (FileConnection) Connector.open("file://" + currentPath);

			/*
			 * Because we haven't done a listing we will not know if the entry to
			 * open is a file or a folder. Check whether it exists first.
			 */
			if (!currentConnection.exists()) {
				// the page doesn't exist, so remove the
				// session file from the menu and tell the user.
				if (listKind == FILE_BROWSER_OPEN) {
					// Drops the missing page's pair the same way deleteSelected does.
					Persistence.sessionFiles.removeElementAt(selectedIndex << 1);
					Persistence.sessionFiles.removeElementAt(selectedIndex << 1);
				}

				MessageDialog.show(Strings.get(58),
						Strings.get(9), 1, 0, 0); 
			}
			inputStream = currentConnection.openDataInputStream();

			switch (listKind) {
			case FILE_BROWSER_OPEN:
				// Remembers the request stamp, previous page index and font level before the saved
				// page replaces them.
				Browser.requestStamp = Request.touch();
				THJava.lastPageIndex = THJava.currentPageIndex;
				THJava.initialFontLevel = Settings.fontLevel;
				byte fileVersion;
				// older files start directly with the font level
				if ((fileVersion = (byte) inputStream.read()) < 20) {
					formatVersion = 0;
					Settings.fontLevel = fileVersion;
				} else {
					// Newer files, written with version 21 by writeFile, keep the font level in
					// the second byte.
					formatVersion = fileVersion;
					Settings.fontLevel = (byte) inputStream.read();
				}
				Browser.applyFontLevel();
				THJava.titleBar = new TitleBar(
						THJava.instance
								.getCanvas().screenWidth);
				 
				// Equals TitleBar.height + originY - scrollY; with height 20, originY 0 and
				// scrollY 5 it is 15.
				BrowserCanvas.contentTop = TitleBar.height
						- (-THJava.instance
								.getCanvas().originY + 
								THJava.instance
								.getCanvas().scrollY);

				LoadProgress.offset = 0;
				THJava.fileConnectionBusy = true;
				// The rest of the stream, after the header, is parsed as page data.
				Request.processStream(null, inputStream);
				if (THJava.storeFileSize) {
					// Without the one header byte of older files, or the two of newer ones.
					Browser.pageInfo.contentLength = currentConnection.fileSize() - (formatVersion == 0 ? 1 : 2);
				}
				break;
			case FILE_BROWSER_UPLOAD:
				final long length = currentConnection.fileSize();
				// Keeps the leading '/', so "/r/a.txt" gives "/a.txt".
				final String fileName = currentPath.substring(currentPath
						.lastIndexOf('/'));
				try {
					uploadButton.fileNameButton.label = TextUtil.encode(fileName);
					uploadButton.fileNameButton.reload();
				} catch (Exception e) {
				}
				
				
				// The first line carries the button's center relative to the view (TitleBar.height
				// also subtracted from offsetY when headerMode is non-zero), the view offsets and
				// the element id.
				String request = Browser.sessionPrefix() + "<mc,"
						+ (((uploadButton.left + uploadButton.right) >> 1) - uploadButton.view.offsetX) + ","
						+ (((uploadButton.top + uploadButton.bottom) >> 1) - TitleBar.height
								- (uploadButton.view.offsetY - (uploadButton.view.headerMode == 0 ? 0
										: TitleBar.height)))
						+ ","
						+ uploadButton.view.offsetX
						+ ","
						+ (uploadButton.view.offsetY - (uploadButton.view.headerMode == 0 ? 0
								: TitleBar.height)) + ","
						+ uploadButton.view.elementId + ">\r\n";
				
				request = request.concat("<FN ");
				// The count is the name's character count, e.g. "<FN 6 /a.txt>".
				request = request.concat(fileName.length() + " ");
				request = request.concat(fileName + ">\r\n");
				request = request.concat("<FD " + length + " ");

				final String endStr = ">\r\n";
				final int headerBytesLen = request.getBytes().length;
				final int endBytesLen = endStr.getBytes().length;

				// One buffer holds the header bytes, the file's bytes and ">\r\n"; the file is
				// read in full into the middle so the request goes out as one block.
				final byte[] content = new byte[(int) length + headerBytesLen
						+ endBytesLen];

				System.arraycopy(request.getBytes(), 0, content, 0,
						headerBytesLen);
				inputStream.readFully(content,
						request.getBytes().length, (int) length);
				System.arraycopy(endStr.getBytes(), 0, content, headerBytesLen
						+ (int) length, endBytesLen);

				final Request pr = new Request(content);

				pr.notifyUser = true;
				// Sent on its own thread with notifyUser set.
				new Thread(pr).start();
				inputStream.close();

				break;
			default:
				break;
			}
		} catch (SecurityException e) {
			MessageDialog.show(Strings.get(58),
					Strings.get(10), 1, 0, 0);
		} catch (Exception e) {

		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
