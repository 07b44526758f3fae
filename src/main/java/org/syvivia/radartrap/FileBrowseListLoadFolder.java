/*
 * Lets the user pick a folder on external storage and passes it on through GlobalVars. Listing
 * starts at the storage root and shows subfolders plus files of the extension named by
 * GlobalVars.fileType; tapping a folder re-lists it. The load button chains dialogs: confirm,
 * choose units, then, if data is already loaded, whether to delete it. loadFile then stores the
 * choices and the activity finishes. The path list runs parallel to the adapter rows, so one
 * position indexes both.
 */
package org.syvivia.radartrap;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allows the user to load all the database files of a folder inside his SD Card
 * 
 * @category org.syvivia.radartrap
 * @see ListActivity
 */

public class FileBrowseListLoadFolder extends ListActivity implements View.OnClickListener {
	
	//-----------------------------
	// CONSTANTS
	//-----------------------------
	private static final String TAG = "RadarTrap" + FileBrowseListLoadFolder.class.getSimpleName();
	private boolean DEBUG = false;
	
	//-----------------------------
	// VARIABLES
	//-----------------------------
	private List<String> path = null;
	// The SD card root
	private String root = Environment.getExternalStorageDirectory().getAbsolutePath();
	/**
	 * The folder last listed by getFileList. Its name titles the load dialog, and it is the folder
	 * passed on when loading.
	 */
	private File currentFolder;
	/**
	 * Set by askUnits before askToDelete runs: 0 means kph and 1 mph, the same codes the parsers
	 * in this package take as fileUnits.
	 */
	private int units;
	
	/**
	 * Function called when the activity is launched
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public void onCreate(Bundle savedInstanceState) {
		
		// Debug settings
		DEBUG = this.getResources().getBoolean(R.bool.debug_flag);
		
		if (DEBUG) {
			Log.d(TAG, "onCreate");
		}
		
		// The theme is chosen before super.onCreate and setContentView so the views are built with
		// it; newer platforms get the Material or Holo dialog style.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setTheme(android.R.style.Theme_Material_Dialog);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Dialog);
        } else {
            setTheme(android.R.style.Theme_Dialog);
        }
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.folder_browse_main);
		
		// Set the widgets
		View button = findViewById(R.id.load_folder);
		button.setOnClickListener(this);
		
		getFileList(root);
	}
	
	/**
	 * Get the list of files
	 * @param dirPath
	 * 				The current path
	 */
	public void getFileList(String dirPath) {
		
		// path is rebuilt on each listing and must stay in row order with itemsList, since clicks
		// and icons look rows up in it by position.
		path = new ArrayList<String>();
		ArrayList<String> tmpItem = new ArrayList<String>();
		ArrayList<String> tmpPath = new ArrayList<String>();
		ArrayList<String> dirs_list = new ArrayList<String>();
		ArrayList<String> files_list = new ArrayList<String>();
		ArrayList<HashMap<String, String>> itemsList = new ArrayList<HashMap<String, String>>();
		
		File file = new File(dirPath);
		File[] files = file.listFiles();
		currentFolder = file;
			
		// Below the root, row 0 is "..", whose path is the parent, so tapping it climbs one level;
		// at the root no such row exists.
		if(!dirPath.equals(root)){
			path.add(file.getParent());
			HashMap<String, String> msg = new HashMap<String, String>();
			msg.put("nome", "..");
			itemsList.add(msg);
		}
		
		// listFiles gives null for an unreadable folder, which leaves only the ".." row, if any.
		if(files != null) {
			for (int i = 0; i < files.length; i++) {
				File fileItem = files[i];
				
				// Exclude hidden files
				if(!fileItem.getName().startsWith(".")) {
					if (fileItem.isDirectory())
						dirs_list.add(fileItem.getName());
					else {
						// Files are kept only if they end with the extension named by
						// GlobalVars.fileType; any other value lists folders alone.
						if(GlobalVars.fileType.equals("csv")) {
							if(fileItem.getName().endsWith(".csv"))
								files_list.add(fileItem.getName());
						} else if(GlobalVars.fileType.equals("txt")) {
							if(fileItem.getName().endsWith(".txt"))
								files_list.add(fileItem.getName());
						} else if(GlobalVars.fileType.equals("asc")) {
							if(fileItem.getName().endsWith(".asc"))
								files_list.add(fileItem.getName());
						}
					}
					
					// Names and paths of every visible entry are kept side by side so the sorted
					// names can be mapped back to full paths with indexOf below.
					tmpPath.add(fileItem.getPath());
					tmpItem.add(fileItem.getName());
				}
			}
			
			Collections.sort(dirs_list);
			Collections.sort(files_list);
			
			for (String f : dirs_list) {
				int pos = tmpItem.indexOf(f);
				path.add(tmpPath.get(pos));
				HashMap<String, String> msg = new HashMap<String, String>();
				msg.put("nome", f);
				itemsList.add(msg);
			}
			
			for (String f : files_list) {
				int pos = tmpItem.indexOf(f);
				path.add(tmpPath.get(pos));
				HashMap<String, String> msg = new HashMap<String, String>();
				msg.put("nome", f);
				itemsList.add(msg);
			}
		}
		setListAdapter(new IconicList(getApplicationContext(),
				itemsList,
				R.layout.file_row,
				new String[] { "nome" },
				new int[] { R.id.file_text }));
	}
	
