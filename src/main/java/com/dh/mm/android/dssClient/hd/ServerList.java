/*
 * Shows the server entries stored in the local SQLite table serverConfig as a list, and lets the
 * user add, edit or delete them. onCreate lays out the views, opens the database, loads every row
 * into the shared servers list through setData, and only then binds MyAdapter, which reads that
 * same list for its row count, items and ids. Every change reloads the list with setData and then
 * calls notifyDataSetChanged. This happens after a delete confirmed in a row's dialog, or after
 * the detail screen returns RESULT_OK. The database opened in onCreate stays open until onDestroy
 * closes it.
 */
package com.dh.mm.android.dssClient.hd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.mm.android.model.Server;

import java.util.ArrayList;
import java.util.List;

public class ServerList extends Activity {
	
	/**
	 * The two request codes let onActivityResult tell an add launch apart from an edit launch.
	 */
	private static final int REQUEST_CODE_ADD=1;
	private static final int REQUEST_CODE_EDIT=2;
	/**
	 * The column order here fixes the cursor indexes 0 to 5 that setData reads, so the two must
	 * change together.
	 */
	private static final String GET_SERVERS_SQL="select id,name,ip,port,userName,passWord from serverConfig";

	private ListView lv;
	/**
	 * The list is filled by setData and read by MyAdapter on every getCount and getView call. It
	 * is cleared and refilled in place, so the adapter keeps the same reference and sees new data
	 * after notifyDataSetChanged.
	 */
	private List<Server> servers;
	private SQLiteDatabase mDB; //数据库
	private MyAdapter adapter;
	//title
	private Button titleLeft;
	private Button titleRight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.server_manager);
        
        //init view
        initView();
        //init db
        mDB = openOrCreateDatabase("serverConfig.db", Context.MODE_PRIVATE, null);
        //set data
        setData();
        
        // The adapter is created after setData, so the first layout already shows the stored rows.
        adapter=new MyAdapter(this);
        lv.setAdapter(adapter);

		titleLeft = (Button)findViewById(R.id.title_left);
		titleLeft.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
				// An enter animation of 0 means none; only the exit animation runs. The back key
				// uses the same pair in onKeyDown.
				overridePendingTransition(0, R.anim.action_top);
			}
		});
		titleRight = (Button)findViewById(R.id.title_right);
		titleRight .setOnClickListener(new OnClickListener()
		{
			public void onClick(View v)
			{
				Intent i = new Intent();
				i.setClass(ServerList.this, ServerDetailActivity.class);
				// The "type" extra tells the detail screen which mode to use; an add sends no id.
				i.putExtra("type", "add");
				startActivityForResult(i, REQUEST_CODE_ADD);
			}
		});
		TextView title_name = (TextView)findViewById(R.id.title_center);
		title_name.setText(R.string.server_config);
		
        //set onItemClickListener
        lv.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent i = new Intent();
				i.setClass(ServerList.this, ServerDetailActivity.class);
				i.putExtra("type", "edit");
				// The id here comes from getItemId, so it is the database row id, not the list
				// position, narrowed back to int.
				i.putExtra("id", (int)id);
				startActivityForResult(i, REQUEST_CODE_EDIT);
			}
        });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The method returns true for Back because the key has been handled here. Returning true
		// means the default back handling does not also run. All other keys go to the superclass.
		boolean ret = true;
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			overridePendingTransition(0, R.anim.action_top);
		}
		else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	private void initView(){
		// The content view's minimum size is set to the full display height and half its width.
		// For example, a display 1280 wide gives a minimum width of 640.
		View view = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
		Display disp = getWindowManager().getDefaultDisplay();
		int height = disp.getHeight();
		int width = disp.getWidth();
		view.setMinimumHeight(height);
		view.setMinimumWidth(width/2);
		view.setBackgroundColor(Color.WHITE);
        lv=(ListView) findViewById(R.id.server_manager);
        servers =new ArrayList<Server>();
	}
	
	/**
	 * The method clears servers and then adds one Server per row, with the ip column going into
	 * the address. An empty table leaves the list empty, and the adapter then shows no rows.
	 */
	private void setData() {
		//get cursor
		Cursor cursor = mDB.rawQuery(GET_SERVERS_SQL,null);
		servers.clear();
		while (cursor.moveToNext()) {
			//set the server info
			Server server = new Server();
			server.setId(cursor.getInt(0));
			server.setName(cursor.getString(1));
			server.setAddress(cursor.getString(2));
			server.setPort(cursor.getString(3));
			server.setUserName(cursor.getString(4));
			server.setPassWord(cursor.getString(5));
			servers.add(server);
		}
		cursor.close();
	}
	
	 /**
	  * The holder caches a row's subviews and is stored as the row's tag. A recycled row then
	  * reuses them instead of looking them up again.
	  */
	 class ViewHolder {  
         TextView serverName;  
         TextView serverAddress; 
         TextView serverPort; 
         ImageView serverDelete;
     }  
	
	class MyAdapter extends BaseAdapter{
			  
	        private LayoutInflater mInflater;  
	  
	        public MyAdapter(Context context){  
	            this.mInflater = LayoutInflater.from(context);  
	        }  
	          
	        @Override  
	        public int getCount() {  
	            return servers.size();  
	        }  
	          
	        @Override  
	        public Object getItem(int position) {  
	            return servers.get(position);  
	        }  
	  
	        @Override  
	        public long getItemId(int position) {  
	            // The database id returned here is what onItemClick receives as its id argument.
	            return servers.get(position).getId();  
	        }  
	        
	        @Override  
	        public View getView(int position, View convertView, ViewGroup parent) {  
	        	ViewHolder holder = null;  
	        	  
	            if (convertView == null) {  
	                  
	                holder=new ViewHolder();    
	                convertView = mInflater.inflate(R.layout.server_item, null);
	                holder.serverName = (TextView)convertView.findViewById(R.id.server_name);  
	                holder.serverAddress = (TextView)convertView.findViewById(R.id.server_address); 
	                holder.serverPort = (TextView)convertView.findViewById(R.id.server_port); 
	                holder.serverDelete = (ImageView)convertView.findViewById(R.id.server_delete);
	              //为view设置标签   
	                convertView.setTag(holder);  
	            }else {  
	                  
	                holder = (ViewHolder)convertView.getTag();  
	            } 
	            Server server =servers.get(position);
	            // The id is captured as a final String so the delete dialog's listener can pass it
	            // as the where argument.
	            final String serverId = String.valueOf(server.getId());
	            String name = server.getName();
	            String address = server.getAddress();
	            String port = server.getPort();
	            holder.serverName.setText(name);  
	            holder.serverAddress.setText(address); 
	            holder.serverPort.setText(port); 
	            // The listener is set again on every bind, so a recycled row always deletes the
	            // server it currently shows.
	            holder.serverDelete.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(ServerList.this)
						.setTitle(R.string.dahua)
						.setMessage(R.string.delete_server)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								try{
									// A failing delete is only printed. The list is still reloaded
									// and the success toast is still shown.
									mDB.delete("serverConfig", "id=?", new String[]{serverId});
								}catch(Exception e){
									e.printStackTrace();
								}
								setData();
								adapter.notifyDataSetChanged();
								Toast.makeText(ServerList.this, R.string.delete_success, Toast.LENGTH_SHORT).show();
							}
						})
						.setNegativeButton(R.string.cancel, null)
						.create()
						.show();
					}
				});
	            return convertView;  
	        }  
	    }

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
		// Only RESULT_OK from either request reloads the list; a cancel or any other code leaves
		// it as it is.
		switch( requestCode ) {
			case REQUEST_CODE_ADD:
				switch( resultCode ) {
				case RESULT_OK:
					setData();
					adapter.notifyDataSetChanged();
					break;
				case RESULT_CANCELED:
					break;
				default:
					break;
				}
				break;
			case REQUEST_CODE_EDIT:
				switch( resultCode ) {
				case RESULT_OK:
					setData();
					adapter.notifyDataSetChanged();
					break;
				case RESULT_CANCELED:
					break;
				default:
					break;
				}
				break;
			default:
				break;
		}
	super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		 // mDB is set to null after closing, so it is not closed a second time.
		 if (mDB != null && mDB.isOpen()) {
			 mDB.close();
             mDB = null;
         }
		super.onDestroy();
	}
	    
}
