/*
 * Lists the users that the current session's user has blocked, and lets each one be removed
 * through a long-press context menu. onCreate reads the session id from the "UserInfo" extra,
 * binds BlockAdapter to the shared blocks list and starts LoadBlocksTask. Each server call runs in
 * a ProgressTask subclass, started with showProgress and a titled message. The int its doWork
 * returns goes to updateBlocks or showResultAndReload, which treat 0 as success and show any other
 * value as an ErrorMessages toast. A removal passes through the context menu, a confirmation
 * dialog, DeleteBlockTask and then a full reload, with selectedPosition carrying the chosen row
 * between these steps.
 */
package com.dorreza.brisca.Online;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.DraviZo.InternetClient;
import com.dorreza.brisca.AppGlobal;
import com.dorreza.brisca.R;

import app.ads.ProgressTask;
import app.ads.AppUtils;
import ui.ActivityHelper;
import errors.ErrorMessages;

import java.util.ArrayList;

public class BlocksActivity extends AppCompatActivity
{
	private final String tag = "@@@@ Brisca";
	Context context;
	
	// Declaraciones de controles 
	ListView listView;
	TextView counterView; 
	
	// Declaraciones de variables 
	int userId = 0;
	/**
	 * Built on the blocks list below; notifyDataSetChanged is enough to refresh it because
	 * updateBlocks refills that same list instance.
	 */
	BlockAdapter adapter;
	/**
	 * Refilled in place by updateBlocks and never reassigned after onCreate, so the adapter and
	 * the context-menu code always read the same list.
	 */
	ArrayList<InternetClient.BlockInfo> blocks;
	Typeface typeface = null;	// Para el listview
	/**
	 * Stays -1 until the delete item is picked in the context menu; deleteConfirmListener reads it
	 * to find the block to remove.
	 */
	int selectedPosition = -1;	// Item (bloqueado) seleccionado en la lista

	
	// Clases internas

	// Adaptador del listview
	public class BlockAdapter extends ArrayAdapter<InternetClient.BlockInfo>
	{
		/**
		 * The same list object the activity holds, so rows always reflect the latest contents that
		 * updateBlocks copied in.
		 */
		private ArrayList<InternetClient.BlockInfo> blocks;

		public BlockAdapter(Context context, int textViewResourceId, ArrayList<InternetClient.BlockInfo> blocks) 
		{
			super(context, textViewResourceId, blocks);
			this.blocks = blocks;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;

			// Inflates a row layout only when the list offers no recycled view.
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.online_blocksitem, null);
			}

			InternetClient.BlockInfo binfo = blocks.get(position);

			if (binfo != null) 
			{
				TextView tt = (TextView) v.findViewById(R.id.titulo1);
				TextView bt = (TextView) v.findViewById(R.id.titulo2);
				ImageView bi = (ImageView) v.findViewById(R.id.imagen);

				// The font is applied only if the application object returned one in onCreate;
				// otherwise the layout's font stays.
				if (typeface != null)
				{
					tt.setTypeface(typeface);
					bt.setTypeface(typeface);
				}

				// Every row uses the same block icon; only the name differs between rows.
				tt.setText(binfo.blockName);
				bi.setImageResource(R.drawable.iconblock);
			}

