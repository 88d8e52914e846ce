/*
 * Shows one folder in a ListView. Row 0 is always "..", and the rows after it are the folder's
 * sorted entries, with a trailing "/" on sub folders. A tap goes through entryClicked: row 0
 * climbs to the parent, a folder is opened with showDir, and a file goes to the listener. reinit
 * swaps the listener and loads a folder, so one builder can be reused.
 */
package milator.view;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

/**
 * The file browser of the file dialog: lists a folder ("..", sub folders, files); a tap on a
 * folder opens it, a tap on a file hands it to the listener.
 */
public class FileDialogBuilder {
	public interface FileSelectedListener {
		void selectedFile(File file);
		void fileDialogError(String errmsg);
	}

	private static final String PARENT_DIR = "..";

	private ActivityWithBuiltInDialogs _activity;
	private ListView _listView;
	private File _currentDir;
	private File[] _entries;
	private FileSelectedListener _listener;

	public FileDialogBuilder(ActivityWithBuiltInDialogs activity, File file, FileSelectedListener listener) {
		_activity = activity;
		_listView = new ListView(activity);
		_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				entryClicked(position);
			}
		});
		reinit(file, listener);
	}

	public View getView() {
		return _listView;
	}

	public void reinit(File file, FileSelectedListener listener) {
		_listener = listener;
		showDir(file);
	}

	private void entryClicked(int position) {
		// Rows are shifted by one for "..", so row k maps to _entries[k - 1]. At the filesystem
		// root, getParentFile gives null and the tap is ignored.
		File f = (position == 0) ? _currentDir.getParentFile() : _entries[position - 1];
		if (f == null)
			return;
		if (f.isDirectory())
			showDir(f);
		else if (_listener != null)
			_listener.selectedFile(f);
	}

	private void showDir(File dir) {
		// listFiles returns null for a non-folder or an unreadable folder. In that case only the
		// error goes out, and the previous folder, entries and adapter stay as they were.
		File[] entries = (dir == null) ? null : dir.listFiles();
		if (entries == null) {
			if (_listener != null)
				_listener.fileDialogError("Unable to read the folder " + dir + ".");
			return;
		}
		// Sorting uses File's natural pathname order, which mixes folders and files together.
		Arrays.sort(entries);
		_currentDir = dir;
		_entries = entries;
		String[] names = new String[entries.length + 1];
		names[0] = PARENT_DIR;
		for (int i = 0; i < entries.length; i++)
			names[i + 1] = entries[i].isDirectory() ? entries[i].getName() + "/" : entries[i].getName();
		_listView.setAdapter(new ArrayAdapter<String>(_activity, android.R.layout.simple_list_item_1, names));
	}
}