	/**
	 * Manages the user's click in a list
	 * @param l
	 * 			The list
	 * @param v
	 * 			The view that was clicked
	 * @param position
	 * 			The position of that view
	 * @param id
	 * 			The id of that view
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Clicks on files do nothing; only folders are opened, and an unreadable one shows an
		// alert instead.
		File file = new File(path.get(position));
		
		if (file.isDirectory()) {
			if(file.canRead())
				getFileList(path.get(position));
			else
				new AlertDialog.Builder(this)
				.setTitle(file.getName() + " " + getString(R.string.folder_cant_be_read))
				.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).show();
		}
	}
	
	/**
	 * Function that manages what to do with the data in the database
	 */
	private void askToDelete(final File file) {
		
		if (DEBUG) {
			Log.d(TAG, "askToDelete: " + file.getAbsolutePath());
		}
		
		// With data already loaded the user chooses: yes sets delete to true, no keeps it false.
		// Either way the activity closes once GlobalVars is set.
		if(GlobalVars.hasData) {
			new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(R.string.attention)
				.setMessage(R.string.delete_radar_list_dialog)
				.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							loadFile(file, true);
							finish();
						}
				}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
		
						public void onClick(DialogInterface dialog, int which) {
							loadFile(file, false);
							finish();
					}
				}).show();
		} else {
			// With no data loaded the folder is passed on with delete set to true.
			loadFile(file, true);
			finish();
		}
	}
	
	protected void loadFile(File file, boolean delete) {
		
		// Only fields are set here: gpsFile is cleared, gpsFolder gets the absolute folder path,
		// plus the delete choice and the units from askUnits.
		GlobalVars.gpsFile = null;
		GlobalVars.gpsFolder = file.getAbsolutePath();
		GlobalVars.deleteGPSFile = delete;
		GlobalVars.fileUnits = units;
	}
	
	public void askUnits() {
		final CharSequence[] items = {
				getString(R.string.kph_extend),
				getString(R.string.mph_extend)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.units_load_folder);
		// Picking row 0 or 1 sets units to that value; only then is askToDelete called on the
		// folder being shown, so closing this dialog without a pick loads nothing.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        switch(item) {
		        case 0:
		        	units = 0;
		        	break;
		        case 1:
		        	units = 1;
		        	break;
		        }
		        
		        askToDelete(currentFolder);
		    }
		});
		builder.show();
	}
	
	/**
	 * Function called when a button is clicked in this activity
	 * In this case each button opens a dialog
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
			case R.id.load_folder:
				// The load button asks for confirmation showing the current folder's name;
				// confirming moves on to askUnits.
				new AlertDialog.Builder(this)
				.setIcon(R.drawable.file)
				.setTitle(currentFolder.getName())
				.setPositiveButton(R.string.load,
	        			new DialogInterface.OnClickListener() {
	        				public void onClick(DialogInterface dialog, int which) {
	        					
	        					askUnits();
	        				}
	        			})
        		.setNegativeButton(R.string.cancel_label,
        			new DialogInterface.OnClickListener() {
        				public void onClick(DialogInterface dialog, int which) {
        					dialog.cancel();
        				}
        			}).show();
				break;
		}
	}
	
	/**
	 * Class that manages the row inside the main dialog
	 */
	class IconicList extends SimpleAdapter {

		/**
		 * Construtor: calls with the same parameters of the parents
		 */
		public IconicList(Context context,
						List<? extends Map<String, ?>> data, int resource, String[] from,
						int[] to) {
			super(context, data, resource, from, to);
		}
		
		/**
		 * Sets the folder or file icon of the current row
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The icon is picked from the path at the same position, so the ".." row, pointing at
			// a parent folder, gets the folder icon.
			View v = super.getView(position, convertView, parent);
			ImageView icon = v.findViewById(R.id.file_image);
		
			File f = new File(path.get(position));
			if(f.isDirectory())
				icon.setImageResource(R.drawable.folder);
			else
				icon.setImageResource(R.drawable.file);
			
			return v;
		}
	}

}