			return v;
		}
	}
	// Fin - adaptador del listview
	
	
	// Proceso asíncrono de carga
	private class LoadBlocksTask extends ProgressTask
	{
		int userId;
		/**
		 * getBlocks fills this task-local list during doWork; onResult then hands it to
		 * updateBlocks, which copies it into the activity's list.
		 */
		ArrayList<InternetClient.BlockInfo> blocks = new ArrayList<InternetClient.BlockInfo>();
		InternetClient.UserInfo userInfo = new InternetClient.UserInfo();

		LoadBlocksTask(int userId)
		{
			this.userId = userId;
		}
		
		@Override
	    public int doWork()
		{
			// The returned status decides the outcome: 0 means the list was fetched, and any other
			// value is later turned into an error toast.
			return InternetClient.getBlocks(userId, blocks);
		}

		@Override
	    public void onResult(int result) 
		{
			// Passes the status and the fetched list together, so a failed load leaves the visible
			// list untouched.
			updateBlocks(result, blocks);
		}
	}
	// Fin - proceso asíncrono de carga
	
	
	// Proceso asíncrono de borrado de un bloqueado
	private class DeleteBlockTask extends ProgressTask
	{
		int userId;
		int blockId;
		
		DeleteBlockTask(int userId, int blockId)
		{
			this.userId = userId;
			this.blockId = blockId;
		}
		
		@Override
	    public int doWork()
		{
			// Sends the session id and the chosen blockId; the reply is only a status code.
			return InternetClient.removeBlock(userId, blockId);
		}

		@Override
	    public void onResult(int result) 
		{
			// The list reloads after every removal attempt, whether it succeeded or not.
			showResultAndReload(result);
		}
	}
	// Fin - proceso asíncrono de borrado de un bloqueado
		
		
	// Controlador de la solicitud de borrado
	DialogInterface.OnClickListener deleteConfirmListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// The Yes and No buttons share this listener; only the positive button starts a
			// removal.
			if (which == DialogInterface.BUTTON_POSITIVE)	// Confirmado borrado
			{
				// Rechecks the stored position against the current list size before it is used as
				// an index.
				if ((selectedPosition >= 0) && (selectedPosition < blocks.size()))
				{
					// The server is sent the blockId of the chosen row, not its list position.
					new DeleteBlockTask(userId, blocks.get(selectedPosition).blockId).showProgress(BlocksActivity.this, getResources().getString(R.string.dialog_blocks_deltitle), getResources().getString(R.string.dialog_blocks_delmessage), R.drawable.iconinetserver);
				}
			}
		}
	};
	
	private View.OnClickListener backListener = new View.OnClickListener() 
	{
		public void onClick(View v) { finish(); }
	};
	
	// Click listener de un item de la lista
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id)
		{
			InternetClient.BlockInfo binfo = (InternetClient.BlockInfo) listView.getItemAtPosition(position);
		}
	};
	// Fin - click listener de un item de la lista
	
	// Fin - clases internas
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		context = this;

		// Leemos datos del usuario
		InternetClient.UserInfo uinfo = null;
	    Bundle extras = getIntent().getExtras();
		if (extras != null) uinfo = extras.<InternetClient.UserInfo>getParcelable("UserInfo");
		if (uinfo == null) uinfo = new InternetClient.UserInfo();
		// Every server call made by this screen uses this session id.
		userId = uinfo.sessionId;

	    this.requestWindowFeature(Window.FEATURE_NO_TITLE); // Sin título
		setContentView(R.layout.online_blocks);
	    ActivityHelper.setup(this);
		
		// Tipo de letra para los elementos de la lista
		typeface = ((AppGlobal)context.getApplicationContext()).getFont(context, 2);

		// Array dinámico y adaptador
		blocks = new ArrayList<InternetClient.BlockInfo>();
		counterView = (TextView) findViewById(R.id.CounterId);
		adapter = new BlockAdapter(this, android.R.layout.simple_list_item_1, blocks);
		listView = (ListView) findViewById(R.id.ListViewId);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener); 
		// A long press on a row then calls onCreateContextMenu with the row's
		// AdapterContextMenuInfo.
		registerForContextMenu(listView);

		// Click en el botón Volver
		Button but1Btn = (Button)findViewById(R.id.But1Id);
		but1Btn.setOnClickListener(backListener);
		
		// Carga los datos 
		loadBlocks();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		if (v.getId() == R.id.ListViewId) 
		{
			// Clears any earlier choice; a position is stored again only when the delete item is
			// picked.
			selectedPosition = -1;
			
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
			// info.position indexes the same blocks list the adapter displays, so the header names
			// the pressed row.
			menu.setHeaderTitle(getResources().getString(R.string.dialog_blocks_block) + " : " + blocks.get(info.position).blockName);
			menu.setHeaderIcon(R.drawable.iconblock);
			// Item id 1 is the value onContextItemSelected checks for a removal request.
			menu.add(0, 1, 0, R.string.dialog_blocks_del);
		}
	}	

	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (item.getItemId() == 1)	// Solicitud de borrado
		{
			// Saved here because the confirmation dialog's listener only receives the pressed
			// button, not the row.
			selectedPosition = info.position;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.dialog_blocks_delconfirm)
			.setPositiveButton(R.string.yes, deleteConfirmListener)
			.setNegativeButton(R.string.no, deleteConfirmListener)
			.show();
		}
		// Reports every menu item as handled.
		return true;
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
	}
	
	// Ejecuta el proceso de carga asíncrona de los datos desde el servidor
	public void loadBlocks()
	{
		// A new task is created on each call, both for the first load and for every reload after a
		// removal.
		new LoadBlocksTask(userId).showProgress(this, getResources().getString(R.string.dialog_blocks_loadtitle), getResources().getString(R.string.dialog_blocks_loadmessage), R.drawable.iconinetserver);
	}
	
	// Actualiza el arrayset la lista de bloqueados
	synchronized private void updateBlocks(int result, ArrayList<InternetClient.BlockInfo> newblocks)
	{
    	// On failure, the list and counter keep their previous contents and only a toast with the
    	// error message appears.
    	if (result == 0)	// Datos tomados correctamente
		{
			// Clears the list, then adds the new entries, so the result matches the server
			// exactly; the adapter is told afterwards.
			blocks.clear();
			blocks.addAll(newblocks);
			adapter.notifyDataSetChanged();

			// For example, three blocks give the counter1 text followed by " : 3" in green; an
			// empty list shows the nocounter text in grey.
			if (newblocks.size() > 0)
			{
				counterView.setTextColor(0xFF40A020);
				counterView.setText(getResources().getString(R.string.dialog_blocks_counter1) + " : " + newblocks.size());
			}
			else
			{
				counterView.setTextColor(0xFF404040);
				counterView.setText(getResources().getString(R.string.dialog_blocks_nocounter));
			}
		}
		else AppUtils.showLongToast(this, ErrorMessages.getMessage(context, result));
    }
	
	// Fin - Actualiza el arrayset la lista de bloqueados
	
	// Recarga la lista de bloqueados y muestra un notify si existe algún error
	synchronized private void showResultAndReload(int result)
	{
		// An error is reported first, but the reload below still runs, so the list shows the
		// server's current state after any attempt.
		if (result != 0) 
		{
			AppUtils.showLongToast(this, ErrorMessages.getMessage(context, result));
		}
		loadBlocks();
	}
	
	
}
