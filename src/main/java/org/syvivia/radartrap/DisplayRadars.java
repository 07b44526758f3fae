package org.syvivia.radartrap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DisplayRadars extends AppCompatActivity {
	
	private static final String TAG = "RadarTrapDisplayRadars";
	
	/**
	 * These are the ids passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	public static final int DIALOG_LONG_ITEM = 0;
	public static final int DIALOG_EDIT_RADAR = 1;

	/**
	 * 0 is the user radars, 1 is the radar list, and 2 is all radars.
	 */
	private int radarsKind;
	private int itemPosition;
	private int itemSpeed;
	
	private LocationCollectorAPI api;
	
	private boolean DEBUG;
	
    private Handler handler;
	private MyFragment fragment;
	
	/**
     *  onCreate method (fired during start up)
     *  @param savedInstanceState Bundle, our saved instance state
     *  @return void
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_radars_list);
		
		DEBUG = getResources().getBoolean(R.bool.debug_flag);

		if (DEBUG) {
			Log.d(TAG, "onCreate");
		}
      
		// Created on the main thread, so posted work runs there.
		handler = new Handler();
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true); //added for adding the back button
	      
		fragment = new MyFragment();
		// commit() only schedules the transaction. The fragment's callbacks therefore run after
		// radarsKind is read below.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		
		Bundle extras = getIntent().getExtras();
	    // A missing extra reads as 0, which is the user radar list. getExtras() must be non-null.
	    radarsKind = extras.getInt("org.syvivia.radartrap.radarsKind");

	    if (DEBUG) { 
	    	Log.d(TAG, "radarKind " + radarsKind);
	    }
	}
	
	public static class MyFragment extends ListFragment  {
		
		private DisplayRadars activity;
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			activity = (DisplayRadars) getActivity();
		}
		
		@Override  
	    public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);		
			
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // Returning true consumes the long press, so onListItemClick does not also
                    // fire.
                    return onLongListItemClick(position);
                }
			});
	    }
		
		@Override
		public void onListItemClick(ListView listView, View v, int position, long id) {
	        super.onListItemClick(listView, v, position, id);

	        Intent intent = new Intent(activity.getApplicationContext(), Map.class);
	        // Map receives the row position and the list kind, and reads from the same list.
	        intent.putExtra("org.syvivia.radartrap.position", position);
	        intent.putExtra("org.syvivia.radartrap.radarsKind", activity.getRadarsKind());
	        
	        startActivity(intent);
	    }
		
		private boolean onLongListItemClick(int position) {
	        activity.setItemPosition(position);
	        // The speed is cached so that onPrepareDialog can preselect it in the edit picker.
	        if (activity.getRadarsKind() == 0) {
	        	activity.setItemSpeed(GlobalVars.getUserRadarList().get(activity.getItemPosition()).getSpeed());
	        } else if (activity.getRadarsKind() == 1) {
	        	activity.setItemSpeed(GlobalVars.getRadarList().get(activity.getItemPosition()).getSpeed());
	        } else {
	        	activity.setItemSpeed(GlobalVars.getAllRadarList().get(activity.getItemPosition()).getSpeed());
	        }
	        activity.showDialog(DIALOG_LONG_ITEM);
	        return true;
	    }
		
		/**
		 * A null adapter shows the empty view. A non-null one hides it.
		 */
		public void setAdapter(SimpleAdapter adapter) {
			if (adapter == null) {
				activity.findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
			} else {
				activity.findViewById(android.R.id.empty).setVisibility(View.GONE);
			}
			
			setListAdapter(adapter);
		}
	}
	
	/**
	 * This is an inner class so that it can reach fragment and the activity's resources.
	 */
	public class LoadRadarsList extends AsyncTask<Integer, Integer, SimpleAdapter> {
				
		int radarsKind;
		
		public LoadRadarsList(int radarsKind) {
			this.radarsKind = radarsKind;
		}

		@Override
		protected void onPreExecute() {
			// clear the list
			fragment.setAdapter(null);
		}
	
        /**
         *  doInBackground method, to run in background, builds the display rows for the radars of the selected kind
         *  @param params Integer[], params to pass for background processing
         *  @return SimpleAdapter, or null if there are no radars
         */
		@Override
		public SimpleAdapter doInBackground(Integer... params) {
						
            List<HashMap<String,String>> displayList = new LinkedList<HashMap<String,String>>();
            
            List<HashMap<String,String>> tmpList = new ArrayList<HashMap<String,String>>();

            List<Radar> radarsList;
            
	        if (radarsKind == 0) {
	        	radarsList = GlobalVars.getUserRadarList();
	        	
	        } else if (radarsKind == 1) {
	        	radarsList = GlobalVars.getRadarList();
	        	
	        } else if (radarsKind == 2) {
	        	radarsList = GlobalVars.getAllRadarList();
	        	
	        } else {
	        	// Unknown kinds yield an empty list, so a null adapter is returned.
	        	radarsList = new LinkedList<Radar>();
	        }
		    
		    if (radarsList == null) {
		    	radarsList = new ArrayList<Radar>();
		    }
		    
		    for (Radar radar : radarsList) {
		    	// for each radar, build up a display row for our list
		    	HashMap<String, String> map = new HashMap<String, String>();
		    	
		    	// The format uses the default locale's separators, with at most 5 decimals. For
		    	// example, 38.7223456 becomes "38.72235".
		    	NumberFormat df = DecimalFormat.getInstance();
		    	df.setMaximumFractionDigits(5);
		    	
		    	// build up a string for each item
                map.put("lat", "Lat: " + df.format(radar.getLat()));
                map.put("lon", "Lon: " + df.format(radar.getLon()));
                
                String units = " kph";
                
                // Units 0 means kph, and any other value means mph.
                if (radar.getUnits() != 0) {
                	units = " mph";
                }
                
                map.put("speed", getString(R.string.speed) + ": " + Integer.toString(radar.getSpeed()) + units);
                
                String type = "fixed";
                
                // Type 0 means fixed, and any other value means hidden.
                if (radar.getType() != 0) {
                	type = "hidden";
                }
                
                map.put("type", getString(R.string.type) + ": " + type);
                
                // getIdentifier returns 0 when no such drawable exists. For example, speed 50
                // looks up "limit_50".
                int resID = getApplicationContext().getResources().getIdentifier("limit_" + radar.getSpeed(), 
                		"drawable", "org.syvivia.radartrap");
                
                // if no drawable found, use default
				if (resID == 0) {
					resID = getApplicationContext().getResources().getIdentifier("limit_default_small", 
							"drawable", "org.syvivia.radartrap");
				}

				// SimpleAdapter parses this string as a resource id for the ImageView.
				map.put("speedImage", Integer.toString(resID));

				tmpList.add(map); 
		    }
            
	        // An empty result returns null, which makes onPostExecute show a toast and finish.
	        if (!tmpList.isEmpty()) {
				displayList = tmpList;
			} else {
                return null;
            }
                    		           
			// build up the list
			// The key array and the view id array are paired by position.
			return new SimpleAdapter(DisplayRadars.this.getApplicationContext(), displayList, R.layout.radar_row,
					new String[] {"speedImage", "lat", "lon", "speed", "type"}, 
					new int[] {R.id.radar_image_view, R.id.lat, R.id.lon, R.id.speed, R.id.type});
		}
		
        /**
         *  onPostExecute method, to run after loading of list have completed
         * 	@param result SimpleAdapter, our SimpleAdapter
         *  @return void
         */
		@Override
		public void onPostExecute(SimpleAdapter result) {
			
            if (result == null) {
	            	Toast.makeText(getApplicationContext(), R.string.no_radars_found, Toast.LENGTH_LONG).show();
	            	finish();
            }
            
			fragment.setAdapter(result);
		}
	}
	
    /**
     *  getRadars method that posts a task fetching the location and radar lists from the service
     *  @return void
     */
	public void getRadars() {	
        handler.post(new Runnable() {	        		
            public void run() {
            	if (DEBUG) {
            		Log.d(TAG, "getRadars");
                }
                		
            	try {
            		// If one remote call throws, the lists after it keep their earlier values.
            		GlobalVars.currentLocation = api.getLastLocation();                          		
            		GlobalVars.setRadarList(api.getRadarList().getRadars());                          					
            		GlobalVars.setUserRadarList(api.getUserRadarList().getRadars());                          		
            		GlobalVars.setAllRadarList(api.getAllRadarList().getRadars());		
            	} catch (RemoteException e) {
            		e.printStackTrace();
            	}
            }
        });
	}
    
    /**
     * populateList method that calls the AsyncTask to populate the radar list
     */
	public void populateList() {
        if (DEBUG) {
        	Log.d(TAG, "populateList");
        }
		
		new LoadRadarsList(radarsKind).execute();
	}
	
    /**
     *  onCreateDialog method 
     *  @param id Integer, our dialog ID
     *  @return Dialog
     */
	@Override
	public Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_LONG_ITEM:
			return longListItemAction();
			
		case DIALOG_EDIT_RADAR:
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			View dialogLayout = inflater.inflate(R.layout.add_radar, findViewById(R.id.layout_add_root));

			final NumberPicker speedLimitPicker = dialogLayout.findViewById(R.id.new_speed_limit);

			// The displayed values run from 5 to 140 in steps of 5. Their length must stay equal
			// to the picker's maximum value plus one.
			final String[] finalDisplaySpeeds = new String[28];
			int displaySpeed = 5;

			for (int i = 0; i < 28; i++) {
				finalDisplaySpeeds[i] = Integer.toString(displaySpeed);
				displaySpeed = displaySpeed + 5;
			}

			speedLimitPicker.setMaxValue(27);
			speedLimitPicker.setMinValue(0);
			speedLimitPicker.setValue(9);
			speedLimitPicker.setWrapSelectorWheel (false);
			speedLimitPicker.setDisplayedValues( finalDisplaySpeeds );
			speedLimitPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

			AlertDialog.Builder sLdialogBuilder = new AlertDialog.Builder(this);
			sLdialogBuilder.setView(dialogLayout);
			sLdialogBuilder.setCancelable(true);
			sLdialogBuilder.setTitle(getString(R.string.set_radar_speed));
			sLdialogBuilder.setPositiveButton(getString(R.string.set_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialoginterface, int i) {

					// The picker value is an index, so the speed is read back from the displayed
					// string.
					int selectedSpeed = Integer.parseInt(finalDisplaySpeeds[speedLimitPicker.getValue()]);
					fragment.setAdapter(null);
					// set radar
					updateRadar(selectedSpeed);	
				}
			});
			sLdialogBuilder.setNegativeButton(getString(R.string.cancel_label), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});	
			
			return sLdialogBuilder.create();	
			
		default:
			return null;
		}
	}
	
    /**
     *  longListItemAction method, long item pressed.. present menu
     *  @return Dialog
     */
	private Dialog longListItemAction(){
	
		CharSequence[] items = {getString(R.string.edit), getString(R.string.delete)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.options));
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        if (item == 0) {		
			        	showDialog(DIALOG_EDIT_RADAR);
			        	
			        } else if (item == 1) {				
				        // clear the list
			        	fragment.setAdapter(null);
			        	
			    	    // The local list and the service are both addressed by the same position
			    	    // and kind. Any kind other than 0 or 1 falls through to the all-radars
			    	    // list here, in onLongListItemClick and in updateRadar. doInBackground
			    	    // shows nothing for kinds above 2.
			    	    if (radarsKind == 0) {
				        	GlobalVars.getUserRadarList().remove(itemPosition);			                                		
			            } else if (radarsKind == 1) {
			            	GlobalVars.getRadarList().remove(itemPosition);                                		
			            } else {
			            	GlobalVars.getAllRadarList().remove(itemPosition);
			            }
                                					
                		try {
                			// api stays null while the service is not running.
                			if (api != null)
    							api.deleteRadar(itemPosition, radarsKind);
    					} catch (RemoteException e1) {
    						e1.printStackTrace();
    					}	
			        }
			    }
		});
		
		return builder.create();
	}
	
    /**
     *  onPrepareDialog method 
     *  @param id Integer, our dialog ID
     *  @return void
     */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        
        switch(id) {
        	// This runs on every show, whereas onCreateDialog runs once per id and the dialog is
        	// then reused. The picker is therefore preset here from the long-pressed radar.
        	case DIALOG_EDIT_RADAR:
				final NumberPicker speedLimitPicker = dialog.findViewById(R.id.new_speed_limit);
				// Picker index i shows speed 5*(i+1), so index 9 is 50. An offset from 50 maps to
				// 9 plus or minus offset/5. For example, 30 gives -20, then 4, then index 5
				// ("30"), and 80 gives 30, then 6, then index 15 ("80"). Speeds that are not
				// multiples of 5 round toward 50.
				int value = itemSpeed - 50;

				if (value < 0) {
					value = (value * -1) / 5;
					speedLimitPicker.setValue(9 - value);
					
				} else {
					value = value / 5;
					speedLimitPicker.setValue(9 + value);
				}
				break;
        }
	}
	
	/**
     * onCreateOptionsMenu method
     * 
     *  @param menu Menu, our menu
     *  @return boolean
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.display_radars, menu);
    	return true;
    }
        
    /**
     * onOptionsItemSelected method
	 * 
     *  @param item MenuItem, the menu item that was selected
     *  @return boolean
     */
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.show_map:
				
				Intent intent = new Intent(getApplicationContext(), Map.class);
				intent.putExtra("org.syvivia.radartrap.radarsKind", radarsKind);

				startActivity(intent);
				return true;
			
				case android.R.id.home:
					// return the main activity
					Intent returnHomeIntent = new Intent(this, Main.class);
					// CLEAR_TOP brings an existing Main to the front and drops activities above
					// it.
					returnHomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(returnHomeIntent);
					finish();
					return true;
					default:
						return false;
		}
	}
    
    /**
     *  updateRadar method, sets the new speed on the selected radar and passes it to the service
     *  @return void
     */
    protected void updateRadar(int newRadarSpeed) {
    	
		Radar selectedRadar;
    	
	    if (radarsKind == 0) {
	    		selectedRadar = GlobalVars.getUserRadarList().get(itemPosition);			    		
	    } else if (radarsKind == 1) {
	    		selectedRadar = GlobalVars.getRadarList().get(itemPosition);			    			    		
	    } else {
	    		selectedRadar = GlobalVars.getAllRadarList().get(itemPosition);			    		
	    }
    	
		// This changes the shared Radar object in place, so the local list already holds the new
		// speed before the service is told.
		selectedRadar.setSpeed(newRadarSpeed);
		
		try {
			if (api != null)
				api.updateRadar(itemPosition, radarsKind, selectedRadar);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}

	}
    
     /**
     *  onStart, binds to the background service and populates the list
     */
    @Override
    public void onStart() {
    	
        super.onStart();
        
        if (DEBUG) {
        	Log.d(TAG, "onStart");
        }
  
   		Intent intent = new Intent(BackgroundService.class.getName());
        // The action-only intent needs an explicit package for binding to a service.
        intent.setPackage(getPackageName());
        // Flags 0 omit BIND_AUTO_CREATE, so this binds only while the service already exists and
        // never starts it.
        bindService(intent, serviceConnection, 0);
        
        // This runs before the connection is made and shows whatever GlobalVars already holds.
        // finishLoading refreshes it later.
        populateList();
    }
    
    /**
     * onStop, removes the listener and unbinds from the background service
     */
    @Override
    public void onStop() {
        super.onStop();
                
        if (DEBUG) {
        	Log.d(TAG, "onStop");
        }
        
        // unbindService throws if no binding exists, so every failure is caught and logged.
        try {
        	// the service may not be connected yet, still unbind
        	if (api != null) {
        		api.removeListener(collectorListener);
        	}
        	unbindService(serviceConnection);        		
        	
        } catch (Throwable t) {
        	Log.w(TAG, "Failed to unbind from the service", t);
    	}   		
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	
        if (DEBUG) {
        	Log.d(TAG, "onDestroy");
        }
    }
	
	public int getRadarsKind() {
		return radarsKind;
	}
	
	public int getItemPosition() {
		return itemPosition;
	}

	public void setItemPosition(int itemPosition) {
		this.itemPosition = itemPosition;
	}
	
	public int getItemSpeed() {
		return itemSpeed;
	}

	public void setItemSpeed(int itemSpeed) {
		this.itemSpeed = itemSpeed;
	}
	
	private ServiceConnection serviceConnection = new ServiceConnection() {
    	/**
    	 * Called when the connection with the service has been established, giving us the
    	 * object we can use to interact with the service.  We are communicating with our
    	 * service through an LocationCollectorAPI interface.
    	 */
        public void onServiceConnected(ComponentName className, IBinder service) {
			Log.i(TAG, "Service connection established");
            api = LocationCollectorAPI.Stub.asInterface(service);

 			try {
				// Register for updates first, then push the stored toast preference to the
				// service.
				api.addListener(collectorListener);
				passRadarToastOption();

			} catch (RemoteException e) {
				Log.e(TAG, "Failed to add listener", e);
			}

        }

        /**
         * Called when the connection with the service has been unexpectedly disconnected;
         * that is, its process crashed.
         */
        public void onServiceDisconnected(ComponentName className) {
			Log.i(TAG, "Service connection closed");
        }
    };

    /*
	 * Keeps up to date with the state of the background service
	 */
    private LocationCollectorListener.Stub collectorListener = new LocationCollectorListener.Stub() {
        
    	/*
		 * (non-Javadoc)
		 * @see org.syvivia.radartrap.LocationCollectorListener#handleLocationUpdated()
		 */
		public void handleLocationUpdated() throws RemoteException {			
			// nothing to do for a location change
		}

		/*
		 * (non-Javadoc)
		 * @see org.syvivia.radartrap.LocationCollectorListener#finishLoading()
		 */
		public void finishLoading() throws RemoteException {
			// Listener calls arrive on a binder thread. AsyncTask must be started from the UI
			// thread, so the call is posted to the main-thread handler.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					populateList();
				}
		});
			
		}

		/*
		 * (non-Javadoc)
		 * @see org.syvivia.radartrap.LocationCollectorListener#gpsLost()
		 */
		public void gpsLost() throws RemoteException {		
			// nothing to do for a gps lost			
		}

		/*
		 * (non-Javadoc)
		 * @see org.syvivia.radartrap.LocationCollectorListener#thanksBuyPro()
		 */
		public void thanksBuyPro() throws RemoteException {
			// nothing to do for buy pro
		}

		/*
		 * (non-Javadoc)
		 * @see org.syvivia.radartrap.LocationCollectorListener#pleaseBuyPro()
		 */
		public void pleaseBuyPro() throws RemoteException {
			// nothing to do for buy pro
		}

		/*
		 * (non-Javadoc)
		 * @see org.syvivia.radartrap.LocationCollectorListener#pleaseRate()
		 */
		public void pleaseRate() throws RemoteException {
			// nothing to do for a rate request
		}

		@Override
		public void radarsLoaded() throws RemoteException {
			// Work is posted through handler, so the lists are replaced on the main thread that
			// also reads them.
			getRadars();
		}
    };
    
    /**
     * passRadarToastOption to pass toast radar option set by the user
     */
    private void passRadarToastOption() {
    	
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// When the preference was never set, radar toasts are on.
		boolean toastRadars = prefs.getBoolean("radar_toast", true);

		if (toastRadars) {
	        handler.post(new Runnable() {
	    		
	            @Override
				public void run() {
	    			try {
	    				api.doRadarToast();
	    				
	    			} catch (RemoteException e) {
	    				e.printStackTrace();
	    			}	            
	            } 			
	    	});
			
		} else {
	        handler.post(new Runnable() {
	    		
	            @Override
				public void run() {
	    			try {
	    				api.noRadarToast();
	    				
	    			} catch (RemoteException e) {
	    				e.printStackTrace();
	    			}	            
	            } 			
	    	});			
		}
    }  
}
